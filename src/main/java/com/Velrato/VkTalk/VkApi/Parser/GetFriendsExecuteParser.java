/*
 * Turns a response holding two user arrays, friendsHint and friendsName, into a Vector of exactly
 * two lists of UserProfileParcelable: index 0 from friendsHint and index 1 from friendsName, each
 * in array order. Both arrays go through the same getUserProfile, which picks the photo by display
 * density through getPhoto. Returns null when the response object is missing.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetFriendsExecuteParser implements IParser{

    private String getPhoto(JSONObject user){
        // Density above 1 picks photo_medium_rec, otherwise photo_rec; for example density 1.5
        // gives the medium URL and density 1.0 gives photo_rec.
        String photo;
        if (ApplicationData.getDisplayDensity() > 1)
            photo = JSONHelper.tryGetString(user, "photo_medium_rec");
        else
            photo = JSONHelper.tryGetString(user, "photo_rec");
        return photo;
    }

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject;
        JSONArray jsonArrayHint, jsonArrayName;

        jsonObject = (JSONObject) data;
        jsonObject = jsonObject.optJSONObject("response");
        if (jsonObject == null)
            return null;
        jsonArrayHint = jsonObject.optJSONArray("friendsHint");
        jsonArrayName = jsonObject.optJSONArray("friendsName");

        // Capacity is the array length; entries that are not JSON objects are skipped, so the list
        // may be shorter.
        ArrayList<UserProfileParcelable> friendsListHint = new ArrayList<UserProfileParcelable>(jsonArrayHint.length());
        for (int i = 0; i < jsonArrayHint.length(); i++) {
            JSONObject user = jsonArrayHint.optJSONObject(i);
            if (user == null)
                continue;
            UserProfileParcelable userProfile = getUserProfile(user);
            if (userProfile == null)
                continue;
            friendsListHint.add(userProfile);
        }

        // Same handling as the hint list, kept separate so the two orders stay independent.
        ArrayList<UserProfileParcelable> friendsListName = new ArrayList<UserProfileParcelable>(jsonArrayName.length());
        for (int i = 0; i < jsonArrayName.length(); i++) {
            JSONObject user = jsonArrayName.optJSONObject(i);
            if (user == null)
                continue;
            UserProfileParcelable userProfile = getUserProfile(user);
            if (userProfile == null)
                continue;
            friendsListName.add(userProfile);
        }
        // Callers depend on position: element 0 is the hint list and element 1 the name list; an
        // empty array yields an empty list, not null.
        Vector<ArrayList<UserProfileParcelable>> result = new Vector<ArrayList<UserProfileParcelable>>(2);
        result.add(friendsListHint);
        result.add(friendsListName);
        return result;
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
        // optInt yields 0 for a missing uid or online flag, so such users come back with 0 rather
        // than failing.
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
