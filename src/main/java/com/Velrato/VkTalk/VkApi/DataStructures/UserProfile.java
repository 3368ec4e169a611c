package com.Velrato.VkTalk.VkApi.DataStructures;

/**
 * Equality compares uid only, and hashCode matches it.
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
        // Any other type, null included, is not equal.
        return object instanceof UserProfile && this.uid == ((UserProfile)object).uid;
    }

    @Override
    public int hashCode()
    {
        return uid;
    }

    public boolean startsWith(String text){
        // First and last names are joined with no space and compared without case, so for example
        // "annasmith" matches "AnnaS".
        String full = (this.firstName + this.lastName).toLowerCase();
        return full.startsWith(text.toLowerCase());
    }
}
