/*
 * Mutable long-poll attachment record whose fields start at 0 or empty strings rather than null.
 */
package com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures;

public class LongPollAttachment {

    public int index = 0;
    public String type = "";
    public int ownerId = 0;
    public int itemId = 0;

    public String geo = "";
    public String geoProvider = "";

}
