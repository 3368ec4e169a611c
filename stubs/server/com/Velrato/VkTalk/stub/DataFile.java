/*
 * Loads the JSON data file into an ApiServer's accounts, friendships, friend requests, chats and
 * messages, after replacing "$SERVER" with the server's url. Each account gets a generated phone,
 * password and photo, which only entries under "accounts" replace. Each "people" entry also gets
 * one message with dialog_with, alternating incoming and outgoing, placed a further day back for
 * each entry. Other message times are minutes before now. Afterwards all messages are sorted by
 * date and numbered from mid 1, so mids follow time order. A JSON error becomes an IOException
 * naming the file.
 */
package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.Chat;
import com.Velrato.VkTalk.stub.Model.FriendRequest;
import com.Velrato.VkTalk.stub.Model.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Comparator;

/**
 * Stand-in for the social network's stored data at start: reads the data file (stubs/server/data.json,
 * its notation explained in its "_" keys) into an ApiServer's state, "$SERVER" standing for its url.
 */
class DataFile {

    static void load(ApiServer server, File file) throws IOException {
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("$SERVER", server.url());
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject data = new JSONObject(text);

            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject a = accounts.getJSONObject(i);
                Account account = account(server, a.getInt("uid"), a.getString("first_name"), a.getString("last_name"));
                account.phone = ApiServer.phone(a.getString("phone"));
                account.password = a.getString("password");
                account.online = a.optInt("online") == 1;
                account.photo = a.optString("photo", account.photo);
                account.homePhone = a.optString("home_phone");
                account.mobilePhone = a.optString("mobile_phone");
            }

            JSONObject people = data.getJSONObject("people");
            JSONArray names = people.getJSONArray("names");
            JSONArray texts = people.getJSONArray("texts");
            int with = people.getInt("dialog_with");
            for (int n = 0; n < names.length(); n++) {
                String[] name = names.getString(n).split(" ");
                Account account = account(server, people.getInt("first_uid") + n, name[0], name[1]);
                account.online = n % 3 == 0;
                boolean incoming = n % 2 == 0;
                message(server, incoming ? account.uid : with, incoming ? with : account.uid, 0, now - (2 + n) * 86400L,
                        texts.getString(n % texts.length()), !(incoming && n % 4 == 0));
            }

            JSONArray friends = data.getJSONArray("friends");
            for (int i = 0; i < friends.length(); i++) {
                int a = friends.getJSONArray(i).getInt(0);
                int b = friends.getJSONArray(i).getInt(1);
                server.accounts.get(a).friends.add(b);
                server.accounts.get(b).friends.add(a);
            }

            JSONArray requests = data.getJSONArray("friend_requests");
            for (int i = 0; i < requests.length(); i++) {
                FriendRequest request = new FriendRequest();
                request.from = requests.getJSONObject(i).getInt("from");
                request.to = requests.getJSONObject(i).getInt("to");
                request.message = requests.getJSONObject(i).optString("message");
                server.friendRequests.add(request);
            }

            JSONArray chats = data.getJSONArray("chats");
            for (int i = 0; i < chats.length(); i++) {
                Chat chat = new Chat();
                chat.chatId = chats.getJSONObject(i).getInt("chat_id");
                chat.title = chats.getJSONObject(i).getString("title");
                chat.adminId = chats.getJSONObject(i).getInt("admin_id");
                JSONArray members = chats.getJSONObject(i).getJSONArray("members");
                for (int j = 0; j < members.length(); j++)
                    chat.members.add(members.getInt(j));
                server.chats.put(chat.chatId, chat);
            }

            JSONObject conversation = data.getJSONObject("conversation");
            JSONArray between = conversation.getJSONArray("between");
            texts = conversation.getJSONArray("texts");
            for (int n = 0; n < conversation.getInt("count"); n++)
                message(server, between.getInt(1 - n % 2), between.getInt(n % 2), 0,
                        now - (conversation.getInt("first_ago") - n * conversation.getInt("step")) * 60L, texts.getString(n % texts.length()), true);

            JSONArray messages = data.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject m = messages.getJSONObject(i);
                Message message = message(server, m.getInt("from"), m.optInt("to"), m.optInt("chat"), now - m.getInt("ago") * 60L,
                        m.getString("body"), m.optInt("read", 1) == 1);
                message.attachments = m.optJSONArray("attachments");
                message.geo = m.optJSONObject("geo");
                JSONArray fwd = m.optJSONArray("fwd_messages");
                if (fwd != null) {
                    message.fwd = new JSONArray();
                    for (int j = 0; j < fwd.length(); j++)
                        message.fwd.put(ApiServer.obj("uid", fwd.getJSONObject(j).getInt("from"),
                                "date", now - fwd.getJSONObject(j).getInt("ago") * 60L, "body", ApiServer.html(fwd.getJSONObject(j).getString("body"))));
                }
            }
        } catch (JSONException e) {
            throw new IOException("bad data file " + file + ": " + e.getMessage(), e);
        }

        Collections.sort(server.messages, new Comparator<Message>() {
            @Override
            public int compare(Message a, Message b) {
                return Long.compare(a.date, b.date);
            }
        });
        for (int i = 0; i < server.messages.size(); i++)
            server.messages.get(i).mid = i + 1;
    }

    private static Account account(ApiServer server, int uid, String firstName, String lastName) {
        Account account = new Account();
        account.uid = uid;
        account.firstName = firstName;
        account.lastName = lastName;
        account.phone = String.format("7999%07d", uid);
        account.password = "password" + uid;
        account.photo = server.url() + "/photo/" + uid + ".png";
        server.accounts.put(uid, account);
        return account;
    }

    private static Message message(ApiServer server, int from, int to, int chatId, long date, String body, boolean read) {
        Message message = new Message();
        message.from = from;
        message.to = to;
        message.chatId = chatId;
        message.date = date;
        message.body = body;
        message.read = read;
        server.messages.add(message);
        return message;
    }
}
