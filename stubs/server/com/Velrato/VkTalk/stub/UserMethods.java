package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.FriendRequest;

import org.json.JSONArray;

import java.util.ArrayList;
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

    /** Requests to the caller (out=1: from the caller): plain uids, or {uid, message} with need_messages=1. */
    private static Object getRequests(ApiServer server, Account me, Map<String, String> p) {
        boolean out = "1".equals(p.get("out"));
        List<FriendRequest> requests = new ArrayList<>();
        for (FriendRequest request : server.friendRequests)
            if ((out ? request.from : request.to) == me.uid)
                requests.add(request);
        int offset = ApiServer.intParam(p, "offset", 0);
        int count = ApiServer.intParam(p, "count", 100);
        JSONArray answer = new JSONArray();
        for (int i = offset; i < requests.size() && i < offset + count; i++) {
            int uid = out ? requests.get(i).to : requests.get(i).from;
            if ("1".equals(p.get("need_messages")))
                answer.put(ApiServer.obj("uid", uid, "message", requests.get(i).message));
            else
                answer.put(uid);
        }
        return answer;
    }
}
