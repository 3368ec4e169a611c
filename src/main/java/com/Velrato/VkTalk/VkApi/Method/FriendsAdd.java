/*
 * Sends friends.add for one user id over plain HTTP without a context, passing an extra true flag
 * to the base request, and hands the string from StringParser to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class FriendsAdd extends VKRequest {

    public FriendsAdd(int _UserId) {
        super("friends.add", generateInputParams(_UserId), new StringParser(), HTTP_ACCESS_TYPE.HTTP, null, true);
    }

    /**
     * String.valueOf writes the id in decimal, so 12345 becomes "12345" and a negative id keeps
     * its minus sign.
     */
    private static HashMap<String, String> generateInputParams(int _userId) {
        HashMap<String, String> inputParams = new HashMap<>();
        inputParams.put("uid", String.valueOf(_userId));
        return inputParams;
    }

    /**
     * Both casts depend on StringParser returning a String and the caller setting this class's
     * Callback.
     */
    public void invokeCallback(Object _responseObject) {
        ((Callback) callback).success(   (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }
}
