/*
 * Sends friends.get with a parameter map built entirely by the caller, using the given context and
 * FriendsArrayListParser, and delivers the resulting list of Friend objects to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Friend;
import com.Velrato.VkTalk.VkApi.Parser.FriendsArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendsGet extends VKRequest {

    /**
     * The map is passed through unchanged, so which fields and filters are requested depends
     * wholly on the caller.
     */
    public FriendsGet(Context __context, HashMap<String, String> __inputParams) {
        super("friends.get", __inputParams, new FriendsArrayListParser(), HTTP_ACCESS_TYPE.HTTP, __context);
    }

    /**
     * The cast to ArrayList<Friend> is unchecked; a list with other element types fails only when
     * the callback reads it.
     */
    public void invokeCallback(Object _responseObject) {

        ((FriendsGet.Callback)this.callback).success( (ArrayList<Friend>) _responseObject);

    }

    public interface Callback extends CallbackBase {
        void success(ArrayList<Friend> Response);
    }
}
