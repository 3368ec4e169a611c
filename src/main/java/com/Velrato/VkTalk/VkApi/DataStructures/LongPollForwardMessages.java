/*
 * Serializable tree of forwarded-message references, where each node lists its own nested
 * forwards. The fields default to empty strings and an empty list.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

import java.io.Serializable;
import java.util.ArrayList;

public class LongPollForwardMessages implements Serializable {
    public String ownerId = "";
    public String itemId = "";
    public ArrayList<LongPollForwardMessages> fwdMessages = new ArrayList<LongPollForwardMessages>();
}
