/*
 * Searches messages through messages.search with the caller's query parameters.
 * MessagesArrayListParser produces a list of Message objects, which invokeCallback passes to the
 * Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Parser.MessagesArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesSearch extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(ArrayList<Message> messages);
    }

    public MessagesSearch(HashMap<String,String> inputParams) {
        super("messages.search",inputParams,new MessagesArrayListParser(), HTTP_ACCESS_TYPE.HTTP,null);
    }

    /**
     * The generic cast is unchecked: only the ArrayList type is verified at run time.
     */
    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback) callback).success((ArrayList<Message>)responseObject);
    }
}
