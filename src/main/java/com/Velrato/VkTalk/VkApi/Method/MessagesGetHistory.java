/*
 * Fetches a page of message history for a user or a chat through one execute script, and can mark
 * that page read in the same request. generateCode builds the script from offset, count and the
 * chat flag. MessagesArrayListParser turns the reply into Message objects, and invokeCallback
 * passes them on.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;
import com.Velrato.VkTalk.VkApi.Parser.MessagesArrayListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesGetHistory extends VKRequest
{
    public static interface Callback extends CallbackBase {
        void success(ArrayList<Message> response);
    }
    public MessagesGetHistory(Context context, int offset, int count, int uid, boolean isChat, boolean read) {
        super("execute", generateCode(offset, count, isChat, uid, read), new MessagesArrayListParser(), HTTP_ACCESS_TYPE.HTTP, context);
    }

    private static HashMap<String, String> generateCode( int offset, int count, boolean isChat, int uid, boolean read){
        String key;
        // The key is written unquoted into the script: chat 7 gives chat_id:7, and user 7 gives
        // uid:7.
        if(isChat) key = "chat_id"+":"+String.valueOf(uid);
        else key = "uid"+":"+String.valueOf(uid);
        // With offset 0, count 20 and user 7, this yields var
        // messages=API.messages.getHistory({uid:7,count:20,offset:0});
        StringBuilder sb = new StringBuilder("var messages=API.messages.getHistory({").append(key).append(",count:").append(count).append(",offset:").append(offset).append("});");
        if(read){
            // Mark the fetched messages as read in one call, then fetch the history again with the updated state
            sb = sb.append("API.messages.markAsRead({\"mids\":messages@.mid});");
            sb = sb.append("messages=API.messages.getHistory({").append(key).append(",count:").append(count).append(",offset:").append(offset).append("});");
        }
        // The messages are wrapped under a response key, so the reply has the same shape whether
        // or not the read step ran.
        sb = sb.append("return {response: messages};");
        HashMap<String, String> map = new HashMap<>();
        map.put("code", sb.toString());
        return map;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((ArrayList<Message>)responseObject);
    }
}
