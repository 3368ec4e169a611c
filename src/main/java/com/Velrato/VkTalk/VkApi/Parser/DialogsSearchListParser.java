/*
 * Turns a dialog-search response into a list of UserProfileParcelable, one per matching dialog,
 * fitting group chats into the same profile shape as single users. getPhoto picks the avatar field
 * by screen density. A missing array and an array that yields no profiles both return null.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogsSearchListParser implements IParser {

	/**
	 * Densities above 1 read photo_medium_rec, and all others read photo_rec.
	 */
	private String getPhoto(JSONObject object){
		String photoType;
		if(ApplicationData.getDisplayDensity() > 1){
			photoType = "photo_medium_rec";
		}else{
			photoType = "photo_rec";
		}
		return JSONHelper.tryGetString(object, photoType);
	}
	
	@Override
	public Object parse(Object response) {
		JSONObject jsonObject = (JSONObject) response;
		JSONArray responseArray = jsonObject.optJSONArray("response");
		ArrayList<UserProfileParcelable> usersList = null;

		if (responseArray != null) {
			usersList = new ArrayList<UserProfileParcelable>(
					responseArray.length());

			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject object = responseArray.optJSONObject(i);

				if (object == null){
					continue;
				}
				try {
					int uid = object.optInt("uid");
					String title = JSONHelper.tryGetString(object, "title");
					int chatId = object.optInt("chat_id");
					
					String firstName;
					String lastName;
					int online;
					String photo;
					int userId;
					
					UserProfileParcelable userProfile = new UserProfileParcelable();
					
					// An entry counts as a chat when it has a non-zero chat_id or no uid. For
					// example, {"chat_id":5,"title":"Team"} becomes firstName "Team" with an empty
					// last name and photo, offline, and uid 5, so uid holds a chat id here.
					if (chatId != 0 || uid == 0){
						firstName = title;
						lastName = "";
						online = 0;
						photo = "";
						userId = chatId;
						
						userProfile.firstName = firstName;
						userProfile.lastName = lastName;
						userProfile.online = online;
						userProfile.photo = photo;
						userProfile.uid = userId;
						
						usersList.add(userProfile);
					}else{
						firstName = JSONHelper.tryGetString(object, "first_name");
						lastName = JSONHelper.tryGetString(object, "last_name");
						online = object.optInt("online");
						photo = getPhoto(object);
						userId = uid;
						userProfile.firstName = firstName;
						userProfile.lastName = lastName;
						userProfile.online = online;
						userProfile.photo = photo;
						userProfile.uid = userId;
						
						usersList.add(userProfile);
					}
					
				} catch (Exception e) {
					// Any failure while reading one entry drops only that entry.
					continue;
				}
			}
			// Callers must test the result for null rather than for emptiness.
			if(usersList.size() == 0){
				usersList = null;
			}
		}
		return usersList;
	}
}
