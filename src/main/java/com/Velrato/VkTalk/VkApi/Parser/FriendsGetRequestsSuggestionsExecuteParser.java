/*
 * Parses the combined reply of a script that returns incoming friend requests and friend
 * suggestions side by side. Each profile array is mapped through getUserProfile into
 * UserProfileParcelable objects. The two lists come back in a Vector, with requests at index 0 and
 * suggestions at index 1, and both lists are always present, possibly empty.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsGetRequestsSuggestionsExecuteParser implements IParser {

	/**
	 * Chooses photo_medium_rec above density 1 and photo_rec otherwise.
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
		// The "response" object must exist; if it is missing, the next line throws
		// NullPointerException.
		JSONObject responseObject = jsonObject.optJSONObject("response");
		JSONArray friendsRequestsArray = responseObject.optJSONArray("requestsProfiles");
		JSONArray suggestionsArray = responseObject.optJSONArray("suggestionsProfiles");
		ArrayList<UserProfileParcelable> requestsList = new ArrayList<UserProfileParcelable>();

		// Requests and suggestions are both optional.
		if (friendsRequestsArray != null) {
			for (int i = 0; i < friendsRequestsArray.length(); i++) {
				try {
					// getJSONObject throws JSONException for a non-object entry, and the catch
					// below drops only that entry.
					JSONObject profileObject = friendsRequestsArray.getJSONObject(i);
					UserProfileParcelable request = getUserProfile(profileObject);
					if(request != null){
						requestsList.add(request);
					}
				} catch (JSONException e) {}
			}
		} 
		ArrayList<UserProfileParcelable> suggestionsList = new ArrayList<UserProfileParcelable>();
		// The null check sits in the loop condition, so a missing suggestionsProfiles array runs
		// zero iterations and leaves an empty list.
		for (int i = 0; suggestionsArray != null && i < suggestionsArray.length(); i++) {
			try {
				JSONObject profileObject = suggestionsArray.getJSONObject(i);
				UserProfileParcelable suggestion = getUserProfile(profileObject);
				if(suggestion != null){
					suggestionsList.add(suggestion);
				}
			} catch (JSONException e) {}
		}
		// Callers read index 0 as requests and index 1 as suggestions, so the order of these two
		// adds matters.
		Vector< ArrayList<UserProfileParcelable>> result = new Vector< ArrayList<UserProfileParcelable>>();
		
		result.add(requestsList);
		result.add(suggestionsList);
		return result;
	}

	/**
	 * Returns null if reading any field throws, and both loops drop null results; missing keys
	 * give 0 through optInt rather than an exception.
	 */
	private UserProfileParcelable getUserProfile(JSONObject profileObject) {
		String firstName;
		String lastName;
		int online;
		int userId;
		String photo;
		UserProfileParcelable userProfile;
		try{
			firstName = JSONHelper.tryGetString(profileObject, "first_name");
			lastName = JSONHelper.tryGetString(profileObject, "last_name");
			online = profileObject.optInt("online");
			userId = profileObject.optInt("uid");
			photo = getPhoto(profileObject);
			
			userProfile = new UserProfileParcelable();
			userProfile.firstName = firstName;
			userProfile.lastName = lastName;
			userProfile.online = online;
			userProfile.photo = photo;
			userProfile.uid = userId;
		}catch(Exception e){
			userProfile = null;
		}
		return userProfile;
	}
}
