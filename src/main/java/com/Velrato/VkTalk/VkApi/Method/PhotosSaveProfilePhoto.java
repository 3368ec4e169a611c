/*
 * Saves an uploaded profile photo by calling photos.saveProfilePhoto. The constructor takes the
 * upload reply text, and generateParams copies its server, photo and hash fields into the request
 * parameters. PhotosSaveProfilePhotoParser turns the result into a string for the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.PhotosSaveProfilePhotoParser;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotosSaveProfilePhoto extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public PhotosSaveProfilePhoto(String response)
    {
        super("photos.saveProfilePhoto", generateParams(response), new PhotosSaveProfilePhotoParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    /**
     * Parses the upload reply and reads each of the three fields with JSONHelper.tryGetString,
     * storing each under the same key the method expects.
     */
    private static HashMap<String,String> generateParams(String response)
    {
        HashMap<String,String> map;
        try{
            JSONObject obj = new JSONObject(response);
            map = new HashMap<>();
            map.put("server", JSONHelper.tryGetString(obj,"server"));
            map.put("photo", JSONHelper.tryGetString(obj,"photo"));
            map.put("hash", JSONHelper.tryGetString(obj,"hash"));
        }catch (JSONException e){
            // If the reply text is not valid JSON, an empty map is returned, so the request is
            // still built but carries no photo parameters.
            map = new HashMap<>();
        }
        return map;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
