/*
 * Returns the upload_url string from the response object, read through JSONHelper.tryGetString.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;

import org.json.JSONObject;

public class PhotosGetMessagesUploadServerParser implements IParser {

	@Override
	public Object parse(Object data) {
		JSONObject jsonObject = (JSONObject) data;
		jsonObject = jsonObject.optJSONObject("response");
		String uploadURL = JSONHelper.tryGetString(jsonObject, "upload_url");

		return uploadURL;
	}

}
