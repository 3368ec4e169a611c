/*
 * Groups a UserProfileParcelable with a friend flag and two phone strings; the references are null
 * until set.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

public class UserViewProfile {
    public boolean isFriend;
    public String mobilePhone;
    public String homePhone;
    public UserProfileParcelable profile;
}
