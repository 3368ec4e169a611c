/*
 * Sends a message through messages.send with the caller's parameter map. StringParser reads the
 * reply as a string, and invokeCallback hands it to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesSend extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    public MessagesSend(Context context, HashMap<String,String> inputParams)
    {
        // A context and an extra true flag are passed to the base constructor, as in the edit and
        // remove chat requests.
        super("messages.send",inputParams,new StringParser(), HTTP_ACCESS_TYPE.HTTP,context,true);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
