/*
 * Builds UserViewProfile entries from a response object holding a users array and a status array.
 * For each user object it creates a profile, then scans the status array for the entry with the
 * same uid; on a match it copies the user's home and mobile phone, attaches the profile and sets
 * isFriend. Each user object yields one entry in order, matched or not. Returns null when the
 * users array is absent.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.UserViewProfile;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersViewGetArrayListParser implements IParser{

    /**
     * возвращает URL изображения профиля
     *
     * @param user JSONObject с данными о пользователе
     */
    private String getPhoto(JSONObject user) {
        String photo;
        // Only photo_medium_rec is read, with no density choice or fallback.
        photo = JSONHelper.tryGetString(user, "photo_medium_rec");
        return photo;
    }

    @Override
    public Object parse(Object data) {
        JSONArray jsonArray, statusArray;
        JSONObject jsonObject;
        JSONObject response;

        jsonObject = (JSONObject) data;
        response = jsonObject.optJSONObject("response");
        jsonArray = response.optJSONArray("users");
        statusArray = response.optJSONArray("status");
        if (jsonArray == null)
            return null;
        ArrayList<UserViewProfile> friendsList = new ArrayList<UserViewProfile>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject user = jsonArray.optJSONObject(i);
            if (user == null)
                continue;
            UserProfileParcelable userProfile = getUserProfile(user);
            UserViewProfile userViewProfile = new UserViewProfile();
            int uid, friends_status;
            if (userProfile != null) {
                // A linear scan per user, so the work grows with users times status entries; the
                // first entry with a matching uid wins.
                for (int j = 0; j < statusArray.length(); j++) {
                    JSONObject object = statusArray.optJSONObject(j);
                    uid = object.optInt("uid");
                    friends_status = object.optInt("friend_status");
                    if (uid == userProfile.uid) {
                        // Phones come from the user object, not from the status entry.
                        userViewProfile.homePhone = JSONHelper.tryGetString(user, "home_phone");
                        userViewProfile.mobilePhone = JSONHelper.tryGetString(user, "mobile_phone");
                        userViewProfile.profile = userProfile;
                        // friend_status 1 or 3 counts as a friend; 0, 2 or a missing value, read
                        // as 0, does not.
                        userViewProfile.isFriend = (friends_status == 1 || friends_status == 3);
                        break;
                    }
                }
            // Added whether or not a status matched; without a match the entry keeps its
            // constructed defaults, including its profile field.
            friendsList.add(userViewProfile);
            }
        }
        return friendsList;
    }

    /**
     * преобразует JSONObject данные о пользователе в соответствующий формат
     *
     * @param user JSONObject данные о пользователе
     */
    private UserProfileParcelable getUserProfile(JSONObject user) {
        UserProfileParcelable userProfile = new UserProfileParcelable();
        userProfile.firstName = JSONHelper.tryGetString(user, "first_name");
        userProfile.lastName = JSONHelper.tryGetString(user, "last_name");
        userProfile.online = user.optInt("online");
        userProfile.photo = getPhoto(user);
        userProfile.uid = user.optInt("uid");

        return userProfile;
    }

}
