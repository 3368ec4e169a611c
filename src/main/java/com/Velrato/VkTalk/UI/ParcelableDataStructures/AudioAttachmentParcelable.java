/*
 * Carries an AudioAttachment between components in a Parcel. The public constructor copies a
 * loaded attachment, writeToParcel flattens its seven strings, and CREATOR rebuilds it through the
 * private Parcel constructor.
 */
package com.Velrato.VkTalk.UI.ParcelableDataStructures;

import android.os.Parcel;
import android.os.Parcelable;

import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.AudioAttachment;

public class AudioAttachmentParcelable extends AudioAttachment implements Parcelable {

    public AudioAttachmentParcelable(AudioAttachment source) {
        super(source.audioId, source.ownerId, source.performer, source.title, source.duration, source.url, source.type);
    }

    private AudioAttachmentParcelable(Parcel in) {
        // Java evaluates arguments left to right, so the seven reads happen in the order
        // writeToParcel wrote them.
        super(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    /**
     * Written in the constructor's order (performer before title), as the Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(audioId);
        dest.writeString(ownerId);
        dest.writeString(performer);
        dest.writeString(title);
        dest.writeString(duration);
        dest.writeString(url);
        dest.writeString(type);
    }

    /**
     * Android looks up this static field by name when unparcelling; newArray supplies typed
     * arrays.
     */
    public static final Parcelable.Creator<AudioAttachmentParcelable> CREATOR = new Parcelable.Creator<AudioAttachmentParcelable>() {
        public AudioAttachmentParcelable createFromParcel(Parcel in) {
            return new AudioAttachmentParcelable(in);
        }

        public AudioAttachmentParcelable[] newArray(int size) {
            return new AudioAttachmentParcelable[size];
        }
    };
}
