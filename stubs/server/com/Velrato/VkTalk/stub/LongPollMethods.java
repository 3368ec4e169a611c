package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.Message;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for the social network's long-poll server and the API methods around live updates, part of
 * ApiServer: messages.getLongPollServer, the long-poll endpoint /im (act=a_check&key&ts&wait), the push
 * token of account.registerDevice / account.unregisterDevice (Account.deviceToken) and video.get.
 * Events arise from the stand-in's state: each look compares the messages (new, read flag, no longer
 * seen by an account) and the accounts' online flags with what the previous look saw and records, per
 * account, the events in the long-poll array layout (4 new message, 2/3 unread flag set/reset, 0 deleted,
 * 8/9 friend online/offline with the negative uid); ApiServer.typing raises 61. A check with no event
 * for it waits on the server object, looking again every SLICE ms, for at most WAIT_CAP ms.
 */
class LongPollMethods {

    private static final long WAIT_CAP = 2000;
    private static final long SLICE = 100;
    /** Peer ids of chats in events are chat_id plus this. */
    private static final int CHAT_PEER = 2000000000;

    private static class Event {
        int ts;
        int uid;
        JSONArray update;
    }

    private final ApiServer server;
    /** Number of the newest event; an a_check with ts gets the events numbered above it. */
    private int ts;
    private final List<Event> events = new ArrayList<>();
    /** Long-poll keys given out, with their account. */
    private final Map<String, Integer> keys = new HashMap<>();
    /** What the previous look saw: the accounts seeing each message (null before the first look), read flags, online flags. */
    private Map<Integer, Set<Integer>> seenViewers;
    private final Map<Integer, Boolean> seenRead = new HashMap<>();
    private final Map<Integer, Boolean> seenOnline = new HashMap<>();

    private LongPollMethods(ApiServer server) {
        this.server = server;
    }

    static void register(final ApiServer server) {
        final LongPollMethods longPoll = new LongPollMethods(server);
        server.longPoll = longPoll;
        server.method("messages.getLongPollServer", (me, p) -> longPoll.getServer(me));
        server.method("account.registerDevice", (me, p) -> {
            me.deviceToken = p.get("token");
            return 1;
        });
        server.method("account.unregisterDevice", (me, p) -> {
            if (me.deviceToken != null && me.deviceToken.equals(p.get("token")))
                me.deviceToken = null;
            return 1;
        });
        server.method("video.get", (me, p) -> videoGet(server, me, p));
        server.path("/im", longPoll::check);
    }

    /** A new key for the account, the server as host:port/path without scheme, and the current ts. */
    private Object getServer(Account me) {
        look();
        String key = Long.toHexString(server.random.nextLong());
        keys.put(key, me.uid);
        return ApiServer.obj("key", key, "server", server.url().substring("http://".length()) + "/im", "ts", ts);
    }

