/*
 * Pairs a contact name and phone fields with a UserProfile; every field is null until set.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

public class UserContactProfile {
    public String contactsName;
    public String phone;
    public String phoneUid;
    public UserProfile profile;
}
