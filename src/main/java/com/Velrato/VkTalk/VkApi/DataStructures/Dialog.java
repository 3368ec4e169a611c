/*
 * Holds one conversation's last message and its profiles. Helpers read the name, photo, uid and
 * online state from the first profile and format the time and text for display.
 */
package com.Velrato.VkTalk.VkApi.DataStructures;

import android.text.Html;

import com.Velrato.VkTalk.Helper.DateHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;

import java.util.ArrayList;

public class Dialog {

    /**
     * These strings are the keys under which Message stores its attachment lists.
     */
    public static final String DOC_TYPE = "doc";
    public static final String GEO_TYPE = "geo";
    public static final String VIDEO_TYPE = "video";
    public static final String AUDIO_TYPE = "audio";
    public static final String PHOTO_TYPE = "photo";
    public static final String FWD_MESSAGES_TYPE = "fwd_messages";

    /**
     * Every profile accessor reads index 0, so profiles must hold at least one entry or the call
     * throws IndexOutOfBoundsException.
     */
    public String getFirstName(){
        return profiles.get(0).firstName;
    }

    public String getLastName(){
        return profiles.get(0).lastName;
    }

    public String getPhoto(){
        return profiles.get(0).photo;
    }

    public int getUid(){
        return profiles.get(0).uid;
    }

    public String getTitle(){
        // A chat's title is the first profile's firstName alone; any other dialog joins the first
        // and last names with a space.
        if (isChat){
            return getFirstName();
        }
        else{
            return getFirstName() + " " + getLastName();
        }
    }

    public void setOnline(int online){
        profiles.get(0).online = online;
    }

    public int getOnline(){
        return profiles.get(0).online;
    }

    public int messageId;
    public boolean readState;
    public boolean isOut;
    public String message;
    public int time;
    public ArrayList<String> attachments;
    public ArrayList<UserProfileParcelable> profiles;
    public boolean isChat;

    public String getReadableDate(){
        return DateHelper.Instance.getReadableDate(time);
    }

    public String getPlainTextBody() {
        // Html.fromHtml strips tags and decodes entities, then every remaining CRLF pair is
        // removed; for example, "a&amp;b" becomes "a&b".
        return Html.fromHtml(message).toString().replaceAll("\r\n","");
    }
}
