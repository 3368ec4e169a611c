/*
 * Sends auth.signup over HTTPS with the phone number, names and client credentials, optionally
 * asking for a voice call and passing an earlier sid. SignUpParser reduces the reply to a string
 * that goes to the callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.SignUpParser;

import java.util.HashMap;

public class AuthSignUp extends VKRequest {

    public AuthSignUp(String _phoneNumber, String _firstName, String _lastName, boolean needCall,
                      String _sid, String _clientId, String _clientSecret) {
        super("auth.signup", generateInputParams(_phoneNumber, _firstName, _lastName, needCall,
                _sid, _clientId, _clientSecret), new SignUpParser(), HTTP_ACCESS_TYPE.HTTPS, null);
    }

    /**
     * Five keys are always present; "voice" and "sid" are added only when needed, so a call with
     * needCall false and an empty sid sends five keys, and one with needCall true and a non-empty
     * sid sends seven.
     */
    private static HashMap<String,String> generateInputParams(String _phoneNumber, String _firstName,
                                                              String _lastName, boolean needCall,
                                                              String _sid, String _clientId,
                                                              String _clientSecret) {
        HashMap<String,String> inputParams = new HashMap<String,String>();
        inputParams.put("phone", _phoneNumber);
        inputParams.put("first_name", _firstName);
        inputParams.put("last_name", _lastName);
        inputParams.put("client_id", _clientId);
        inputParams.put("client_secret", _clientSecret);

        // When needCall is false the "voice" key is left out entirely rather than sent as "0".
        if(needCall)
            inputParams.put("voice", "1");

        // _sid must not be null, since equals is called on it; an empty string means no sid is
        // sent.
        if(!_sid.equals(""))
            inputParams.put("sid", _sid);

        return inputParams;
    }

    /**
     * Casts the parsed reply to String; a parser or callback of another type throws
     * ClassCastException.
     */
    public void invokeCallback(Object _responseObject) {
        ((AuthSignUp.Callback)callback).success((String) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(String Response);
    }
}
