package com.Velrato.VkTalk.Patterns;

/**
 * Observers are registered and removed per subject, then notified by update type string.
 */
public interface ISubject
{
    // adds passed observer to the list of all observers of this subject
    void addObserver(IObserver observer);

    // removes passed observer from this list
    void removeObserver(IObserver observer);

    // tells all registered observers about a change of the passed update type
    void notifyObservers(String updateType);
}
