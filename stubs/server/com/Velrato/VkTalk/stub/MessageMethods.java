package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.Chat;
import com.Velrato.VkTalk.stub.Model.Message;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the social network's message API methods (messages.*), part of ApiServer, answering
 * from its messages and chats in the old API's shapes: lists with a leading count, message objects
 * as ApiServer.message(...) writes them.
 */
class MessageMethods {

    static void register(final ApiServer server) {
        server.method("messages.getDialogs", (me, p) -> getDialogs(server, me, p));
        server.method("messages.searchDialogs", (me, p) -> searchDialogs(server, me, p));
        server.method("messages.deleteDialog", (me, p) -> deleteDialog(server, me, p));
        server.method("messages.get", (me, p) -> get(server, me, p));
    }

    /** Dialog key of a message: -chat_id for a chat, the other side's uid for a personal dialog. */
    static int dialog(Message message, int viewer) {
        if (message.chatId != 0)
            return -message.chatId;
        return message.from == viewer ? message.to : message.from;
    }

    /** The last message the account sees of each of its dialogs, newest first. */
    static List<Message> lastMessages(ApiServer server, int viewer) {
        Map<Integer, Message> last = new LinkedHashMap<>();
        for (Message message : ApiServer.reversed(server.messages))
            if (server.visible(message, viewer) && !last.containsKey(dialog(message, viewer)))
                last.put(dialog(message, viewer), message);
        return new ArrayList<>(last.values());
    }

    /** [count, message...]: a page (count, offset), or the one dialog with uid or chat_id. */
    private static Object getDialogs(ApiServer server, Account me, Map<String, String> p) {
        List<Message> dialogs = lastMessages(server, me.uid);
        int offset = ApiServer.intParam(p, "offset", 0);
        int count = ApiServer.intParam(p, "count", 20);
        if (p.containsKey("uid") || p.containsKey("chat_id")) {
            int wanted = p.containsKey("chat_id") ? -ApiServer.intParam(p, "chat_id", 0) : ApiServer.intParam(p, "uid", 0);
            List<Message> one = new ArrayList<>();
            for (Message message : dialogs)
                if (dialog(message, me.uid) == wanted)
                    one.add(message);
            dialogs = one;
            offset = 0;
        }
        JSONArray answer = new JSONArray().put(dialogs.size());
        for (int i = offset; i < dialogs.size() && i < offset + count; i++)
            answer.put(server.message(dialogs.get(i), me.uid));
        return answer;
    }

    /** Dialog partners whose name and chats whose title contain q (any case), in dialog order, at most 20. */
    private static Object searchDialogs(ApiServer server, Account me, Map<String, String> p) {
        String q = (p.containsKey("q") ? p.get("q") : "").trim().toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (Message message : lastMessages(server, me.uid)) {
            if (found.length() >= 20)
                break;
            if (message.chatId != 0) {
                Chat chat = server.chats.get(message.chatId);
                if (chat.title.toLowerCase(Locale.ROOT).contains(q))
                    found.put(ApiServer.obj("type", "chat", "chat_id", chat.chatId, "title", chat.title, "users", new JSONArray(chat.members)));
            } else {
                Account account = server.accounts.get(dialog(message, me.uid));
                if ((account.firstName + " " + account.lastName).toLowerCase(Locale.ROOT).contains(q)) {
                    JSONObject user = server.user(account, p.get("fields"));
                    ApiServer.put(user, "type", "profile");
                    found.put(user);
                }
            }
        }
        return found;
    }

    /** Deletes the dialog with uid, or the chat chat_id, for the caller only. */
    private static Object deleteDialog(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        if (!p.containsKey("uid") && !p.containsKey("chat_id"))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: uid or chat_id");
        int wanted = p.containsKey("chat_id") ? -ApiServer.intParam(p, "chat_id", 0) : ApiServer.intParam(p, "uid", 0);
        for (Message message : server.messages)
            if (server.visible(message, me.uid) && dialog(message, me.uid) == wanted)
                message.deletedFor.add(me.uid);
        return 1;
    }

    /** [count, message...], newest first: incoming messages; filters=1: unread only. */
    private static Object get(ApiServer server, Account me, Map<String, String> p) {
        // Only filters, offset and count are read, so outgoing messages never come back here. The
        // real method returns them with out=1.
        boolean unread = (ApiServer.intParam(p, "filters", 0) & 1) != 0;
        List<Message> found = new ArrayList<>();
        for (Message message : ApiServer.reversed(server.messages))
            if (server.visible(message, me.uid) && message.from != me.uid && !(unread && message.read))
                found.add(message);
        return page(server, me, found, p);
    }

    /** [count, message...]: the page of found that offset and count (20 if absent) name, as me sees it. */
    static JSONArray page(ApiServer server, Account me, List<Message> found, Map<String, String> p) {
        int offset = ApiServer.intParam(p, "offset", 0);
        int count = ApiServer.intParam(p, "count", 20);
        JSONArray answer = new JSONArray().put(found.size());
        for (int i = offset; i < found.size() && i < offset + count; i++)
            answer.put(server.message(found.get(i), me.uid));
        return answer;
    }
}
