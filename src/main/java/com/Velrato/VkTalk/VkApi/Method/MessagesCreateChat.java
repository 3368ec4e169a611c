/*
 * Sends messages.createChat over plain HTTP without a context, with parameters built entirely by
 * the caller, and passes the string result to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesCreateChat extends VKRequest {

    /**
     * No parameters are added or checked here; the caller's map is sent as given.
     */
    public MessagesCreateChat(HashMap<String, String> __inputParams) {
        super("messages.createChat", __inputParams, new StringParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }

    /**
     * Requires the callback to be a MessagesCreateChat.Callback, or the cast fails.
     */
    public void invokeCallback(Object _responseObject) {
        ((MessagesCreateChat.Callback)callback).success(   (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }
}
