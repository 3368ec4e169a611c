/*
 * Converts a JSON array of message objects into Message instances, keeping array order and
 * skipping non-object entries. Scalar fields stay strings, attachments are grouped by type into a
 * map, forwarded messages are parsed recursively through MessagesArrayListParser, which calls back
 * into Parse, and geo data is copied into a Geo that is always present. Each non-empty message id
 * is handed to SettingsService.setMaxMid in array order, forwarded messages included.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.Helper.JSONHelper;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.VkApi.DataStructures.Geo;
import com.Velrato.VkTalk.VkApi.DataStructures.Message;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * стопроцентно статический класс парсинга ответа сервера на запрос получения
 * списка сообщений
 */
public class MessageListParserHelper {
    /**
     * messagesArray must be non-null; an empty array gives an empty list.
     */
    public static ArrayList<Message> Parse(JSONArray messagesArray) {
        ArrayList<Message> msgs = new ArrayList<Message>(messagesArray.length());

        for (int i = 0; i < messagesArray.length(); i++) {
            JSONObject obj = messagesArray.optJSONObject(i);
            if (obj == null)
                continue;
            String title = JSONHelper.tryGetString(obj, "title");
            String body = JSONHelper.tryGetString(obj, "body");
            String date = JSONHelper.tryGetString(obj, "date");
            String uid = JSONHelper.tryGetString(obj, "uid");
            String messageId = JSONHelper.tryGetString(obj, "mid");
            String readState = JSONHelper.tryGetString(obj, "read_state");
            String out = JSONHelper.tryGetString(obj, "out");
            // Only a non-empty mid is passed on; forwarded messages reach this call too through
            // the recursive parse.
            if (messageId.length() > 0)
                SettingsService.setMaxMid(messageId);

            JSONArray attachArray = obj.optJSONArray("attachments");
            // The map is empty, never null, when there are no attachments, and its keys can only
            // be audio, photo, doc or video.
            HashMap<String, ArrayList<Object>> attachTypeList = new HashMap<String, ArrayList<Object>>();
            if (attachArray != null) {
                // One list per type per message; each put stores the same list again, so repeated
                // types accumulate. For attachments [photo, audio, photo] the map ends as photo
                // with two objects and audio with one.
                ArrayList<Object> AttachesAudio = new ArrayList<Object>();
                ArrayList<Object> AttachesPhoto = new ArrayList<Object>();
                ArrayList<Object> AttachesDocument = new ArrayList<Object>();
                ArrayList<Object> AttachesVideo = new ArrayList<Object>();
                String attachType;
                for (int j = 0; j < attachArray.length(); j++) {
                    JSONObject attachObject = attachArray.optJSONObject(j);
                    if (attachObject != null) {
                        attachType = attachObject.optString("type");
                        JSONObject objectParse = null;
                        if (attachType != null) {
                            // The payload sits under a key equal to its type, as in
                            // {"type":"photo","photo":{...}}; an entry lacking it is skipped.
                            objectParse = attachObject.optJSONObject(attachType);
                            if (objectParse != null) {
                                AttachmentParser attachmentParser = new AttachmentParser();
                                // A new AttachmentParser per attachment; the parsed object is kept
                                // only for the four types below, and any other type is parsed and
                                // then dropped.
                                Object object = attachmentParser.parseAttachment(objectParse, attachType);
                                if (attachType.equals("audio")) {
                                    AttachesAudio.add(object);
                                    attachTypeList.put(attachType, AttachesAudio);
                                } else if (attachType.equals("photo")) {
                                    AttachesPhoto.add(object);
                                    attachTypeList.put(attachType, AttachesPhoto);
                                } else if (attachType.equals("doc")) {
                                    AttachesDocument.add(object);
                                    attachTypeList.put(attachType, AttachesDocument);
                                } else if (attachType.equals("video")) {
                                    AttachesVideo.add(object);
                                    attachTypeList.put(attachType, AttachesVideo);
                                }
                            }
                        }
                    }
                }
            }

            // Stays null without fwd_messages; MessagesArrayListParser also returns null for an
            // empty forwarded array.
            ArrayList<Message> messagesList = null;
            JSONArray forwardMessages = obj.optJSONArray("fwd_messages");
            if (forwardMessages != null) {
                MessagesArrayListParser messagesArrayListParser = new MessagesArrayListParser();
                // Passing a bare JSONArray makes that parser fall through to its direct array
                // cast.
                messagesList = (ArrayList<Message>) messagesArrayListParser.parse(forwardMessages);
            }
            String chatId = JSONHelper.tryGetString(obj, "chat_id");
            String chatActive = JSONHelper.tryGetString(obj, "chat_active");
            String usersCount = JSONHelper.tryGetString(obj, "users_count");
            String adminId = JSONHelper.tryGetString(obj, "admin_id");
            JSONObject geo = obj.optJSONObject("geo");
            // place is never null; without geo its coordinates and type keep their defaults.
            Geo place = new Geo();
            if (geo != null) {
                String coordinates = JSONHelper.tryGetString(geo, "coordinates");
                String type = JSONHelper.tryGetString(geo, "type");
                place.coordinates = coordinates;
                place.type = type;
            }

            // Argument order must match the Message constructor; every scalar value is passed as a
            // string.
            Message msg = new Message(title, body, date, uid, messageId, readState, out, attachTypeList, messagesList, chatId, chatActive, usersCount, adminId, place);
            msgs.add(msg);
        }

        return msgs;
    }
}
