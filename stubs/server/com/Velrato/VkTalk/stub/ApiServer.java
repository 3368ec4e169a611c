package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.Velrato.VkTalk.stub.Model.Chat;
import com.Velrato.VkTalk.stub.Model.FriendRequest;
import com.Velrato.VkTalk.stub.Model.Message;
import com.Velrato.VkTalk.stub.Model.Signup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for the social network's servers that the app talks to: the HTTP API (api.vk.com/method/NAME),
 * the OAuth token endpoint (oauth.vk.com/token), the long-poll server and the hosts that the API's answers
 * name (photo uploads and photos). One HTTP server on 127.0.0.1 at a free port; the app is pointed at it
 * by the system property Constants.serverProperty = url(). Its state lives in memory (the public fields,
 * records from Model), loaded by start() from stubs/server/data.json (see DataFile); every answer is
 * computed from that state.
 *
 * Routing, all set up in the constructor:
 * - Paths, by longest matching prefix: path(prefix, handler). "/token" (OAuth) and "/method/" (API) are here;
 *   files are in Media ("/photo/"), uploads in PhotoMethods ("/upload"). "/im" (long poll) in LongPollMethods.
 * - API methods, by name: method(name, handler), a handler being (account, params) -> the value of
 *   "response", or a thrown ApiError. Each area file has a register(ApiServer) listing its methods:
 *   AuthMethods (auth.*, account.*), UserMethods (users.*, friends.*), MessageMethods (messages.*),
 *   ChatMethods (messages.createChat, editChat, addChatUser, removeChatUser), ConversationMethods
 *   (messages.getHistory, markAsRead, send, delete, restore, getById; message photos), LongPollMethods
 *   (messages.getLongPollServer, account.registerDevice/unregisterDevice, video.get), PhotoMethods (photos.*).
 *   "execute" (Script) runs the same handlers as the calling account. A new method is one method(...) line
 *   in its area's register; a new area is one more register(this) line below.
 * - Every API call and state change runs holding this object's lock (synchronized (server)); a handler that
 *   waits (long poll) must wait() on it rather than sleep while holding it.
 *
 * Tests and runs: start(), url(), stop(), tokenOf(uid) / secretOf(uid) (a saved log-in), call(uid, method,
 * params) (act as another account), smsCode(phone), setReachable(false) (every connection is dropped),
 * setOnline(uid, online) and typing(uid, peer) (live events, see LongPollMethods).
 */
public class ApiServer {

    /** An API method: returns what goes under "response". me is null only for auth.* called without a token. */
    public interface Method {
        Object call(Account me, Map<String, String> params) throws ApiError;
    }

    public static final String DATA_FILE = "stubs/server/data.json";

    /** Accounts by uid. Friendships are Account.friends. */
    public final Map<Integer, Account> accounts = new TreeMap<>();
    /** Group chats by chat_id. */
    public final Map<Integer, Chat> chats = new TreeMap<>();
    /** All messages, oldest first (mid order). */
    public final List<Message> messages = new ArrayList<>();
    public final List<FriendRequest> friendRequests = new ArrayList<>();
    /** Saved message photos by "OWNER_PID", as the API writes them (ConversationMethods). */
    public final Map<String, JSONObject> photos = new HashMap<>();
    /** Registrations waiting for auth.confirm, by phone (without "+"). */
    public final Map<String, Signup> signups = new HashMap<>();

    final Random random = new Random();
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, HttpHandler> paths = new HashMap<>();
    /** Every token a log-in issued (all stay valid), with its account and signing secret. */
    private final Map<String, String[]> sessions = new HashMap<>();
    private volatile boolean reachable = true;
    /** The long-poll server (LongPollMethods), set by its register. */
    LongPollMethods longPoll;
    private HttpServer http;
    private ExecutorService executor;

    private ApiServer() {
        path("/token", this::tokenRequest);
        path("/method/", this::methodRequest);
        method("execute", (me, p) -> new Script(this, me).run(p.get("code")));
        AuthMethods.register(this);
        UserMethods.register(this);
        MessageMethods.register(this);
        ChatMethods.register(this);
        Media.register(this);
        LongPollMethods.register(this);
        PhotoMethods.register(this);
        ConversationMethods.register(this);
    }

