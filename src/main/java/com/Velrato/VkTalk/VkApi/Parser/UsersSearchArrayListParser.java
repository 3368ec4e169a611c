/*
 * Maps each object in the response array to a UserProfileParcelable, keeping order and skipping
 * non-object entries. Returns null when response is not an array and otherwise a list that may be
 * empty. The photo URL comes from getPhoto, which chooses it by display density.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsersSearchArrayListParser implements IParser{

    /**
     * Возвращает URL изображения профиля
     */
    private String getPhoto(JSONObject user) {
        // Density above 1, such as 1.5 or 2.0, gives photo_medium_rec; density 1.0 or lower gives
        // photo_rec, and no other key is tried when the chosen one is empty.
        String photo;
        if (ApplicationData.getDisplayDensity() > 1)
            photo = JSONHelper.tryGetString(user, "photo_medium_rec");
        else
            photo = JSONHelper.tryGetString(user, "photo_rec");
        return photo;
    }

    @Override
    public Object parse(Object data) {
        JSONArray jsonArray;
        JSONObject jsonObject;

        jsonObject = (JSONObject) data;
        jsonArray = jsonObject.optJSONArray("response");
        if (jsonArray == null)
            return null;
        // Capacity matches the array length; skipped entries leave the list shorter.
        ArrayList<UserProfileParcelable> friendsList = new ArrayList<UserProfileParcelable>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject user = jsonArray.optJSONObject(i);
            if (user == null)
                continue;
            UserProfileParcelable userProfile = getUserProfile(user);
            if (userProfile == null)
                continue;
            friendsList.add(userProfile);
        }
        // An empty list is returned as is, not turned into null.
        return friendsList;
    }

    /**
     * преобразует JSONObject данные о пользователе в соответствующий формат
     *
     * @param user JSONObject данные о пользователе
     */
    private UserProfileParcelable getUserProfile(JSONObject user) {
        String last_name, first_name, photo;
        int online, uid;
        first_name = JSONHelper.tryGetString(user, "first_name");
        last_name = JSONHelper.tryGetString(user, "last_name");
        online = user.optInt("online");
        // optInt turns a missing uid or online flag into 0.
        uid = user.optInt("uid");
        photo = getPhoto(user);
        UserProfileParcelable userProfile = new UserProfileParcelable();
        userProfile.firstName = first_name;
        userProfile.lastName = last_name;
        userProfile.online = online;
        userProfile.photo = photo;
        userProfile.uid = uid;


        return userProfile;
    }

}
