/*
 * Video attachment record whose eleven descriptive strings are fixed at construction and read
 * through getters, while the public urls map is left for callers to fill in afterwards.
 */
package com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures;

import java.util.Map;

public class VideoAttachment {
    private final String videoId;
    private final String ownerId;
    private final String title;
    private final String description;
    private final String duration;
    private final String image;
    private final String imageBig;
    private final String imageSmall;
    private final String views;
    private final String date;
    private final String type;
    /**
     * Not assigned by the constructor, so it stays null until some caller sets it; unlike the
     * other fields it is neither final nor private.
     */
    public Map<String,String> urls;

    /**
     * Arguments map one-to-one onto the final fields in the same order; since all eleven are
     * strings, swapping two arguments still compiles but stores wrong values.
     */
    public VideoAttachment(String _videoId, String _ownerId, String _title, String _description, String _duration,
                           String _image, String _imageBig, String _imageSmall, String _views, String _date,  String _type) {
        videoId = _videoId;
        ownerId = _ownerId;
        title = _title;
        description = _description;
        duration = _duration;
        image = _image;
        imageBig = _imageBig;
        imageSmall = _imageSmall;
        views = _views;
        date = _date;
        type = _type;
    }

    public String getVideoId() {
        return videoId;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getDuration() {
        return duration;
    }

    public String getImage() {
        return image;
    }

    public String getImageBig() {
        return imageBig;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    public String getViews() {
        return views;
    }

    public String getDate() {
        return date;
    }

    public String getType() {
        return type;
    }
}