    /** Starts a server on a free port of 127.0.0.1 with the state of the data file, read afresh. */
    public static ApiServer start() throws IOException {
        ApiServer server = new ApiServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        DataFile.load(server, new File(DATA_FILE));
        server.executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "api-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.http.setExecutor(server.executor);
        server.http.createContext("/", server::handle);
        server.http.start();
        return server;
    }

    /** "http://127.0.0.1:PORT": the API is at /method/NAME, OAuth at /token. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** While false, every request has its connection closed without a reply. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Sets whether the account is online; its friends' long polls get event 8 (online) or 9 (offline). */
    public synchronized void setOnline(int uid, boolean online) {
        accounts.get(uid).online = online;
        notifyAll();
    }

    /** The account types in its dialog with peer (a uid): peer's long poll gets event 61. */
    public synchronized void typing(int uid, int peer) {
        longPoll.event(peer, new JSONArray().put(61).put(uid).put(1));
    }

    /** The token of the account's newest log-in, logging it in first if it never was. */
    public synchronized String tokenOf(int uid) {
        Account account = accounts.get(uid);
        if (account.token == null)
            logIn(account);
        return account.token;
    }

    /** The signing secret that goes with tokenOf(uid). */
    public synchronized String secretOf(int uid) {
        tokenOf(uid);
        return accounts.get(uid).secret;
    }

    /** The confirmation code that a real service would have sent by SMS to this phone, null if none. */
    public synchronized String smsCode(String phone) {
        Signup signup = signups.get(phone(phone));
        return signup == null ? null : signup.code;
    }

    /** Calls an API method as this account, through the same handlers as the app's requests. */
    public synchronized JSONObject call(int uid, String method, Map<String, String> params) {
        return answer(accounts.get(uid), method, params == null ? new HashMap<String, String>() : params);
    }

    // ---- routing

    public void path(String prefix, HttpHandler handler) {
        paths.put(prefix, handler);
    }

