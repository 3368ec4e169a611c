/*
 * Intent action names that LongPollService's tasks broadcast under; a receiver must filter on the
 * same string to get the event, and the package-name prefix keeps them distinct from other apps'
 * actions.
 */
package com.Velrato.VkTalk.Services;

public class LongPollBroadcasts {
    public static final String NEW_MESSAGE_TO_DIALOG_LIST = "com.Velrato.VkTalk.Services.NEW_MESSAGE_TO_DIALOG_LIST";
    public static final String FLAG_CHANGED = "com.Velrato.VkTalk.Services.FLAG_CHANGED";
    public static final String DELETE_MESSAGE = "com.Velrato.VkTalk.Services.DELETE_MESSAGE";
    public static final String DIALOG_TYPING = "com.Velrato.VkTalk.Services.DIALOG_TYPING";
    public static final String CHAT_TYPING = "com.Velrato.VkTalk.Services.CHAT_TYPING";
    public static final String FRIEND_ONLINE = "com.Velrato.VkTalk.Services.FRIEND_ONLINE";
    public static final String FRIEND_OFFLINE = "com.Velrato.VkTalk.Services.FRIEND_OFFLINE";
}
