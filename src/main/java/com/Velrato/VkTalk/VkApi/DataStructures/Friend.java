/*
 * Holds one friend record. Every field is a public final String, so a numeric id or an online flag
 * stays as text. Values are set once in the constructor and read directly.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

/**
 * One friends.get entry; every field stays a string as received, uid and online included.
 */
public class Friend {
    public final String uid;
    public final String firstName;
    public final String lastName;
    public final String nickName;
    public final String sex;
    public final String birthDate;
    public final String photo;
    public final String photoMedium;
    public final String photoBig;
    /**
     * The online value is kept as text; nothing here converts it to a boolean.
     */
    public final String online;

    /**
     * The parameters run in field order. Since all ten are Strings, two swapped arguments still
     * compile and go unnoticed.
     */
    public Friend(String _uid, String _firstName, String _lastName, String _nickName, String _sex,
                  String _birthDate, String _photo, String _photoMedium, String _photoBig, String _online) {
        uid = _uid;
        firstName = _firstName;
        lastName = _lastName;
        nickName = _nickName;
        sex = _sex;
        birthDate = _birthDate;
        photo = _photo;
        photoMedium = _photoMedium;
        photoBig = _photoBig;
        online = _online;
    }
}
