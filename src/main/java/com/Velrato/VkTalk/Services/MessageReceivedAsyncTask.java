/*
 * Turns one long-poll update array for a new message into fields and runs on a background thread
 * through AsyncTask. It first raises the stored maximum message id. It then decodes the flags,
 * peer id, time, title, text and attachment object, whose keys are merged into attachment entries
 * and forward trees. A message with non-empty text is broadcast to the dialog list. If the message
 * is incoming while the app is inactive or notifications are on, the sender's profile or the
 * chat's dialog is fetched asynchronously and handed to NotificationService.
 */
package com.Velrato.VkTalk.Services;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.Velrato.VkTalk.UI.ParcelableDataStructures.LongPollAttachmentParcelable;
import com.Velrato.VkTalk.UI.ParcelableDataStructures.UserProfileParcelable;
import com.Velrato.VkTalk.VkApi.DataStructures.AttachmentStructures.LongPollAttachment;
import com.Velrato.VkTalk.VkApi.DataStructures.Dialog;
import com.Velrato.VkTalk.VkApi.DataStructures.LongPollForwardMessages;
import com.Velrato.VkTalk.VkApi.Method.MessagesGetDialogsByIdExecute;
import com.Velrato.VkTalk.VkApi.Method.UsersGet;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One instance handles one update, and an AsyncTask can be executed only once, so each update
 * needs a new task.
 */
class MessageReceivedAsyncTask extends AsyncTask<JSONArray, Void, Void> {

    /**
     * Used to send the broadcast, to scope it to this app's package and to run the API requests
     * behind notifications.
     */
    private final Context context;

    public MessageReceivedAsyncTask(Context _context) {
        context = _context;
    }

