/*
 * Lets a long-poll attachment travel in a Parcel. The copy constructor takes over a received
 * attachment's six fields, writeToParcel writes them, and CREATOR reads them back in the same
 * order.
 */
package com.Velrato.VkTalk.UI.ParcelableDataStructures;

import android.os.Parcel;
import android.os.Parcelable;

import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.LongPollAttachment;

public class LongPollAttachmentParcelable extends LongPollAttachment implements Parcelable {

    public LongPollAttachmentParcelable() {
    }

    public LongPollAttachmentParcelable(LongPollAttachment src) {
        index = src.index;
        type = src.type;
        ownerId = src.ownerId;
        itemId = src.itemId;
        geo = src.geo;
        geoProvider = src.geoProvider;
    }

    /**
     * Ints and strings alternate, so each read must match its write in type and position; a
     * mismatch misreads the fields after it.
     */
    private LongPollAttachmentParcelable(Parcel in) {
        index = in.readInt();
        type = in.readString();
        ownerId = in.readInt();
        itemId = in.readInt();
        geo = in.readString();
        geoProvider = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(type);
        dest.writeInt(ownerId);
        dest.writeInt(itemId);
        dest.writeString(geo);
        dest.writeString(geoProvider);
    }

    /**
     * Android finds this field by name to rebuild instances; newArray backs typed array creation.
     */
    public static final Parcelable.Creator<LongPollAttachmentParcelable> CREATOR = new Parcelable.Creator<LongPollAttachmentParcelable>() {
        public LongPollAttachmentParcelable createFromParcel(Parcel in) {
            return new LongPollAttachmentParcelable(in);
        }

        public LongPollAttachmentParcelable[] newArray(int size) {
            return new LongPollAttachmentParcelable[size];
        }
    };
}
