package com.Velrato.VkTalk.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the social network's stored data: the records the API stand-in (ApiServer) keeps in
 * memory. Plain public fields, so tests read and change them directly (under the server's lock when
 * the app may be calling at the same time).
 */
public class Model {

    /** A user account; phone is kept without a leading "+". */
    public static class Account {
        public int uid;
        public String phone;
        public String password;
        public String firstName;
        public String lastName;
        public String photo;
        public boolean online;
        public String homePhone = "";
        public String mobilePhone = "";
        /** Friends' uids; a friendship is kept on both accounts. */
        public final Set<Integer> friends = new TreeSet<>();
        /** Token and signing secret of the newest log-in (null before one). */
        public String token;
        public String secret;
        /** Push token of the newest account.registerDevice, null after account.unregisterDevice or before any. */
        public String deviceToken;
    }

    /** A group chat. */
    public static class Chat {
        public int chatId;
        public String title;
        public int adminId;
        public final List<Integer> members = new ArrayList<>();
    }

    /** A message, shared by its author and its recipient (to) or the members of its chat (chatId != 0). */
    public static class Message {
        public int mid;
        public int from;
        /** Recipient of a personal message; 0 in a chat. */
        public int to;
        public int chatId;
        /** Unix seconds. */
        public long date;
        /** Plain text; the API answers it HTML-escaped with "<br>" for line breaks. */
        public String body = "";
        public boolean read;
        /** In the API's own shape ([{"type":T,T:{...}}]), null when none; likewise geo and fwd_messages. */
        public JSONArray attachments;
        public JSONObject geo;
        public JSONArray fwd;
        /** Accounts that deleted this message (it stays for the others). */
        public final Set<Integer> deletedFor = new TreeSet<>();
    }

    /** A friend request from one account to another. */
    public static class FriendRequest {
        public int from;
        public int to;
        public String message = "";
    }

    /** A registration waiting for its confirmation code (auth.signup, then auth.confirm). */
    public static class Signup {
        public String phone;
        public String firstName;
        public String lastName;
        public String sid;
        /** The code a real service would send by SMS (or read out in a call when voice). */
        public String code;
        public boolean voice;
        /** The sid the latest auth.signup carried ("" on the first request). */
        public String sentSid = "";
    }

    /** An API error answer: {"error":{"error_code":code,"error_msg":message}}. */
    public static class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