    public void method(String name, Method handler) {
        methods.put(name, handler);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!reachable)
                return;
            String path = exchange.getRequestURI().getPath();
            String best = null;
            for (String prefix : paths.keySet())
                if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
                    best = prefix;
            if (best == null)
                send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            else
                paths.get(best).handle(exchange);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    /** Runs an API method as the account (null: none); the answer object {"response":..} or {"error":..}. */
    synchronized JSONObject answer(Account me, String name, Map<String, String> params) {
        try {
            Object response = run(me, name, params);
            return obj("response", response == null ? JSONObject.NULL : response);
        } catch (ApiError e) {
            return obj("error", obj("error_code", e.code, "error_msg", e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            return obj("error", obj("error_code", 10, "error_msg", "Internal server error: " + e));
        }
    }

    /** Runs an API method as the account, for answer() and for scripts. */
    synchronized Object run(Account me, String name, Map<String, String> params) throws ApiError {
        Method method = methods.get(name);
        if (method == null)
            throw new ApiError(3, "Unknown method passed");
        if (me == null && !name.startsWith("auth."))
            throw new ApiError(5, "User authorization failed: no access_token passed.");
        return method.call(me, params);
    }

    private void methodRequest(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/method/".length());
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null)
            raw = "";
        Map<String, String> params = query(raw);
        JSONObject answer;
        synchronized (this) {
            String token = params.get("access_token");
            String[] session = token == null ? null : sessions.get(token);
            Account me = session == null ? null : accounts.get(Integer.parseInt(session[0]));
            int sig = raw.lastIndexOf("&sig=");
            if (name.startsWith("auth."))
                answer = answer(me, name, params);
            else if (me == null)
                answer = obj("error", obj("error_code", 5, "error_msg", "User authorization failed: invalid access_token."));
            else if (sig < 0 || !md5("/method/" + name + "?" + raw.substring(0, sig) + session[1]).equals(params.get("sig")))
                answer = obj("error", obj("error_code", 4, "error_msg", "Incorrect signature"));
            else
                answer = answer(me, name, params);
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    /** OAuth password grant: a known phone and password get a new token and secret, anything else 401. */
    private void tokenRequest(HttpExchange exchange) throws IOException {
        Map<String, String> params = query(exchange.getRequestURI().getRawQuery());
        JSONObject answer;
        int status;
        synchronized (this) {
            Account account = "password".equals(params.get("grant_type")) ? accountByPhone(params.get("username")) : null;
            if (account != null && account.password != null && account.password.equals(params.get("password"))) {
                logIn(account);
                status = 200;
                answer = obj("access_token", account.token, "expires_in", 0, "user_id", account.uid, "secret", account.secret);
            } else {
                status = 401;
                answer = obj("error", "invalid_client", "error_description", "Username or password is incorrect");
            }
        }
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    private void logIn(Account account) {
        account.token = hex(32);
        account.secret = hex(16);
        sessions.put(account.token, new String[]{String.valueOf(account.uid), account.secret});
    }

    // ---- helpers shared by the handlers

    public Account accountByPhone(String phone) {
        String wanted = phone(phone);
        for (Account account : accounts.values())
            if (account.phone != null && account.phone.equals(wanted))
                return account;
        return null;
    }

    /** A phone number as kept: without a leading "+". */
    static String phone(String phone) {
        if (phone == null)
            return "";
        return phone.startsWith("+") ? phone.substring(1) : phone;
    }

    int newMid() {
        int mid = 0;
        for (Message message : messages)
            mid = Math.max(mid, message.mid);
        return mid + 1;
    }

    /** Whether the account sees the message: its author, recipient or chat member, and not deleted by it. */
    boolean visible(Message message, int uid) {
        if (message.deletedFor.contains(uid))
            return false;
        if (message.chatId != 0)
            return chats.get(message.chatId).members.contains(uid);
        return message.from == uid || message.to == uid;
    }

    /** A user object with uid, names and the asked fields (comma-separated, spaces allowed). */
    JSONObject user(Account account, String fields) {
        JSONObject user = obj("uid", account.uid, "first_name", account.firstName, "last_name", account.lastName);
        for (String field : (fields == null ? "" : fields).split(",")) {
            field = field.trim();
            if (field.startsWith("photo"))
                put(user, field, account.photo);
            else if (field.equals("online"))
                put(user, field, account.online ? 1 : 0);
            else if (field.equals("contacts")) {
                put(user, "home_phone", account.homePhone);
                put(user, "mobile_phone", account.mobilePhone);
            }
        }
        return user;
    }

    /**
     * A message as the account sees it: uid is the author in a chat and the other side in a personal
     * dialog; out is 1 for the account's own messages.
     */
    JSONObject message(Message message, int viewer) {
        Chat chat = message.chatId == 0 ? null : chats.get(message.chatId);
        int uid = chat != null || message.from != viewer ? message.from : message.to;
        JSONObject json = obj("mid", message.mid, "uid", uid, "date", message.date, "read_state", message.read ? 1 : 0,
                "out", message.from == viewer ? 1 : 0, "title", chat == null ? " ... " : chat.title, "body", html(message.body));
        if (chat != null) {
            List<String> active = new ArrayList<>();
            for (int member : chat.members)
                if (member != viewer)
                    active.add(String.valueOf(member));
            put(json, "chat_id", chat.chatId);
            put(json, "chat_active", join(active));
            put(json, "users_count", chat.members.size());
            put(json, "admin_id", chat.adminId);
        }
        if (message.attachments != null)
            put(json, "attachments", message.attachments);
        if (message.geo != null)
            put(json, "geo", message.geo);
        if (message.fwd != null)
            put(json, "fwd_messages", message.fwd);
        return json;
    }

    static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("\n", "<br>");
    }

    static String join(List<String> items) {
        StringBuilder joined = new StringBuilder();
        for (String item : items)
            joined.append(joined.length() > 0 ? "," : "").append(item);
        return joined.toString();
    }

    static int intParam(Map<String, String> params, String name, int otherwise) {
        try {
            return Integer.parseInt(params.get(name).trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    /** An object from key, value, key, value, ... */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Form-decoded query parameters. */
    static Map<String, String> query(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null)
            return params;
        try {
            for (String pair : raw.split("&")) {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return params;
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }

    /** md5, lower-case hex, of the UTF-8 bytes, as the client signs. */
    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int length) {
        StringBuilder hex = new StringBuilder();
        while (hex.length() < length)
            hex.append(Integer.toHexString(random.nextInt(16)));
        return hex.toString();
    }

    static <T> List<T> reversed(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }
}
