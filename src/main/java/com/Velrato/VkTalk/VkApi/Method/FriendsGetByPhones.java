/*
 * Looks up users by phone number through friends.getByPhones, sending the caller's phones and
 * fields strings with signed HTTPS access, and delivers the UserContactProfile list built by
 * ContactsArrayListParser.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;
import com.Velrato.VkTalk.VkApi.Parser.ContactsArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsGetByPhones extends VKRequest {

    public FriendsGetByPhones(Context _context, String _phones, String _fields) {
        // Unlike the other requests here, this one uses HTTPS_SIG and passes an extra long
        // argument, 3600L, after the context.
        super("friends.getByPhones", prepareInputParams(_phones, _fields), new ContactsArrayListParser(), HTTP_ACCESS_TYPE.HTTPS_SIG, _context, 3600L);
    }

    /**
     * Both strings go through unchanged, so the caller must supply them already combined into
     * single strings.
     */
    private static HashMap<String, String> prepareInputParams(String _phones, String _fields) {
        HashMap<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("phones", _phones);
        inputParams.put("fields", _fields);
        return inputParams;
    }

    /**
     * Unchecked cast: the list element type is not verified until the callback reads an element.
     */
    public void invokeCallback(Object _responseObject) {
        ((Callback) callback).success((ArrayList<UserContactProfile>) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(ArrayList<UserContactProfile> Response);
    }

}
