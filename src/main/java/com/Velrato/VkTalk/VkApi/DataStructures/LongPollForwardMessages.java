package com.Velrato.VkTalk.VkApi.DataStructures;

import java.util.ArrayList;

/**
 * Forwarded messages nest, because each one may hold its own forwarded list.
 */
public class LongPollForwardMessages {
    public String ownerId = "";
    public String itemId = "";
    public ArrayList<LongPollForwardMessages> fwdMessages = new ArrayList<LongPollForwardMessages>();
}
