/*
 * Removes a user from a chat through messages.removeChatUser, using the caller's parameter map.
 * StringParser reads the reply as a string for the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesRemoveChatUser extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public MessagesRemoveChatUser(Context context, HashMap<String,String> inputParams)
    {
        // Like the edit and send requests, this one passes a context and an extra true flag to the
        // base constructor.
        super("messages.removeChatUser",inputParams,new StringParser(), HTTP_ACCESS_TYPE.HTTP,context,true);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
