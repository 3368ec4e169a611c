package com.Velrato.VkTalk.Patterns;

import java.util.List;

public interface IObserver
{
    // invoked when an observing object is informed about some change
    // with passed update type
    void update(String updateType);

    /**
     * Update types this observer reacts to; the subject checks membership with contains, so null
     * here would throw.
     */
    List<String> getObserverTypes();
}
