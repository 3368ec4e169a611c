/*
 * Sends messages.delete over plain HTTP without a context, with the caller's parameter map, and
 * passes the string from StringParser to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesDelete extends VKRequest {

    /**
     * The map goes to the base request unchanged, so any ids to delete must already be in it.
     */
    public MessagesDelete(HashMap<String, String> __inputParams) {
        super("messages.delete", __inputParams, new StringParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }

    /**
     * A callback of another Callback type throws ClassCastException here.
     */
    public void invokeCallback(Object _responseObject) {
        ((MessagesDelete.Callback)callback).success(   (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }


}
