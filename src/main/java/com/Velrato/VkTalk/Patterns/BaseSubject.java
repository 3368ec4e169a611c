/*
 * Keeps observers in a Vector and, on notifyObservers, calls update only on those whose
 * getObserverTypes list contains the given type; an observer added twice is notified twice, and
 * removeObserver drops only its first entry.
 */
package com.Velrato.VkTalk.Patterns;

import java.util.Vector;

public class BaseSubject implements ISubject
{
    private final Vector observers;

    public BaseSubject()
    {
        observers = new Vector();
    }

    public void addObserver(IObserver o)
    {
        observers.addElement(o);
    }

    public void removeObserver(IObserver o)
    {
        observers.removeElement(o);
    }

    public void notifyObservers(String type)
    {
        for(int i = 0; i < observers.size(); i++)
        {
            IObserver o = (IObserver)observers.elementAt(i);
            if (o.getObserverTypes().contains(type))
                o.update(type);
        }
    }
}
