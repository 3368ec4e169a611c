/*
 * Wraps the messages.editChat call: the caller's parameter map goes to the base request unchanged,
 * StringParser reads the reply as a string, and invokeCallback hands that string to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesEditChat extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public MessagesEditChat(Context context, HashMap<String,String> inputParams)
    {
        // Unlike the types here built with a null context, this one passes a context and an extra
        // true flag to the base constructor.
        super("messages.editChat",inputParams,new StringParser(), HTTP_ACCESS_TYPE.HTTP,context,true);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
