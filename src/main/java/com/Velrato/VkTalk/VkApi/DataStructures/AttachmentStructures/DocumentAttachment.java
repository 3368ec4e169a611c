/*
 * Holds one document attachment as strings. The constructor fills every field once, and the fields
 * never change afterwards. Only the extension and URL have getters.
 */
package com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures;

/**
 * Holds one document attachment; all fields are final and stored as received.
 */
public class DocumentAttachment {

    private final String documentId;
    private final String ownerId;
    private final String title;
    /**
     * The size is kept as text, with no parsing into a number.
     */
    private final String size;
    private final String extension;
    private final String url;
    private final String type;

    public DocumentAttachment(String _documentId, String _ownerId, String _title, String _size, String _extension, String _url, String _type) {
        documentId = _documentId;
        ownerId = _ownerId;
        title = _title;
        size = _size;
        extension = _extension;
        url = _url;
        type = _type;
    }

    public String getExtension() {
        return extension;
    }

    public String getUrl() {
        return url;
    }

}
