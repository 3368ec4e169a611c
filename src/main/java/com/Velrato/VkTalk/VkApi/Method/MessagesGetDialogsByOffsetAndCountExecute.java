/*
 * Loads a page of dialogs, chosen by count and offset, together with the user profiles they refer
 * to, in one execute request. generateCode writes the script, GetDialogsExecuteParser reads its
 * three-part result, and invokeCallback delivers the Dialog list.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.Parser.GetDialogsExecuteParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesGetDialogsByOffsetAndCountExecute extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(ArrayList<Dialog> newDialogs);
    }

    public MessagesGetDialogsByOffsetAndCountExecute(Context context, int count, int offset, boolean largePhotos)
    {
        super("execute",generateCode(count,offset,largePhotos),new GetDialogsExecuteParser(), HTTP_ACCESS_TYPE.HTTP,context);
    }

    private static HashMap<String,String> generateCode(int count, int offset, boolean largePhotos)
    {
        // For count 20 and offset 40, the script begins var
        // dialogs=API.messages.getDialogs({"count":20,"offset":40}); and the users.get call is
        // left open until the photo field is appended below.
        StringBuilder paramsBuilder = new StringBuilder("")
                .append("var dialogs=API.messages.getDialogs({\"count\":").append(count).append(",\"offset\":").append(offset).append("});")
                .append("var dialogProfiles=API.users.get({uids:dialogs@.uid,fields:\"");
        String photoType;
        if (largePhotos)
            photoType = "photo_medium_rec";
        else
            photoType = "photo_rec";

        // Two profile lookups are made: dialogProfiles for each dialog's uid, with online status,
        // and chatProfiles for chat members, with the photo field only. All three results are
        // returned under separate keys.
        paramsBuilder = paramsBuilder.append(photoType).append(",online\"});")
                .append("var chatProfiles=API.users.get({uids:dialogs@.chat_active,fields:\"").append(photoType).append("\"});")
                .append("return{dialogs:dialogs,dialogProfiles:dialogProfiles,chatProfiles:chatProfiles};");
        HashMap<String,String> params = new HashMap<>();
        params.put("code",paramsBuilder.toString());
        return params;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback)callback).success((ArrayList<Dialog>) responseObject);
    }
}
