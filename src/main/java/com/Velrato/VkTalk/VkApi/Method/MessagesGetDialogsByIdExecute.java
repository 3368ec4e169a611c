/*
 * Fetches one dialog and the profiles of the users in it in a single round trip by sending a
 * script to the execute method. The constructor builds the script through generateCode.
 * GetDialogsParser turns the combined reply into a list of Dialog objects, and invokeCallback
 * passes that list on.
 */
package com.Velrato.VkTalk.VkApi.Method;

import android.content.Context;

import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.Parser.GetDialogsParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesGetDialogsByIdExecute extends VKRequest {
    public interface Callback extends CallbackBase
    {
        void success(ArrayList<Dialog> newDialogs);
    }

    public MessagesGetDialogsByIdExecute(Context context, int uid, boolean isChat, boolean largePhotos)
    {
        super("execute",generateCode(uid,isChat,largePhotos),new GetDialogsParser(), HTTP_ACCESS_TYPE.HTTP,context);
    }

    // Builds an "execute" script that fetches the dialog together with the related user profiles
    private static HashMap<String,String> generateCode(int uid, boolean chat, boolean largePhotos)
    {
        StringBuilder paramsBuilder = new StringBuilder("");
        // The id goes under uid for a one-to-one dialog and under chat_id for a group chat. For
        // example, uid 42 with chat false gives var dialogs=API.messages.getDialogs({"uid":42});
        if (!chat)
            paramsBuilder =  paramsBuilder.append("var dialogs=API.messages.getDialogs({\"uid\":").append(uid).append("});");
        else
            paramsBuilder =  paramsBuilder.append("var dialogs=API.messages.getDialogs({\"chat_id\":").append(uid).append("});");

        String photoType;
        // Only the avatar field name depends on the size flag. It is reused in the users.get call
        // below, together with online.
        if (largePhotos)
            photoType = "photo_medium_rec";
        else
            photoType = "photo_rec";

    // Profile ids come from the dialogs result: dialogs@.uid collects each dialog's uid, while
    // dialogs@.chat_active collects the chat's active members.
    if (!chat)
            paramsBuilder = paramsBuilder.append("var profile=API.users.get({uids:dialogs@.uid,fields:\"").append(photoType).append(",online\"});");
        else
        paramsBuilder = paramsBuilder.append("var profile=API.users.get({uids:dialogs@.chat_active,fields:\"").append(photoType).append(",online\"});");


        // Returning both values in one object lets the parser read the dialogs and profile keys
        // from a single response.
        paramsBuilder = paramsBuilder.append("return{dialogs:dialogs,profile:profile};");
        HashMap<String,String> params = new HashMap<>();
        params.put("code",paramsBuilder.toString());
        return params;
    }

    @Override
    public void invokeCallback(Object responseObject) {
        //noinspection unchecked
        ((Callback)callback).success((ArrayList<Dialog>)responseObject);
    }
}
