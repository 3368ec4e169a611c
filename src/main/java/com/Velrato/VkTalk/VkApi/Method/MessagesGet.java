/*
 * Runs messages.get with the caller's parameters. MessagesArrayListParser turns the reply into a
 * list of Message objects, and invokeCallback passes that list to the Callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Parser.MessagesArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesGet extends VKRequest {

    public interface Callback extends CallbackBase
    {
        void success(ArrayList<Message> messages);
    }
    public MessagesGet(Context context, HashMap<String,String> inputParams) {
        super("messages.get",inputParams,new MessagesArrayListParser(), HTTP_ACCESS_TYPE.HTTP,context);
    }

    /**
     * The generic cast is unchecked: only the outer ArrayList type is verified here, and any other
     * object from the parser would throw ClassCastException.
     */
    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback) callback).success((ArrayList<Message>)responseObject);
    }
}
