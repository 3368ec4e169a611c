/*
 * Holds key, serverUrl and ts strings, each null until assigned.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

public class LongPollServerData {
    public String key;
    public String serverUrl;
    public String ts;
}
