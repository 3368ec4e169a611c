/*
 * Maps each object in the response array to a UserProfileParcelable, in order, returning null only
 * when response is not an array and an empty list when it holds no user objects. Unlike the
 * density-based parsers, the photo is always a medium URL, with photo_medium used when
 * photo_medium_rec reads as empty.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Класс парсинга ответа сервера на запрос получения
 * списка объектов, хранящих данные о пользователях
 */
public class UsersGetArrayListParser implements IParser{

    /**
     * возвращает URL изображения профиля
     *
     * @param user JSONObject с данными о пользователе
     */
    private String getPhoto(JSONObject user) {
        String photo;
        // photo_medium is tried only when this value is empty; the result can still be empty if
        // both are.
        photo = JSONHelper.tryGetString(user, "photo_medium_rec");
        if (photo.length() == 0)
            photo = JSONHelper.tryGetString(user, "photo_medium");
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
        // Capacity matches the array length; entries that are not JSON objects are skipped, so the
        // list may be shorter.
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
        // The list is returned even when empty, so callers must check its size rather than null.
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
        // optInt gives 0 for a missing uid or online flag.
        userProfile.uid = user.optInt("uid");

        return userProfile;
    }

}
