package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.FriendRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the social network's user and friend API methods (users.*, friends.*), part of
 * ApiServer, answering from its accounts, friendships and friend requests.
 */
class UserMethods {

    static void register(final ApiServer server) {
        server.method("users.get", (me, p) -> usersGet(server, me, p));
        server.method("friends.getRequests", (me, p) -> getRequests(server, me, p));
        server.method("friends.get", (me, p) -> friendsGet(server, me, p));
        server.method("friends.getByPhones", (me, p) -> getByPhones(server, me, p));
        server.method("friends.getSuggestions", (me, p) -> getSuggestions(server, me, p));
        server.method("friends.areFriends", (me, p) -> areFriends(server, me, p));
        server.method("friends.add", (me, p) -> add(server, me, p));
        server.method("friends.delete", (me, p) -> delete(server, me, p));
        server.method("users.search", (me, p) -> search(server, me, p));
    }

    /** uids: comma-separated ids (none given: the caller; given but empty: nobody); unknown ids are left out. */
    private static Object usersGet(ApiServer server, Account me, Map<String, String> p) {
        JSONArray users = new JSONArray();
        String uids = p.containsKey("uids") ? p.get("uids") : me == null ? "" : String.valueOf(me.uid);
        Set<Integer> wanted = new LinkedHashSet<>();
        for (String uid : uids.split(",")) {
            try {
                wanted.add(Integer.parseInt(uid.trim()));
            } catch (NumberFormatException e) {
                // not an id
            }
        }
        for (int uid : wanted)
            if (server.accounts.containsKey(uid))
                users.put(server.user(server.accounts.get(uid), p.get("fields")));
        return users;
    }

    /** Requests to the caller: plain uids, or {uid, message} with need_messages=1. */
    private static Object getRequests(ApiServer server, Account me, Map<String, String> p) {
        List<FriendRequest> requests = new ArrayList<>();
        for (FriendRequest request : server.friendRequests)
            if (request.to == me.uid)
                requests.add(request);
        int offset = ApiServer.intParam(p, "offset", 0);
        int count = ApiServer.intParam(p, "count", 100);
        JSONArray answer = new JSONArray();
        for (int i = offset; i < requests.size() && i < offset + count; i++) {
            int uid = requests.get(i).from;
            if ("1".equals(p.get("need_messages")))
                answer.put(ApiServer.obj("uid", uid, "message", requests.get(i).message));
            else
                answer.put(uid);
        }
        return answer;
    }

    /** filter=mutual: the accounts, not the caller nor its friends, that share a friend with it. */
    private static Object getSuggestions(ApiServer server, Account me, Map<String, String> p) {
        // This stub never reads the filter parameter: it always suggests accounts that share a
        // friend with the caller, as filter=mutual does, whereas the real method also accepts
        // other filters such as contacts.
        JSONArray answer = new JSONArray();
        for (Account account : server.accounts.values())
            if (account.uid != me.uid && !me.friends.contains(account.uid) && hasMutualFriend(me, account))
                answer.put(server.user(account, p.get("fields")));
        return answer;
    }

    private static boolean hasMutualFriend(Account a, Account b) {
        for (int friend : a.friends)
            if (b.friends.contains(friend))
                return true;
        return false;
    }

    /** [{uid, friend_status}] per uid: 0 none, 1 the caller asked them, 2 they asked the caller, 3 friends. */
    private static Object areFriends(ApiServer server, Account me, Map<String, String> p) {
        JSONArray answer = new JSONArray();
        for (String id : (p.containsKey("uids") ? p.get("uids") : "").split(",")) {
            int uid;
            try {
                uid = Integer.parseInt(id.trim());
            } catch (NumberFormatException e) {
                continue;
            }
            int status = me.friends.contains(uid) ? 3 : request(server, uid, me.uid) != null ? 2 : request(server, me.uid, uid) != null ? 1 : 0;
            answer.put(ApiServer.obj("uid", uid, "friend_status", status));
        }
        return answer;
    }

