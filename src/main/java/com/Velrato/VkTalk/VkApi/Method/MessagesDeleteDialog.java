/*
 * Sends messages.deleteDialog over plain HTTP without a context, using only the caller's
 * parameters, and hands the string result to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class MessagesDeleteDialog extends VKRequest {

    /**
     * No defaults are added, so the caller's map alone decides which dialog is targeted.
     */
    public MessagesDeleteDialog(HashMap<String, String> __inputParams) {
        super("messages.deleteDialog", __inputParams, new StringParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }

    /**
     * Casts to this class's Callback and the reply to String; any other type fails with
     * ClassCastException.
     */
    public void invokeCallback(Object _responseObject) {
        ((MessagesDeleteDialog.Callback)callback).success(   (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }


}
