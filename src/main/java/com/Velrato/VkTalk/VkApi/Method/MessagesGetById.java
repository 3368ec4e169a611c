/*
 * Fetches messages by id through messages.getById, taking a single id string instead of a prepared
 * map. The reply is parsed into Message objects for the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Parser.MessagesArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesGetById extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(ArrayList<Message> messages);
    }

    public MessagesGetById(Context context, String mid) {
        super("messages.getById",generateInputParams(mid),new MessagesArrayListParser(), HTTP_ACCESS_TYPE.HTTP, context);
    }

    /**
     * Wraps the id in a one-entry map under the key mid, so callers need no map of their own. A
     * null id is stored as a null value, since HashMap allows it.
     */
    private static HashMap<String, String> generateInputParams(String mid) {
        HashMap<String, String>  inputParams = new HashMap<>();
        inputParams.put("mid", mid);
        return inputParams;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback) callback).success((ArrayList<Message>)responseObject);
    }
}
