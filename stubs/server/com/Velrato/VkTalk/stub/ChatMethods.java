package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.Chat;

import java.util.Map;

/**
 * Stand-in for the social network's group chat methods (messages.createChat, editChat, addChatUser,
 * removeChatUser), part of ApiServer, changing its chats, which messages.getDialogs and getHistory then
 * show. Rules: only members change a chat; members invite only their friends; a member is removed by the
 * chat's admin or leaves by himself. Anything else is error 15, as the real service answers for a chat
 * the caller may not change.
 */
class ChatMethods {

    static void register(final ApiServer server) {
        server.method("messages.createChat", (me, p) -> createChat(server, me, p));
        server.method("messages.editChat", (me, p) -> editChat(server, me, p));
        server.method("messages.addChatUser", (me, p) -> addChatUser(server, me, p));
        server.method("messages.removeChatUser", (me, p) -> removeChatUser(server, me, p));
    }

    /** A new chat of the caller, its admin, and the friends in uids (comma-separated), named title: its chat_id. */
    private static Object createChat(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Chat chat = new Chat();
        for (int chatId : server.chats.keySet())
            chat.chatId = Math.max(chat.chatId, chatId);
        chat.chatId++;
        chat.title = p.containsKey("title") ? p.get("title") : "";
        chat.adminId = me.uid;
        chat.members.add(me.uid);
        try {
            for (String id : p.get("uids").split(","))
                if (!chat.members.contains(Integer.parseInt(id.trim())))
                    chat.members.add(friend(me, Integer.parseInt(id.trim())));
        } catch (RuntimeException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: uids");
        }
        server.chats.put(chat.chatId, chat);
        return chat.chatId;
    }

    /** Renames the chat chat_id to title. */
    private static Object editChat(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Chat chat = chatOf(server, me, p);
        if (!p.containsKey("title") || p.get("title").isEmpty())
            throw new ApiError(100, "One of the parameters specified was missing or invalid: title");
        chat.title = p.get("title");
        return 1;
    }

    /** Adds the caller's friend uid to the chat chat_id. */
    private static Object addChatUser(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Chat chat = chatOf(server, me, p);
        int uid = friend(me, ApiServer.intParam(p, "uid", 0));
        if (!chat.members.contains(uid))
            chat.members.add(uid);
        return 1;
    }

    /** Removes the member uid from the chat chat_id: the admin removes anyone, a member himself. */
    private static Object removeChatUser(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Chat chat = chatOf(server, me, p);
        int uid = ApiServer.intParam(p, "uid", 0);
        if (!chat.members.contains(uid) || (uid != me.uid && chat.adminId != me.uid))
            throw new ApiError(15, "Access denied: you can't remove this user from the chat");
        chat.members.remove(Integer.valueOf(uid));
        return 1;
    }

    /** The chat chat_id if the caller is one of its members. */
    private static Chat chatOf(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Chat chat = server.chats.get(ApiServer.intParam(p, "chat_id", 0));
        if (chat == null || !chat.members.contains(me.uid))
            throw new ApiError(15, "Access denied: you are not a member of this chat");
        return chat;
    }

    private static int friend(Account me, int uid) throws ApiError {
        if (!me.friends.contains(uid))
            throw new ApiError(15, "Access denied: you can invite only your friends");
        return uid;
    }
}
