/*
 * Sends messages.restore with the caller's parameter map and no context. StringParser reads the
 * reply as a string, which invokeCallback passes to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesRestore extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(String response);
    }

    /**
     * The map goes to the base class as given, so the caller chooses which messages to restore.
     */
    public MessagesRestore(HashMap<String,String> inputParams)
    {
        super("messages.restore",inputParams,new StringParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((String)responseObject);
    }
}
