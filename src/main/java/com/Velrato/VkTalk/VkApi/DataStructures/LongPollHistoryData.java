/*
 * Wraps a list of messages, which stays null until assigned.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

import java.util.ArrayList;

public class LongPollHistoryData {
    public ArrayList<Message> messagesList;
}
