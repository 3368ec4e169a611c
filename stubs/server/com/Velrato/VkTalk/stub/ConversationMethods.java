package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.Chat;
import com.Velrato.VkTalk.stub.Model.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the social network's conversation methods, part of ApiServer: messages.getHistory,
 * markAsRead, send, delete, restore (of a message that the account deleted), getById, and message photos:
 * photos.getMessagesUploadServer names PhotoMethods' upload host, photos.saveMessagesPhoto makes an uploaded
 * file a photo kept in ApiServer.photos. Answers in the old API's shapes, lists with a leading count.
 */
class ConversationMethods {

    static void register(final ApiServer server) {
        server.method("messages.getHistory", (me, p) -> history(server, me, p));
        server.method("messages.markAsRead", (me, p) -> {
            for (Message message : byMids(server, me, p.get("mids")))
                if (message.from != me.uid)
                    message.read = true;
            return 1;
        });
        server.method("messages.send", (me, p) -> send(server, me, p));
        server.method("messages.delete", (me, p) -> {
            for (Message message : byMids(server, me, p.get("mids")))
                message.deletedFor.add(me.uid);
            return 1;
        });
        server.method("messages.restore", (me, p) -> {
            for (Message message : server.messages)
                if (String.valueOf(message.mid).equals(p.get("mid")) && message.deletedFor.remove(me.uid))
                    return 1;
            throw new ApiError(100, "One of the parameters specified was missing or invalid: mid");
        });
        server.method("messages.getById", (me, p) -> {
            List<Message> found = byMids(server, me, p.get("mid"));
            JSONArray answer = new JSONArray().put(found.size());
            for (Message message : found)
                answer.put(server.message(message, me.uid));
            return answer;
        });
        // Answers only upload_url, while the real service's answer also carries album_id and
        // user_id.
        server.method("photos.getMessagesUploadServer", (me, p) -> ApiServer.obj("upload_url", server.url() + "/upload"));
    }

    /**
     * photos.saveMessagesPhoto, registered by PhotoMethods, whose upload host keeps the file and serves it
     * at url: a new photo of the account, [{pid, owner_id, src, src_big}].
     */
    static Object saveMessagesPhoto(ApiServer server, Account me, String url) {
        int pid = server.photos.size() + 1;
        JSONObject photo = ApiServer.obj("pid", pid, "owner_id", me.uid, "src", url, "src_big", url);
        server.photos.put(me.uid + "_" + pid, photo);
        return new JSONArray().put(photo);
    }

    /** [count, message...] of the dialog with uid, or of the chat chat_id, newest first, a page (offset, count). */
    private static Object history(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        if (!p.containsKey("uid") && !p.containsKey("chat_id"))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: uid or chat_id");
        int wanted = p.containsKey("chat_id") ? -ApiServer.intParam(p, "chat_id", 0) : ApiServer.intParam(p, "uid", 0);
        List<Message> found = new ArrayList<>();
        for (Message message : ApiServer.reversed(server.messages))
            if (server.visible(message, me.uid) && MessageMethods.dialog(message, me.uid) == wanted)
                found.add(message);
        return MessageMethods.page(server, me, found, p);
    }

    /** A new message to uid or into chat_id with text (at most 4096 characters), photos, a place (lat/long in millionths of a degree) and forwarded messages; its mid. */
    private static Object send(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Message message = new Message();
        message.from = me.uid;
        if (p.containsKey("chat_id")) {
            Chat chat = server.chats.get(ApiServer.intParam(p, "chat_id", 0));
            if (chat == null || !chat.members.contains(me.uid))
                throw new ApiError(7, "Permission to perform this action is denied");
            message.chatId = chat.chatId;
        } else if (server.accounts.containsKey(ApiServer.intParam(p, "uid", 0))) {
            message.to = ApiServer.intParam(p, "uid", 0);
        } else {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: uid or chat_id");
        }
        message.body = p.containsKey("message") ? p.get("message") : "";
        for (String id : (p.containsKey("attachment") ? p.get("attachment") : "").split(","))
            if (id.startsWith("photo") && server.photos.containsKey(id.substring(5))) {
                if (message.attachments == null)
                    message.attachments = new JSONArray();
                message.attachments.put(ApiServer.obj("type", "photo", "photo", server.photos.get(id.substring(5))));
            }
        if (p.containsKey("lat") && p.containsKey("long"))
            message.geo = ApiServer.obj("type", "point", "coordinates",
                    Double.parseDouble(p.get("lat")) / 1E6 + " " + Double.parseDouble(p.get("long")) / 1E6);
        for (Message forwarded : byMids(server, me, p.get("forward_messages"))) {
            if (message.fwd == null)
                message.fwd = new JSONArray();
            message.fwd.put(ApiServer.obj("uid", forwarded.from, "date", forwarded.date, "body", ApiServer.html(forwarded.body),
                    "fwd_messages", forwarded.fwd));
        }
        if (message.body.isEmpty() && message.attachments == null && message.geo == null && message.fwd == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
        if (message.body.length() > 4096)
            throw new ApiError(914, "Message is too long");
        message.date = System.currentTimeMillis() / 1000;
        message.mid = server.newMid();
        server.messages.add(message);
        return message.mid;
    }

    /** The messages with these comma-separated mids that the account sees. */
    private static List<Message> byMids(ApiServer server, Account me, String mids) {
        List<Message> found = new ArrayList<>();
        for (String mid : (mids == null ? "" : mids).split(","))
            for (Message message : server.messages)
                if (mid.trim().equals(String.valueOf(message.mid)) && server.visible(message, me.uid))
                    found.add(message);
        return found;
    }
}
