/*
 * Requests video.get with a caller-built parameter map used without change, and delivers
 * VideoParser's map of video sources to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.VideoParser;

import java.util.HashMap;

public class VideoGet extends VKRequest{
	
	public interface Callback extends CallbackBase {
		void success(HashMap<String, String> videoSources);
	}
    
    public VideoGet(HashMap<String, String> videoParams){
    	super("video.get", videoParams, new VideoParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }
	/**
	 * The result is cast to a String-to-String map, so VideoParser must produce one.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void invokeCallback(Object responseObject) {
		((Callback)callback).success((HashMap<String, String>)responseObject);
	}
}
