/*
 * Sends auth.checkPhone over HTTPS with a phone number plus the app's client id and secret read
 * from Constants, and passes the string that StringParser returns to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.Constants;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.StringParser;

import java.util.HashMap;

public class AuthCheckPhone extends VKRequest {

    public AuthCheckPhone(String _phoneNumber) {
        super("auth.checkPhone", generateInputParams(_phoneNumber), new StringParser(), HTTP_ACCESS_TYPE.HTTPS, null);
    }

    /**
     * Only the phone number varies per call; the two client values come from Constants each time,
     * so they match across all AuthCheckPhone requests.
     */
    private static HashMap<String,String> generateInputParams(String _phoneNumber) {
        HashMap<String,String> inputParams = new HashMap<String,String>();
        inputParams.put("phone", _phoneNumber);
        inputParams.put("client_id", Constants.clientID);
        inputParams.put("client_secret", Constants.clientSecret);
        return inputParams;
    }

    /**
     * Casts the inherited callback to AuthCheckPhone.Callback and the response to String; any
     * other type throws ClassCastException.
     */
    public void invokeCallback(Object _responseObject) {
        ((AuthCheckPhone.Callback)callback).success(  (String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }
}