    @Override
    protected Void doInBackground(JSONArray... itemsArray) {
        // Only the first array passed to execute is read. Its fields sit at fixed positions: 1
        // message id, 2 flags, 3 peer id, 4 time, 5 title, 6 text, 7 attachment object.
        JSONArray updateItem = itemsArray[0];

        String messageId;
        boolean isOut, readState;
        int uid, time;
        String title, message;
        JSONObject attachmentsObject;
        ArrayList<LongPollAttachment> attachmentsList;
        ArrayList<LongPollForwardMessages> forwardMessages;
        boolean isChat = false;

        messageId = updateItem.optString(1);

        // Runs before any parsing, so the stored maximum advances even for messages that are not
        // broadcast. SettingsService keeps the new id only when it is larger than the stored one.
        SettingsService.setMaxMid(messageId);

        int flag = updateItem.optInt(2);

        // Bit 2 of the flags marks an outgoing message and bit 1 marks it as unread. Flag 3, for
        // example, gives isOut true and readState false.
        if ((flag & 2) != 0) isOut = true;
        else isOut = false;

        if ((flag & 1) != 0) readState = false;
        else readState = true;

        // идентификаторы бесед смещены на 2000000000
        if (updateItem.optInt(3) > 2000000000) {
            isChat = true;
            // For example, a peer of 2000000005 becomes uid 5 with isChat true, while a peer of
            // 2000000000 or less is kept as a user id.
            uid = updateItem.optInt(3) - 2000000000;
        } else
            uid = updateItem.optInt(3);

        time = updateItem.optInt(4);
        title = updateItem.optString(5);
        message = updateItem.optString(6);

        // optJSONObject gives null when position 7 is missing or is not an object, and null skips
        // all attachment parsing.
        attachmentsObject = updateItem.optJSONObject(7);

        // Both lists are created even when there are no attachments, so the broadcast carries
        // empty lists rather than nulls.
        attachmentsList = new ArrayList<LongPollAttachment>();
        forwardMessages = new ArrayList<LongPollForwardMessages>();

        // Keys come in pairs per attachment: "attachN_type" holds the kind and "attachN" holds
        // "owner_item". Entries are matched on N, so both keys fill one entry whichever order the
        // iterator gives. For "attach1_type":"photo" and "attach1":"123_456", one entry gets index
        // 1, type photo, owner 123 and item 456.
        if (attachmentsObject != null) {
            Iterator<String> iter = attachmentsObject.keys();
            while (iter.hasNext()) {
                String attachKey = iter.next();
                String value = attachmentsObject.optString(attachKey);

                if (attachKey.contains("type")) {
                    // "attach1_type" splits to "attach1", and dropping the "attach" prefix leaves
                    // "1" for Integer.decode.
                    int index = Integer.decode(attachKey.split("_")[0].substring("attach".length()));
                    boolean isExist = false;
                    for (LongPollAttachment aAttachmentsList : attachmentsList) {
                        if (aAttachmentsList.index == index) {
                            aAttachmentsList.type = value;
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LongPollAttachment l = new LongPollAttachment();
                        l.index = index;
                        l.type = value;
                        attachmentsList.add(l);
                    }
                }
                // The type test keeps out "attachN_type" keys, which the branch above already
                // handled.
                if (attachKey.contains("attach") && (!attachKey.contains("type"))) {
                    int index = Integer.decode(attachKey.substring("attach".length()));
                    // The value is split at "_" into owner id and then item id, as in "123_456".
                    String[] items = value.split("_");
                    boolean isExist = false;
                    for (LongPollAttachment aAttachmentsList : attachmentsList) {
                        if (aAttachmentsList.index == index) {
                            aAttachmentsList.ownerId = Integer.decode(items[0]);
                            aAttachmentsList.itemId = Integer.decode(items[1]);
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LongPollAttachment l = new LongPollAttachment();
                        l.index = index;
                        l.ownerId = Integer.decode(items[0]);
                        l.itemId = Integer.decode(items[1]);
                        attachmentsList.add(l);
                    }
                }

                // A "geo_provider" key joins the first entry that already holds a geo value, or
                // else starts its own entry. The geo branch below does the reverse, so one geo and
                // its provider land in one entry in either key order. These entries get no index.
                if (attachKey.contains("geo_provider")) {
                    boolean isExist = false;
                    for (LongPollAttachment aAttachmentsList : attachmentsList) {
                        if (aAttachmentsList.geo != null) {
                            aAttachmentsList.geoProvider = value;
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LongPollAttachment l = new LongPollAttachment();
                        l.geoProvider = value;
                        attachmentsList.add(l);
                    }
                }

                // Excluding "provider" keeps the "geo_provider" key out of this branch, since that
                // key also contains "geo".
                if ((attachKey.contains("geo")) && (!attachKey.contains("provider"))) {
                    boolean isExist = false;
                    for (LongPollAttachment aAttachmentsList : attachmentsList) {
                        if (aAttachmentsList.geoProvider != null) {
                            aAttachmentsList.geo = value;
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        LongPollAttachment l = new LongPollAttachment();
                        l.geo = value;
                        attachmentsList.add(l);
                    }
                }

                // The value is a comma-separated list of owner_item ids. An item followed by ":"
                // has its own nested forwards in the parentheses after it, as in "1_2:(3_4,5_6)",
                // which getFwd parses recursively.
                if (attachKey.contains("fwd")) {
                    // splitFwd is used rather than a plain split, so commas inside a nested list
                    // don't break an item apart.
                    String[] items = splitFwd(value);
                    for (String thisItem : items) {
                        ArrayList<LongPollForwardMessages> inside = null;
                        if (thisItem.contains(":")) {
                            // The text between the item's first "(" and its last ")" is its inner
                            // list, for example "3_4,5_6" for "1_2:(3_4,5_6)".
                            String insideItems = thisItem.contains("(") ? thisItem.substring(thisItem.indexOf('(') + 1, thisItem.lastIndexOf(')')) : "";
                            // Cuts from the ":" on so that only "owner_item" is left to split.
                            thisItem = thisItem.substring(0, thisItem.indexOf(':'));
                            // An item with ":" but no parentheses keeps a null inner list.
                            if (!insideItems.equals("")) {
                                inside = getFwd(insideItems);
                            }
                        }
                        LongPollForwardMessages struc = new LongPollForwardMessages();
                        // Top-level ids are kept as strings, and no ")" trimming is done here as
                        // it is in getFwd.
                        String[] values = thisItem.split("_");
                        struc.ownerId = values[0];
                        struc.itemId = values[1];
                        struc.fwdMessages = inside;
                        forwardMessages.add(struc);
                    }
                }
            }
        }

        // Messages with empty text are neither broadcast nor notified, though their id has already
        // been recorded.
        if (message.length() != 0 && (message != null)) {

            broadcastDialogsList(messageId, readState, isOut, isChat, time, title, message, uid, attachmentsList, forwardMessages);

            // уведомление о новом сообщении
            if (!isOut)
            {
                // Only incoming messages reach here. A notification follows when the app is not
                // active or when the notifications setting is on, and both settings read true if
                // never set.
                if ((!SettingsService.getAppActive()) || (SettingsService.getAppNotifications()))
                {
                    if (!isChat) {
                        // For a private dialog, the sender's profile is fetched by uid and passed
                        // to the notification. A failed request is ignored, so no notification
                        // appears.
                        new UsersGet(context, uid).setCallback(new UsersGet.Callback() {
                            @Override
                            public void success(ArrayList<UserProfileParcelable> users_array) {
                                NotificationService.newNotification(context, users_array, message);
                            }

                            @Override
                            public void fail(int errorCode, String errorMessage) {

                            }
                        }).execAsync();
                    } else {
                        // For a chat, the dialog is fetched by chat id and its profiles go to the
                        // notification, which is titled as a chat when there is more than one
                        // profile.
                        new MessagesGetDialogsByIdExecute(context, uid, true, false).setCallback(new MessagesGetDialogsByIdExecute.Callback() {
                            @Override
                            public void success(ArrayList<Dialog> dialogs) {
                                // Checks the direction again on the first entry of the fetched
                                // dialog, and posts nothing if that entry is outgoing.
                                if (!dialogs.get(0).isOut)
                                {
                                    NotificationService.newNotification(context, dialogs.get(0).profiles, message);
                                }
                            }

                            @Override
                            public void fail(int errorCode, String errorMessage) {

                            }
                        }).execAsync();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Отправляем broadcast с новым сообщением для списка диалогов
     */
    private void broadcastDialogsList(String messageId, boolean readState, boolean isOut, boolean isChat, int time, String title, String message, int uid, ArrayList<LongPollAttachment> attachmentsList, ArrayList<LongPollForwardMessages> forwardMessages) {
        // The extra keys below are what receivers of NEW_MESSAGE_TO_DIALOG_LIST read, and
        // setPackage limits delivery to this app.
        Intent broadcast = new Intent();
        broadcast.setAction(LongPollBroadcasts.NEW_MESSAGE_TO_DIALOG_LIST);
        broadcast.setPackage(context.getPackageName());

        // Attachments are wrapped as parcelables for the intent. The forward list goes in through
        // putExtra's Serializable overload, since ArrayList is Serializable.
        ArrayList<LongPollAttachmentParcelable> parcelables = new ArrayList<LongPollAttachmentParcelable>();
        for (LongPollAttachment attachment : attachmentsList)
            parcelables.add(new LongPollAttachmentParcelable(attachment));
        broadcast.putParcelableArrayListExtra("attachmentsList", parcelables);
        broadcast.putExtra("fwd", forwardMessages);
        broadcast.putExtra("isChat", isChat);
        broadcast.putExtra("isOut", isOut);
        broadcast.putExtra("message", message);
        broadcast.putExtra("messageId", messageId);
        broadcast.putExtra("readState", readState);
        broadcast.putExtra("time", time);
        broadcast.putExtra("uid", uid);
        broadcast.putExtra("title", title);

        context.sendBroadcast(broadcast);
    }

    /**
     * Parses a nested forward list in the same way as the top level: each item takes the text in
     * its own parentheses as its inner list, and trailing ")" characters are trimmed from item
     * ids.
     */
    private ArrayList<LongPollForwardMessages> getFwd(String value) {
        ArrayList<LongPollForwardMessages> res = new ArrayList<LongPollForwardMessages>();
        String[] items = splitFwd(value);
        for (String thisItem : items) {
            ArrayList<LongPollForwardMessages> inside = null;
            if (thisItem.contains(":")) {
                String insideItems = thisItem.contains("(") ? thisItem.substring(thisItem.indexOf('(') + 1, thisItem.lastIndexOf(')')) : "";
                thisItem = thisItem.substring(0, thisItem.indexOf(':'));
                inside = getFwd(insideItems);
            }
            LongPollForwardMessages struc = new LongPollForwardMessages();
            String[] values = thisItem.split("_");
            struc.ownerId = values[0];
            String itemId = values[1];
            // Strips any closing parenthesis left on an id, as in "1_2)".
            while (itemId.contains(")")) {
                // Drops one trailing character per pass, so "2))" becomes "2" after two passes.
                itemId = itemId.substring(0, itemId.length() - 1);
            }
            struc.itemId = itemId;
            struc.fwdMessages = inside;
            res.add(struc);

        }
        return res;
    }

    /**
     * Splits a forward list at its commas outside parentheses, so that an item keeps its nested
     * list: "1_2:(3_4,5_6),7_8" gives "1_2:(3_4,5_6)" and "7_8".
     */
    private static String[] splitFwd(String value) {
        ArrayList<String> items = new ArrayList<String>();
        // depth counts the open parentheses, so only commas at depth 0 split. In
        // "1_2:(3_4,5_6),7_8" the inner comma is seen at depth 1 and skipped.
        int depth = 0;
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '(') depth++;
            else if (value.charAt(i) == ')') depth--;
            else if (value.charAt(i) == ',' && depth == 0) {
                items.add(value.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last top-level comma is added here. An input with no comma gives one
        // item, and an empty input gives one empty string.
        items.add(value.substring(start));
        return items.toArray(new String[items.size()]);
    }

}
