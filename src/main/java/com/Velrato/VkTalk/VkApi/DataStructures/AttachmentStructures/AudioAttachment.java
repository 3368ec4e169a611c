/*
 * Holds one audio attachment as public, mutable string fields, filled either by the seven-argument
 * constructor or field by field after the empty constructor.
 */
package com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures;

public class AudioAttachment {

    public String audioId;
    public String ownerId;
    public String title;
    public String performer;
    public String duration;
    public String url;
    public String type;

    /**
     * The argument order puts performer before title, which is the reverse of the field order, so
     * callers must pass them in this order.
     */
    public AudioAttachment(String _audioId, String _ownerId, String _performer, String _title, String _duration, String _url, String _type) {
        audioId = _audioId;
        ownerId = _ownerId;
        performer = _performer;
        title = _title;
        duration = _duration;
        url = _url;
        type = _type;
    }

    /**
     * Leaves every field null until a caller assigns it.
     */
    public  AudioAttachment() {
    }

}
