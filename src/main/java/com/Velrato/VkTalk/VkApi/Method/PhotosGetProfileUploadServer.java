/*
 * Asks photos.getProfileUploadServer where to upload a profile photo. The request has no
 * parameters, and the reply is reduced to a single string for the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.PhotosGetMessagesUploadServerParser;

import java.util.HashMap;

public class PhotosGetProfileUploadServer extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public PhotosGetProfileUploadServer()
    {
        // The parser is the same one used for the message upload server, so both replies are read
        // the same way.
        super("photos.getProfileUploadServer",new HashMap<String,String>(),new PhotosGetMessagesUploadServerParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
