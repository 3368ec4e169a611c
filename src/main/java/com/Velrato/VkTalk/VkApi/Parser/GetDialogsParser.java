/*
 * Turns a dialogs response into a list of Dialog objects, one per object in response.dialogs, each
 * holding its last message data, a list of attachment type names and a one-element profile list
 * describing the other side. For a one-to-one dialog the profile is found by uid in
 * response.profile and takes that user's name, online flag and a photo chosen by getPhoto. For a
 * chat it keeps the dialog title, uses the chat id as uid and joins the members' photos with "|".
 * parse returns null when the dialogs array is absent or yields no entries.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Класс парсинга ответа сервера на запрос получения
 * выборки диалогов
 */
public class GetDialogsParser implements IParser{

    /**
     * Возвращает URL изображение профиля пользователя,
     * соответствующий размеру экрана
     */
    private String getPhoto(JSONObject user){
        // Density above 1 picks photo_medium_rec, otherwise photo_rec; for example density 2.0
        // gives the medium URL and density 1.0 gives photo_rec.
        String photo;
        if (ApplicationData.getDisplayDensity() > 1)
            photo = JSONHelper.tryGetString(user, "photo_medium_rec");
        else
            photo = JSONHelper.tryGetString(user, "photo_rec");
        return photo;
    }

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        JSONObject response = jsonObject.optJSONObject("response");
        JSONArray dialogsJsonArray = response.optJSONArray("dialogs");
        // The user objects here are searched by uid for both one-to-one names and chat member
        // photos.
        JSONArray chatUsersJsonArray = response.optJSONArray("profile");

        // A missing dialogs array gives null, the same result as an array with no usable entries.
        if (dialogsJsonArray == null)
            return null;
        ArrayList<Dialog> dialogs = new ArrayList<Dialog>(dialogsJsonArray.length());
        for (int i = 0; i < dialogsJsonArray.length(); i++) {
            JSONObject dialogObject = dialogsJsonArray.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            if (dialogObject == null)
                continue;

            Dialog dialog;
            String title, body;
            int date, uid, messageId, readState, out, chatId;
            String chat_active;

            body = JSONHelper.tryGetString(dialogObject, "body");
            // optInt yields 0 for a missing key, so a dialog without chat_id reads as chatId 0 and
            // is treated as one-to-one.
            date = dialogObject.optInt("date");
            uid = dialogObject.optInt("uid");
            messageId = dialogObject.optInt("mid");
            readState = dialogObject.optInt("read_state");
            out = dialogObject.optInt("out");
            title = JSONHelper.tryGetString(dialogObject, "title");
            chatId = dialogObject.optInt("chat_id");
            chat_active = JSONHelper.tryGetString(dialogObject, "chat_active");

            // Stays null when the dialog has no attachments array, and Dialog.attachments is then
            // null rather than empty.
            ArrayList<String> attachTypeList = null;
            JSONArray attachmentsArray = dialogObject.optJSONArray("attachments");
            if (attachmentsArray != null) {
                attachTypeList = new ArrayList<String>(attachmentsArray.length());
                for (int j = 0; j < attachmentsArray.length(); j++) {
                    JSONObject attachObject = attachmentsArray.optJSONObject(j);
                    if (attachObject != null) {
                        String attachType = attachObject.optString("type");
                        if (attachType != null)
                            attachTypeList.add(attachType);
                    }
                }
            }

            // geo and fwd_messages are recorded only when an attachments array existed: a dialog
            // with geo but no attachments still gets a null list, while one with a photo
            // attachment and geo gets [photo, geo].
            if (attachTypeList != null) {
                // Тип извесен, теперь распарсим остальное
                if (dialogObject.has("geo")) {
                    String attachType = "geo";
                    attachTypeList.add(attachType);
                }
                if (dialogObject.has("fwd_messages")) {
                    String attachType = "fwd_messages";
                    attachTypeList.add(attachType);
                }
            }

            // The list always holds exactly this one profile, which the try block fills in place.
            ArrayList<UserProfileParcelable> profiles = new ArrayList<UserProfileParcelable>();
            UserProfileParcelable userProfile = new UserProfileParcelable();
            profiles.add(userProfile);

            try {
                // A one-to-one lookup needs chatId 0 and a non-zero uid; every other case,
                // including chatId 0 with uid 0, takes the chat branch.
                if (chatId == 0 && uid != 0) {
                    for (int j = 0; j < chatUsersJsonArray.length(); j++) {
                        JSONObject userObject = chatUsersJsonArray.getJSONObject(j);
                        int vkUserId = userObject.optInt("uid");
                        if (vkUserId != uid)
                            continue;
                        // если дошли до сюда, значит нашли соответствующего собеседника
                        title = JSONHelper.tryGetString(userObject, "first_name");
                        String last_name = JSONHelper.tryGetString(userObject, "last_name");
                        String photo_rec = getPhoto(userObject);
                        int online = userObject.optInt("online");

                        userProfile.firstName = title;
                        userProfile.lastName = last_name;
                        userProfile.online = online;
                        userProfile.photo = photo_rec;
                        userProfile.uid = uid;
                        // Stops at the first user with the same uid; if none matches, the profile
                        // keeps its constructed defaults.
                        break;
                    }
                } else {
                    // обработка диалогов с множественным участием
                    String photo = "";
                    String last_name = "";
                    int online = 0;
                    // chat_active is a comma-separated id list; split always returns at least one
                    // element, so at least one "|" is appended below.
                    String[] chatUsersIdsArray = chat_active.split(",");
                    for (String chatUserIdString : chatUsersIdsArray) {

                        for (int j = 0; j < chatUsersJsonArray.length(); j++) {
                            JSONObject userObject = chatUsersJsonArray.getJSONObject(j);
                            // Ids are compared as text, so the token must equal the uid string
                            // exactly.
                            if (!JSONHelper.tryGetString(userObject, "uid").equals(chatUserIdString))
                                continue;
                            String photo_rec = getPhoto(userObject);
                            photo += photo_rec;
                            break;
                        }
                        // The separator is added even when no user matched, keeping one slot per
                        // id: for ids 5,7,9 with 7 not found the string grows to "u5||u9|".
                        photo += "|";
                    }
                    // Drops the trailing separator, turning "u5||u9|" into "u5||u9"; safe because
                    // the loop appended at least one "|".
                    photo = photo.substring(0, photo.length() - 1);
                    userProfile.firstName = title;
                    userProfile.lastName = last_name;
                    userProfile.online = online;
                    userProfile.photo = photo;
                    // For chats the profile uid holds the chat id, and lastName stays empty and
                    // online stays 0.
                    userProfile.uid = chatId;
                }
            }
            catch (Exception ex){
                // произошла какая-то непонятная ошибка, но мы всё равно пытаемся получить что-нибудь
            }
            // Any exception while filling the profile is swallowed above, so the dialog is still
            // built with whatever profile fields were set before the failure.
            dialog = new Dialog();
            dialog.attachments = attachTypeList;
            // chat_id decides isChat; out and read_state count as true only for the value 1.
            dialog.isChat = chatId != 0;
            dialog.isOut = out == 1;
            dialog.message = body;
            dialog.messageId = messageId;
            dialog.profiles = profiles;
            dialog.readState = readState == 1;
            dialog.time = date;
            dialogs.add(dialog);
        }
        // An empty list is turned into null so callers see a single "nothing" value.
        if (dialogs.size() == 0)
            dialogs = null;
        return dialogs;
    }

}
