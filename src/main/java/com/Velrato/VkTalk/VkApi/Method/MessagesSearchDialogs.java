/*
 * Searches dialogs through messages.searchDialogs. DialogsSearchListParser turns the reply into
 * UserProfileParcelable objects, so results reach the Callback already in the parcelable UI type.
 */
package com.Velrato.VkTalk.VkApi.Method;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.Base.HTTP_ACCESS_TYPE;
import com.Velrato.VkTalk.VkApi.Base.VKRequest;
import com.Velrato.VkTalk.VkApi.Parser.DialogsSearchListParser;

import java.util.ArrayList;
import java.util.HashMap;

public class MessagesSearchDialogs extends VKRequest {
    public interface Callback extends CallbackBase {
        void success(ArrayList<UserProfileParcelable> users);
    }

    public MessagesSearchDialogs(HashMap<String, String> inputParams) {
        super("messages.searchDialogs", inputParams, new DialogsSearchListParser(), HTTP_ACCESS_TYPE.HTTP, null);
    }

    /**
     * The cast relies on DialogsSearchListParser returning an ArrayList; its element type is not
     * checked here.
     */
    @Override
    public void invokeCallback(Object responseObject) {
        ((Callback) callback).success((ArrayList<UserProfileParcelable>) responseObject);
    }
}
