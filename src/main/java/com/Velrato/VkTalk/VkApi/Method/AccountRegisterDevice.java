/*
 * Builds the account.registerDevice call from a device token, sends it over plain HTTP without a
 * context, and hands the integer that IntParser produces to the caller's callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.IntParser;

import java.util.HashMap;

public class AccountRegisterDevice extends VKRequest{

    public AccountRegisterDevice(String deviceToken) {
        super("account.registerDevice", generateInputParams(deviceToken), new IntParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }

    /**
     * Puts the token under the "token" key, even when it is null.
     */
    private static HashMap<String, String> generateInputParams(String _deviceToken){
        HashMap<String, String> inputParams = new HashMap<>();
        inputParams.put("token", _deviceToken);
        return inputParams;
    }

    /**
     * Casts the inherited callback to this class's Callback and the parsed object to Integer; a
     * callback or result of any other type throws ClassCastException.
     */
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((Integer)responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(Integer Response);
    }
}
