/*
 * Reads the success flag and the uid from a confirmation response and returns them as a
 * two-element vector, with success at index 0 and uid at index 1.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import java.util.Vector;

import org.json.JSONObject;

public class ConfirmParser implements IParser{

	@Override
	public Object parse(Object response) {
		JSONObject jsonObject = (JSONObject)response;
		// The response must contain a "response" object; otherwise the next optString call throws
		// NullPointerException.
		JSONObject responseObject = jsonObject.optJSONObject("response");
		Vector<String> vec = new Vector<String>();
		String success = responseObject.optString("success");
		String uid = responseObject.optString("uid");
		vec.add(success);
		vec.add(uid);
		return vec;
	}

}