    /** GET /im?act=a_check&key&ts&wait: {"ts":..,"updates":[..]}, or {"failed":2} for an unknown key. */
    private void check(HttpExchange exchange) throws IOException {
        Map<String, String> p = ApiServer.query(exchange.getRequestURI().getRawQuery());
        JSONObject answer;
        synchronized (server) {
            Integer uid = keys.get(p.get("key"));
            if (uid == null) {
                answer = ApiServer.obj("failed", 2);
            } else {
                // Keys here never expire and events are never dropped, so any old ts still gets
                // every later event and a check never gets failed 1 or 2 for a key once given. The
                // real server answers failed 1 when the ts is older than its history and failed 2
                // when the key has expired.
                int since = ApiServer.intParam(p, "ts", ts);
                // The wait is capped at 2 s here, where the real long-poll server holds a check
                // for up to the requested wait.
                long end = System.currentTimeMillis() + Math.min(WAIT_CAP, 1000L * ApiServer.intParam(p, "wait", 0));
                JSONArray updates = updates(uid, since);
                try {
                    while (updates.length() == 0 && System.currentTimeMillis() < end) {
                        server.wait(SLICE);
                        updates = updates(uid, since);
                    }
                } catch (InterruptedException e) {
                    // the server stops
                }
                answer = ApiServer.obj("ts", ts, "updates", updates);
            }
        }
        ApiServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    private JSONArray updates(int uid, int since) {
        look();
        JSONArray updates = new JSONArray();
        for (Event event : events)
            if (event.uid == uid && event.ts > since)
                updates.put(event.update);
        return updates;
    }

    /** Records an event for the account and wakes the waiting checks. Call holding the server's lock. */
    void event(int uid, JSONArray update) {
        Event event = new Event();
        event.ts = ++ts;
        event.uid = uid;
        event.update = update;
        events.add(event);
        server.notifyAll();
    }

    /** Records the events of every change since the previous look; the first look only takes note. */
    private void look() {
        boolean first = seenViewers == null;
        if (first)
            seenViewers = new HashMap<>();
        Set<Integer> gone = new HashSet<>(seenViewers.keySet());
        for (Message message : server.messages) {
            gone.remove(message.mid);
            Set<Integer> viewers = new TreeSet<>();
            for (int uid : message.chatId != 0 ? server.chats.get(message.chatId).members : Arrays.asList(message.from, message.to))
                if (server.visible(message, uid))
                    viewers.add(uid);
            Set<Integer> seen = seenViewers.get(message.mid);
            if (seen == null && !first) {
                for (int uid : viewers)
                    event(uid, newMessage(message, uid));
            } else if (seen != null) {
                for (int uid : seen)
                    if (!viewers.contains(uid))
                        event(uid, new JSONArray().put(0).put(message.mid));
                if (seenRead.get(message.mid) != message.read)
                    for (int uid : viewers)
                        event(uid, new JSONArray().put(message.read ? 3 : 2).put(message.mid).put(1));
            }
            seenViewers.put(message.mid, viewers);
            seenRead.put(message.mid, message.read);
        }
        for (int mid : gone) {
            for (int uid : seenViewers.remove(mid))
                event(uid, new JSONArray().put(0).put(mid));
            seenRead.remove(mid);
        }
        for (Account account : server.accounts.values()) {
            Boolean was = seenOnline.put(account.uid, account.online);
            if (was != null && was != account.online)
                for (int friend : account.friends)
                    event(friend, new JSONArray().put(account.online ? 8 : 9).put(-account.uid).put(0));
        }
    }

    /**
     * [4, mid, flags, peer, date, subject, text, extras] as the account sees the message: flags 1 unread,
     * 2 outgoing; peer the other side or 2000000000 + chat_id; extras attachN_type / attachN
     * ("owner_pid", as messages.send attaches photos only), geo (the coordinates) and fwd ("uid_mid,...", nested forwards as "uid_mid:(...)").
     */
    private JSONArray newMessage(Message message, int viewer) {
        JSONObject extras = new JSONObject();
        for (int i = 0; message.attachments != null && i < message.attachments.length(); i++) {
            String type = message.attachments.optJSONObject(i).optString("type");
            JSONObject item = message.attachments.optJSONObject(i).optJSONObject(type);
            ApiServer.put(extras, "attach" + (i + 1) + "_type", type);
            ApiServer.put(extras, "attach" + (i + 1), item.optInt("owner_id") + "_" + item.optInt("pid"));
        }
        if (message.geo != null)
            ApiServer.put(extras, "geo", message.geo.optString("coordinates"));
        if (message.fwd != null)
            ApiServer.put(extras, "fwd", fwd(message.fwd));
        int flags = (message.read ? 0 : 1) | (message.from == viewer ? 2 : 0);
        int peer = message.chatId != 0 ? CHAT_PEER + message.chatId : message.from == viewer ? message.to : message.from;
        String subject = message.chatId != 0 ? server.chats.get(message.chatId).title : " ... ";
        return new JSONArray().put(4).put(message.mid).put(flags).put(peer).put(message.date).put(subject)
                .put(ApiServer.html(message.body)).put(extras);
    }

    /** "uid_mid,..." of forwarded messages; one that forwards others is followed by ":(" their list ")". */
    private static String fwd(JSONArray messages) {
        StringBuilder fwd = new StringBuilder();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject item = messages.optJSONObject(i);
            fwd.append(i > 0 ? "," : "").append(item.optInt("uid")).append('_').append(item.optInt("mid"));
            if (item.optJSONArray("fwd_messages") != null)
                fwd.append(":(").append(fwd(item.optJSONArray("fwd_messages"))).append(')');
        }
        return fwd.toString();
    }

    /** [count, video...] for videos=owner_vid,...: videos of attachments the caller sees, each with files {"mp4_360": url}. */
    private static Object videoGet(ApiServer server, Account me, Map<String, String> p) {
        List<JSONObject> videos = new ArrayList<>();
        for (String wanted : (p.containsKey("videos") ? p.get("videos") : "").split(",")) {
            JSONObject found = null;
            for (Message message : server.messages) {
                for (int i = 0; found == null && message.attachments != null && server.visible(message, me.uid) && i < message.attachments.length(); i++) {
                    JSONObject video = message.attachments.optJSONObject(i).optJSONObject("video");
                    if (video != null && wanted.trim().equals(video.optInt("owner_id") + "_" + video.optInt("vid"))) {
                        found = new JSONObject();
                        for (Iterator<String> keys = video.keys(); keys.hasNext(); ) {
                            String key = keys.next();
                            ApiServer.put(found, key, video.opt(key));
                        }
                    }
                }
            }
            if (found != null) {
                ApiServer.put(found, "files", ApiServer.obj("mp4_360", server.url() + "/video/" + wanted.trim() + ".3gp"));
                videos.add(found);
            }
        }
        JSONArray answer = new JSONArray().put(videos.size());
        for (JSONObject video : videos)
            answer.put(video);
        return answer;
    }
}
