/*
 * Converts a "response" array of user objects into Friend objects, keeping every field as a
 * string.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.VkApi.DataStructures.Friend;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsArrayListParser implements IParser {

	@Override
	public Object parse(Object response) {
		JSONObject jsonObject = (JSONObject) response;
		JSONArray responseArray = jsonObject.optJSONArray("response");
		ArrayList<Friend> usersList;

		// A missing "response" array gives an empty list rather than null.
		if (responseArray == null) {
			usersList = new ArrayList<Friend>();
		} else {
			usersList = new ArrayList<Friend>(
					responseArray.length());

			for (int i = 0; i < responseArray.length(); i++) {
				JSONObject userObject = responseArray.optJSONObject(i);
				// Non-object entries are skipped, so list positions do not follow array indexes.
				if (userObject == null)
					continue;

				// uid and online are read as strings, not ints, so a uid of 42 is stored as "42"
				// and must be parsed where a number is needed.
				String userId = JSONHelper.tryGetString(userObject, "uid");
				String firstName = JSONHelper.tryGetString(userObject, "first_name");
				String lastName = JSONHelper.tryGetString(userObject, "last_name");
				String nickName = JSONHelper.tryGetString(userObject, "nickname");
				String sex = JSONHelper.tryGetString(userObject, "sex");
				String birthDate = JSONHelper.tryGetString(userObject, "bdate");
				String photo = JSONHelper.tryGetString(userObject, "photo");
				String photoMedium = JSONHelper.tryGetString(userObject, "photo_medium");
				String photoBig = JSONHelper.tryGetString(userObject, "photo_big");
				String online = JSONHelper.tryGetString(userObject, "online");

				// Argument order must match the Friend constructor: id, first and last name,
				// nickname, sex, birth date, three photo sizes, online.
				Friend friend = new Friend(userId, firstName, lastName, nickName,
						sex, birthDate, photo, photoMedium, photoBig, online);

				usersList.add(friend);
			}
		}
		return usersList;
	}
}
