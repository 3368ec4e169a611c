/*
 * Turns one attachment's JSON object into a typed attachment object chosen by its type string.
 * parseAttachment dispatches to one private parser per type, and each reads fields with optString,
 * so a missing key becomes an empty string rather than an error. The returned Object must be cast
 * by the caller to the class that matches the type it passed.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.DocumentAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.PhotoAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.VideoAttachment;

import org.json.JSONObject;

public class AttachmentParser {
	private static final String photoType = "photo";
	private static final String videoType = "video";
	private static final String audioType = "audio";
	private static final String documentType = "doc";
	
	public AttachmentParser() {
	}
	
	/**
	 * Matches type exactly against "photo", "video", "audio" and "doc"; any other value, such as
	 * "sticker", returns null. type must be non-null because equals is called on it.
	 */
	public Object parseAttachment(JSONObject source, String type){
		Object result = null;
		if (type.equals(photoType)){
			result = parsePhoto(source, type);
		}else if(type.equals(videoType)){
			result = parseVideo(source, type);
		}else if(type.equals(audioType)){
			result = parseAudio(source, type);
		}else if(type.equals(documentType)){
			result = parseDocument(source, type);
		}
		return result;
	}
	
	/**
	 * Unlike the other three parsers, a null source yields a photo whose fields are all null,
	 * including the type, instead of empty strings.
	 */
	private Object parsePhoto(JSONObject source, String type){
		String pid;
		String ownerId;
    	String mediumSource;
    	String biggestSource;
    	PhotoAttachment photo;
		if (source == null){
			photo = new PhotoAttachment(null, null, null, null, null);
		}else{
			pid = source.optString("pid");
			ownerId = source.optString("owner_id");
			mediumSource = source.optString("src");
	    	biggestSource = source.optString("src_big");
			photo = new PhotoAttachment(pid, ownerId, mediumSource, biggestSource, type);
		}
		
		return photo;
	}
	
	/**
	 * With a null source every field stays the empty string, but the attachment still carries the
	 * passed type, so the caller gets a placeholder rather than null.
	 */
	private Object parseVideo(JSONObject source, String type){
		String vid = "";
    	String ownerId = "";
    	String title = "";
    	String description = "";
    	String duration = "";
    	String preview = "";
    	String previewBig = "";
    	String previewSmall = "";
    	String views = "";
    	String date = "";
    	
    	VideoAttachment video;
    	
		if (source != null){
			vid = source.optString("vid");
	    	ownerId = source.optString("owner_id");
	    	title = source.optString("title");
	    	description = source.optString("description");
	    	// duration, views and date are kept as the strings optString renders, so a numeric 125
	    	// becomes "125".
	    	duration = source.optString("duration");
	    	preview = source.optString("image");
	    	previewBig = source.optString("image_big");
	    	previewSmall = source.optString("image_small");
	    	views = source.optString("views");
	    	date = source.optString("date");
		}
    	
    	video = new VideoAttachment(vid, ownerId, title, description, duration, preview, previewBig, previewSmall, views, date, type);
		return video;		
	}
	/**
	 * Follows the same pattern as parseVideo: empty-string defaults survive a null source, and the
	 * type is always passed through.
	 */
	private Object parseAudio(JSONObject source, String type){
		String aid = "";
		String ownerId = "";
    	String performer = "";
    	String title = "";
    	String duration = "";
    	String url = "";
    	AudioAttachment audio;
    	if (source != null){
    		aid = source.optString("aid");
    		ownerId = source.optString("owner_id");
    		performer = source.optString("performer");
    		title = source.optString("title");
    		duration = source.optString("duration");
    		url = source.optString("url");
    	}
    	audio = new AudioAttachment(aid, ownerId, performer, title, duration, url, type);
		return audio;
	}
	/**
	 * size is read as a string, so a numeric byte count like 2048 arrives as "2048" and any
	 * arithmetic on it needs parsing.
	 */
	private Object parseDocument(JSONObject source, String type){
		String did = "";
		String ownerId = "";
		String title = "";
		String size = "";
		String ext = "";
		String url = "";
		DocumentAttachment doc;
		if (source != null){
			did = source.optString("did");
			ownerId = source.optString("owner_id");
			title = source.optString("title");
			size = source.optString("size");
			ext = source.optString("ext");
			url = source.optString("url");
		}
		doc = new DocumentAttachment(did, ownerId, title, size, ext, url, type);
		return doc;
	}
}
