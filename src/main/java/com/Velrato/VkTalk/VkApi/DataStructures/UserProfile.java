package com.Velrato.VkTalk.VkApi.DataStructures;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

/**
 * Equality compares uid only, and no matching hashCode override is shown.
 */
public class UserProfile {
    public int uid;
    public String firstName;
    public String lastName;
    public String photo;
    public int online;


    @Override
    public boolean equals(Object object)
    {
        // The argument is cast to UserProfileParcelable, so passing any other type throws
        // ClassCastException.
        return this.uid == ((UserProfileParcelable)object).uid;
    }

    public boolean startsWith(String text){
        // First and last names are joined with no space and compared without case, so for example
        // "annasmith" matches "AnnaS".
        String full = (this.firstName + this.lastName).toLowerCase();
        return full.startsWith(text.toLowerCase());
    }
}
