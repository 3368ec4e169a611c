/*
 * Asks photos.getMessagesUploadServer where to upload a photo for a message. The request has no
 * parameters, and PhotosGetMessagesUploadServerParser reduces the reply to a single string for the
 * Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.PhotosGetMessagesUploadServerParser;

import java.util.HashMap;

public class PhotosGetMessagesUploadServer extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public PhotosGetMessagesUploadServer()
    {
        // Empty parameters and a null context are passed; the only input is the method name.
        super("photos.getMessagesUploadServer",new HashMap<String,String>(),new PhotosGetMessagesUploadServerParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
