package com.Velrato.VkTalk.stub;

import com.Velrato.VkTalk.stub.Model.Account;
import com.Velrato.VkTalk.stub.Model.ApiError;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the social network's photo methods (photos.*) and its photo upload host, part of ApiServer.
 * Upload host "/upload": a multipart POST (one part "photo", as the app sends) keeps the file and answers
 * {server, photo, hash}, which a photos.save* method then turns into a stored photo; a GET of
 * "/upload/ID.jpg" serves the stored file back. photos.saveProfilePhoto makes it the account's photo;
 * photos.saveMessagesPhoto hands its URL to ConversationMethods, which keeps message photos.
 */
class PhotoMethods {

    /** The upload host's number, answered as "server" and checked by the save methods. */
    static final int SERVER = 1;

    private final ApiServer server;
    /** Uploaded files by id; an id is in saved once a save method made it a photo. */
    private final Map<String, byte[]> files = new HashMap<>();
    private final Set<String> saved = new HashSet<>();

    private PhotoMethods(ApiServer server) {
        this.server = server;
    }

    static void register(final ApiServer server) {
        final PhotoMethods photos = new PhotoMethods(server);
        server.path("/upload", photos::upload);
        server.method("photos.getProfileUploadServer", (me, p) -> ApiServer.obj("upload_url", server.url() + "/upload"));
        server.method("photos.saveProfilePhoto", (me, p) -> photos.saveProfilePhoto(me, p));
        server.method("photos.saveMessagesPhoto", (me, p) -> ConversationMethods.saveMessagesPhoto(server, me, photos.save(p)));
    }

    /** The uploaded file that server, photo and hash name, now saved; its URL. */
    String save(Map<String, String> p) throws ApiError {
        String id = p.get("photo");
        if (!String.valueOf(SERVER).equals(p.get("server")) || id == null || !files.containsKey(id)
                || !hash(id).equals(p.get("hash")) || saved.contains(id))
            throw new ApiError(100, "One of the parameters specified was missing or invalid: photo is undefined");
        saved.add(id);
        return server.url() + "/upload/" + id + ".jpg";
    }

    /** The account's photo becomes the uploaded one. */
    private Object saveProfilePhoto(Account me, Map<String, String> p) throws ApiError {
        me.photo = save(p);
        return ApiServer.obj("photo_hash", p.get("hash"), "photo_src", me.photo);
    }

    private String hash(String id) {
        return ApiServer.md5("upload" + id);
    }

    private void upload(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            String name = exchange.getRequestURI().getPath().substring("/upload/".length());
            String id = name.endsWith(".jpg") ? name.substring(0, name.length() - 4) : name;
            byte[] file;
            synchronized (server) {
                file = saved.contains(id) ? files.get(id) : null;
            }
            if (file == null)
                ApiServer.send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            else
                ApiServer.send(exchange, 200, "image/jpeg", file);
            return;
        }
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=([^;]+).*", "$1");
        byte[] photo = part(read(exchange.getRequestBody()), boundary, "photo");
        JSONObject answer;
        synchronized (server) {
            String id = photo == null ? "" : String.valueOf(files.size() + 1);
            if (photo != null)
                files.put(id, photo);
            answer = ApiServer.obj("server", SERVER, "photo", id, "hash", hash(id));
        }
        ApiServer.send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes("UTF-8"));
    }

    /** The content of the multipart body's part with this name, null if none. */
    private static byte[] part(byte[] body, String boundary, String name) throws IOException {
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, ("--" + boundary).getBytes("ISO-8859-1"), 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd);
            if (end < 0)
                return null;
            String headers = new String(body, start, headersEnd - start, "ISO-8859-1");
            if (headers.contains("name=\"" + name + "\""))
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            start = end + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] wanted, int from) {
        outer:
        for (int i = from; i <= data.length - wanted.length; i++) {
            for (int j = 0; j < wanted.length; j++)
                if (data[i + j] != wanted[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
