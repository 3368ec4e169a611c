/*
 * Extracts the unread-message count and the friend-request count into one
 * UnreadCountAndFriendRequestsCount, falling back to zeros.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.VkApi.DataStructures.UnreadCountAndFriendRequestsCount;

import org.json.JSONObject;

public class FriendRequestsCountParser implements IParser {

	@Override
	public Object parse(Object response) {
		JSONObject json = (JSONObject) response;
		UnreadCountAndFriendRequestsCount result = null;
		if(json == null){
			result = new UnreadCountAndFriendRequestsCount(0, 0);
		}else{
			JSONObject responseObject = json.optJSONObject("response");
			if(responseObject == null){
				result = new UnreadCountAndFriendRequestsCount(0, 0);
			}else{
				// optInt returns 0 for a missing key, so a response with only unreadCount 3 yields
				// (3, 0); a null JSON or a missing "response" yields (0, 0).
				result = new UnreadCountAndFriendRequestsCount(responseObject.optInt("unreadCount"), responseObject.optInt("requestCount"));
			}
		}
		
		return result;
	}
}
