/*
 * Sends auth.confirm over HTTPS with a phone number, confirmation code, password and client
 * credentials, all supplied by the caller rather than read from Constants as AuthCheckPhone does.
 * ConfirmParser turns the reply into a Vector of strings, which invokeCallback hands to the
 * callback.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.ConfirmParser;

import java.util.HashMap;
import java.util.Vector;

public class AuthConfirm extends VKRequest {

    public AuthConfirm(String  _phoneNumber, String _code, String _password, String  _clientId, String _clientSecret) {
        super("auth.confirm", generateInputParams(_phoneNumber, _code, _password, _clientId, _clientSecret), new ConfirmParser(), HTTP_ACCESS_TYPE.HTTPS, null);
    }

    /**
     * All five values are put unconditionally, so null or empty arguments still become map entries
     * rather than being left out.
     */
    private static HashMap<String,String> generateInputParams(String _phoneNumber, String _code, String _password, String  _clientId, String _clientSecret) {
        HashMap<String,String> inputParams = new HashMap<String,String>();
        inputParams.put("phone", _phoneNumber);
        inputParams.put("code", _code);
        inputParams.put("password", _password);
        inputParams.put("client_id", _clientId);
        inputParams.put("client_secret", _clientSecret);
        return inputParams;
    }

    /**
     * The cast to Vector<String> is unchecked: the element type is not verified here, so a wrong
     * element type only fails when the callback reads an element.
     */
    public void invokeCallback(Object _responseObject) {
        ((AuthConfirm.Callback)callback).success(   (Vector<String>) _responseObject);
    }

    public interface Callback extends CallbackBase {
        void success(Vector<String> Response);
    }
}