    /** Accepts the request of uid (2), or asks uid (1; 4 when asked or friends before). */
    private static Object add(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        Account other = server.accounts.get(ApiServer.intParam(p, "uid", 0));
        if (other == null)
            throw new ApiError(177, "Cannot add this user to friends as user not found");
        if (other.uid == me.uid)
            throw new ApiError(174, "Cannot add user himself as friend");
        FriendRequest incoming = request(server, other.uid, me.uid);
        if (incoming != null) {
            server.friendRequests.remove(incoming);
            me.friends.add(other.uid);
            other.friends.add(me.uid);
            return 2;
        }
        if (me.friends.contains(other.uid) || request(server, me.uid, other.uid) != null)
            return 4;
        FriendRequest request = new FriendRequest();
        request.from = me.uid;
        request.to = other.uid;
        server.friendRequests.add(request);
        return 1;
    }

    /** Ends the friendship with uid (1), or drops the request from or to uid (2). */
    private static Object delete(ApiServer server, Account me, Map<String, String> p) throws ApiError {
        int uid = ApiServer.intParam(p, "uid", 0);
        if (me.friends.remove(uid)) {
            server.accounts.get(uid).friends.remove(me.uid);
            return 1;
        }
        FriendRequest request = request(server, uid, me.uid);
        if (request == null)
            request = request(server, me.uid, uid);
        if (request == null)
            throw new ApiError(100, "One of the parameters specified was missing or invalid: uid");
        server.friendRequests.remove(request);
        return 2;
    }

    private static FriendRequest request(ApiServer server, int from, int to) {
        for (FriendRequest request : server.friendRequests)
            if (request.from == from && request.to == to)
                return request;
        return null;
    }

    /** q: text found in "first last" (any case); [count, user...], at most count (20) from offset. */
    private static Object search(ApiServer server, Account me, Map<String, String> p) {
        String q = p.containsKey("q") ? p.get("q").trim().toLowerCase() : "";
        List<Account> found = new ArrayList<>();
        for (Account account : server.accounts.values())
            if (!q.isEmpty() && (account.firstName + " " + account.lastName).toLowerCase().contains(q))
                found.add(account);
        int offset = ApiServer.intParam(p, "offset", 0);
        int count = ApiServer.intParam(p, "count", 20);
        JSONArray answer = new JSONArray();
        answer.put(found.size());
        for (int i = offset; i < found.size() && i < offset + count; i++)
            answer.put(server.user(found.get(i), p.get("fields")));
        return answer;
    }

    /**
     * The caller's friends as user objects with fields: order=hints those with the most personal
     * messages exchanged with the caller first, order=name by first and last name, otherwise by uid.
     */
    private static Object friendsGet(final ApiServer server, final Account me, Map<String, String> p) {
        List<Account> friends = new ArrayList<>();
        for (int uid : me.friends)
            friends.add(server.accounts.get(uid));
        if ("hints".equals(p.get("order")))
            Collections.sort(friends, new Comparator<Account>() {
                public int compare(Account a, Account b) {
                    return exchanged(server, me, b) - exchanged(server, me, a);
                }
            });
        else if ("name".equals(p.get("order")))
            Collections.sort(friends, new Comparator<Account>() {
                public int compare(Account a, Account b) {
                    return (a.firstName + " " + a.lastName).compareTo(b.firstName + " " + b.lastName);
                }
            });
        JSONArray answer = new JSONArray();
        for (Account friend : friends)
            answer.put(server.user(friend, p.get("fields")));
        return answer;
    }

    /** Personal messages between the account and the friend that the account sees. */
    private static int exchanged(ApiServer server, Account me, Account friend) {
        int count = 0;
        for (Model.Message message : server.messages)
            if (message.chatId == 0 && server.visible(message, me.uid) && (message.from == friend.uid || message.to == friend.uid))
                count++;
        return count;
    }

    /**
     * The accounts whose phone or mobile phone has the digits of a number in phones (comma-separated),
     * in the order of the numbers, each with "phone" = the number exactly as sent.
     */
    private static Object getByPhones(ApiServer server, Account me, Map<String, String> p) {
        JSONArray found = new JSONArray();
        for (String phone : (p.containsKey("phones") ? p.get("phones") : "").split(",")) {
            String digits = digits(phone);
            if (digits.isEmpty())
                continue;
            for (Account account : server.accounts.values())
                if (digits.equals(digits(account.phone)) || digits.equals(digits(account.mobilePhone))) {
                    JSONObject user = server.user(account, p.get("fields"));
                    ApiServer.put(user, "phone", phone);
                    found.put(user);
                    break;
                }
        }
        return found;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
