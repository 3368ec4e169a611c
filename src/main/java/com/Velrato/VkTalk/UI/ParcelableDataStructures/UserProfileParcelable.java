/*
 * Makes a user profile parcelable so it can be passed between components. Only uid, the two names,
 * photo and online travel through the parcel, and they are written and read in the same order.
 */
package com.Velrato.VkTalk.UI.ParcelableDataStructures;

import android.os.Parcel;
import android.os.Parcelable;

import com.Velrato.VkTalk.VkApi.DataStructures.UserProfile;

public class UserProfileParcelable extends UserProfile implements Parcelable {

    public UserProfileParcelable() {
    }

    /**
     * Copies the five parcelled fields from any UserProfile, so a plain profile can be parcelled.
     */
    public UserProfileParcelable(UserProfile source) {
        uid = source.uid;
        firstName = source.firstName;
        lastName = source.lastName;
        photo = source.photo;
        online = source.online;
    }

    private UserProfileParcelable(Parcel in) {
        uid = in.readInt();
        firstName = in.readString();
        lastName = in.readString();
        photo = in.readString();
        // The adapters treat online == 1 as online, so the int is carried as it is.
        online = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(uid);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(photo);
        dest.writeInt(online);
    }

    /**
     * This is the required static creator; createFromParcel reads through the private constructor.
     */
    public static final Parcelable.Creator<UserProfileParcelable> CREATOR = new Parcelable.Creator<UserProfileParcelable>() {
        public UserProfileParcelable createFromParcel(Parcel in) {
            return new UserProfileParcelable(in);
        }

        public UserProfileParcelable[] newArray(int size) {
            return new UserProfileParcelable[size];
        }
    };
}
