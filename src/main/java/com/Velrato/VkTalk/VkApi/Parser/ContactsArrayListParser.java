/*
 * Converts a "response" array of user objects into a list of UserContactProfile, pairing each
 * user's basic profile with a phone number.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.UserContactProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsArrayListParser implements IParser {

	@Override
	public Object parse(Object response) {
		JSONObject jsonObject = (JSONObject) response;
		JSONArray responseArray = jsonObject.optJSONArray("response");
		ArrayList<UserContactProfile> usersList;

		// A missing or non-array "response" gives an empty list, never null.
		if (responseArray == null) {
			usersList = new ArrayList<UserContactProfile>();
		} else {
			usersList = new ArrayList<UserContactProfile>(
					responseArray.length());

			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject userObject = responseArray.optJSONObject(i);
				// Entries that are not JSON objects are skipped, so the list can be shorter than
				// the array.
				if (userObject == null)
					continue;
				UserContactProfile userContactProfile = new UserContactProfile();
				UserProfileParcelable userProfile = new UserProfileParcelable();

				userProfile.firstName = JSONHelper.tryGetString(userObject, "first_name");
				userProfile.lastName = JSONHelper.tryGetString(userObject, "last_name");
				// optInt yields 0 when uid or online is absent, so a profile with uid 0 means the
				// id was missing.
				userProfile.uid = userObject.optInt("uid");
				userProfile.photo = JSONHelper.tryGetString(userObject, "photo");
				userProfile.online = userObject.optInt("online");
				
				userContactProfile.profile = userProfile;
				// The phone number is read from the same user object and stored beside the nested
				// profile.
				userContactProfile.phone = JSONHelper.tryGetString(userObject, "phone");
				
				usersList.add(userContactProfile);
			}
		}
		return usersList;
	}
}
