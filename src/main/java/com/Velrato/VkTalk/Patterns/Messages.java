/*
 * Update type names passed to notifyObservers; an observer gets an update only when its
 * getObserverTypes list holds the same string.
 */
package com.Velrato.VkTalk.Patterns;

public class Messages
{
    public final static String AUTH_COMPLETED = "AUTH_COMPLETED";
    public final static String AUTH_FAILED = "AUTH_FAILED";
    public final static String AUTH_FAILED_AUTO = "AUTH_FAILED_AUTO";
    public final static String AUTH_BEGIN = "AUTH_BEGIN";
    public final static String UPDATE_CHAT = "UPDATE_CHAT";
    public final static String UPDATE_MESSAGELIST = "UPDATE_MESSAGELIST";
}
