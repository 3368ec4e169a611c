/*
 * Immutable photo attachment: the constructor stores five strings once, and each getter returns
 * its field unchanged.
 */
package com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures;

public class PhotoAttachment {

    private final String photoId;
    private final String ownerId;
    private final String source;
    private final String sourceBig;
    private final String type;

    /**
     * Arguments are stored as given, so a null or empty argument is kept and later returned by the
     * matching getter.
     */
    public PhotoAttachment(String _photoId, String _ownerId, String _source, String _sourceBig, String _type) {
        photoId = _photoId;
        ownerId = _ownerId;
        source = _source;
        sourceBig = _sourceBig;
        type = _type;
    }

    public String getPhotoId() {
        return photoId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getSource() {
        return source;
    }

    public String getSourceBig() {
        return sourceBig;
    }

    public String getType() {
        return type;
    }

}
