/*
 * Asks messages.getLongPollServer for long poll connection data. LongPollServerParser builds a
 * LongPollServerData from the reply, and invokeCallback hands it to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollServerData;
import com.Velrato.VkTalk.VkApi.Parser.LongPollServerParser;

import java.util.HashMap;

public class MessagesGetLongPollServer extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(LongPollServerData data);
    }

    public MessagesGetLongPollServer() {
        // An empty map is passed because the call takes no arguments, and no context is supplied.
        super("messages.getLongPollServer", new HashMap<String,String>(), new LongPollServerParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((LongPollServerData)responseObject);
    }
}
