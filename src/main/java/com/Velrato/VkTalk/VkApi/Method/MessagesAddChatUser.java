/*
 * Sends messages.addChatUser with a caller-built parameter map and context, passing an extra true
 * flag to the base request, and delivers StringParser's string to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesAddChatUser extends VKRequest {

    /**
     * The map is forwarded unchanged, so the chat and user parameters must already be in it.
     */
    public MessagesAddChatUser(Context __context, HashMap<String, String> __inputParams) {
        super("messages.addChatUser", __inputParams, new StringParser(), HTTP_ACCESS_TYPE.HTTP, __context, true);
    }

    /**
     * Casts the inherited callback and the string response; mismatched types throw
     * ClassCastException.
     */
    public void invokeCallback(Object _responseObject) {
        ((MessagesAddChatUser.Callback)callback).success(   (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }


}
