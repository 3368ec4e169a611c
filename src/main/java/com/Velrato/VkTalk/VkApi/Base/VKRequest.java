/*
 * Builds a VK API method call from a method name and a parameter map, and runs it either on a new
 * thread (execAsync) or on the calling thread (execSync). The async path can run twice: a cache
 * pass reads a stored answer keyed by requestKey, then a network pass fetches fresh text, stores
 * it in VKCache and skips delivery when the text matches the cached answer. parseResponse turns an
 * API "error" object into an ErrorResponse and hands every other answer to the IParser. Requests
 * flagged for the execution queue write their URL to a file in the app cache's queue directory and
 * delete it once a non-empty answer arrives.
 */
package com.Velrato.VkTalk.VkApi.Base;

import android.content.Context;

import com.Velrato.VkTalk.ApplicationData;
import com.Velrato.VkTalk.Constants;
import com.Velrato.VkTalk.Helper.LogHelper;
import com.Velrato.VkTalk.Services.SettingsService;
import com.Velrato.VkTalk.VkApi.Cache.VKCache;
import com.Velrato.VkTalk.VkApi.Parser.IParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Базовый класс для всех обёрток VK API, исполняющихся в фоновом потоке
 *
 */
public abstract class VKRequest {

    /**
     * Receives failures from execRequest, execSync and invokeCallback; nothing is delivered while
     * it is null.
     */
    protected CallbackBase callback;
    /**
     * Written by execRequest before it calls doExec, which reads it to choose between the cache
     * and the network, so the two calls must stay in that order.
     */
    private boolean readFromCache;
    /**
     * While true, as it is by default, doInBackground always makes the network pass after the
     * cache pass.
     */
    protected boolean requireUncached = true;
    /**
     * Lowercase hex MD5 of the unsigned path and query, access token included; used as both the
     * cache key and the queue file name.
     */
    private String requestKey;
    /**
     * Holds two entries: "method" and "params", the encoded query string.
     */
    private final HashMap<String, String> params = new HashMap<>();
    private HTTP_ACCESS_TYPE accessType;
    private IParser parser;
    private Context context;
    private Thread thread;
    /**
     * Set only by a cache read, and kept between the cache pass and the network pass so
     * execRequest can compare the two texts.
     */
    private String lastCachedResponse = null;
    private long minCacheAge = 0;
    private boolean addToExecutionQueue = false;
    /**
     * Static, so all requests share it; every constructor replaces it with a new VKCache.
     */
    private static VKCache cache;
    /**
     * Stored in ApplicationData and passed to fail when a network pass yields no text.
     */
    public static final int ERROR_NOINTERNET = 9999;

    protected VKRequest(){}

    protected VKRequest(String methodName, HashMap<String, String> inputParams, IParser _parser, HTTP_ACCESS_TYPE _accessType, Context _context)
    {
        accessType = _accessType;
        context = _context;

        // This reassigns the static cache field for every request object.
        cache = new VKCache();

        params.put("method", methodName);
        parser = _parser;

        // The token always comes first, so the string is never empty and every input parameter
        // gets a leading "&". For example, {count=20} gives "access_token=T&count=20"; other keys
        // follow HashMap order.
        String paramsString = "access_token=" + SettingsService.getAccessToken();

        for (String paramName : inputParams.keySet())
        {
            if (!paramsString.equals(""))
                paramsString += "&";
            paramsString += paramName + "=" + URLEncoder.encode(inputParams.get(paramName));
        }


        // The key is taken before sig is appended, so it does not depend on the secret.
        requestKey = md5("/method/" + methodName + "?" + paramsString);

        // HTTP and HTTPS_SIG append sig, the MD5 of "/method/<name>?<params>" followed by the
        // secret; plain HTTPS sends the query unsigned.
        if(accessType == HTTP_ACCESS_TYPE.HTTP || accessType == HTTP_ACCESS_TYPE.HTTPS_SIG)
        {
            String request = "/method/" + methodName + "?" + paramsString;
            String sig = md5(request.concat(SettingsService.getSecret()));

            paramsString += "&sig=" + sig;
        }

        params.put("params", paramsString);

    }


    /**
     * Stops the thread made by execAsync; before execAsync is called, thread is null and the
     * exception is swallowed.
     */
    public void cancel() {
        try
        {
            thread.stop();
        }
        catch(Exception ex){}
    }


    /**
     * Sends a prebuilt URL and reports only whether any non-empty body came back; the body is not
     * parsed, so an API error still returns true.
     */
    public static boolean execSyncSendOnly(String url) {

        try {
            String response = doRawRequest(url);
            return response != null && response.length() > 0;
        }
        catch (Exception ex) {
            return false;
        }
    }


    protected VKRequest(String methodName, HashMap<String, String> inputParams, IParser _parser, HTTP_ACCESS_TYPE _accessType, Context _context, long _minCacheAge, boolean _addToExecutionQueue){
        this(methodName, inputParams, _parser, _accessType, _context, _minCacheAge);
        addToExecutionQueue = _addToExecutionQueue;
    }


    protected VKRequest(String methodName, HashMap<String, String> inputParams, IParser _parser, HTTP_ACCESS_TYPE _accessType, Context _context, boolean _addToExecutionQueue)
    {
        this(methodName, inputParams, _parser, _accessType, _context);
        addToExecutionQueue = _addToExecutionQueue;
    }


    protected VKRequest(String methodName, HashMap<String, String> inputParams, IParser _parser, HTTP_ACCESS_TYPE _accessType, Context _context, long _minCacheAge)
    {
        this(methodName, inputParams, _parser, _accessType, _context);
        minCacheAge = _minCacheAge;
    }

    /**
     * Returns this for chaining, e.g. setCallback(cb).execAsync().
     */
    public VKRequest setCallback(CallbackBase _callback) {
        callback = _callback;
        return this;
    }

    /**
     * Turns each byte into two lowercase hex digits, high nibble first; the & 0xF0 mask stops sign
     * extension, so byte -1 gives "ff", and 0x3F gives "3f".
     */
    public static String convert(byte[] hashedString) {
        char [] convertFrom = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        String hex = "";
        for (byte aHashedString : hashedString) hex += String.valueOf(convertFrom[(aHashedString & 0xF0) >> 4]) + String.valueOf(convertFrom[aHashedString & 0x0F]);
        return hex;
    }

    /**
     * Hashes the UTF-8 bytes and returns "" if the digest cannot be made.
     */
    private static String md5(String s) {
        String result ="";
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            result = convert(md5.digest(s.getBytes("UTF-8")));
        }
        catch(Exception e) {}

        return result;
    }


    /**
     * Returns ErrorResponse(-1) for a null object or one with neither "response" nor "error". An
     * object with only "error" becomes its error_code and error_msg, or -2 if those fields are
     * missing. Anything with "response" goes to the parser.
     */
    private Object parseResponse(JSONObject response) {
        try {
            if (response == null || (!response.has("response") && !response.has("error")))
                return new ErrorResponse(-1, "I/O error");
        }
        catch (Exception ex){
            return new ErrorResponse(-2, "Parse error");
        }

        Object result;

        if (!response.has("response") && response.has("error")) {
            try {
                result = new ErrorResponse(response.getJSONObject("error").getInt("error_code"), response.getJSONObject("error").getString("error_msg"));
            } catch (JSONException e) {
                result = new ErrorResponse(-2, "Parse error");
            }
        }
        else
            result = parse(response);

        return result;
    }


    Object parse(JSONObject jObject)
    {
        return parser.parse(jObject);
    }


    /**
     * Body text, its source and its age in milliseconds; the age is 0 for network answers and
     * cache misses.
     */
    private class NetworkResponse {

        String jsonObjectAsString = null;
        boolean cachedResponse = false;
        long cacheAge = Long.MAX_VALUE;

        public NetworkResponse(String _jsonObjectAsString, boolean _cachedResponse) {
            jsonObjectAsString = _jsonObjectAsString;
            cachedResponse = _cachedResponse;
            cacheAge = 0;
        }

        public NetworkResponse(String _jsonObjectAsString, boolean _cachedResponse, long cacheTime) {
            jsonObjectAsString = _jsonObjectAsString;
            cachedResponse = _cachedResponse;
            // Age is now minus the stored time: stored at T and read 30 s later gives 30000.
            cacheAge = new Date().getTime() - cacheTime;
        }

    }


    /**
     * A cache pass, which needs a context, returns a NetworkResponse even on a miss, with null
     * text. A network pass returns null text when doRawRequest fails.
     */
    NetworkResponse doExec()
    {
        String responseAsString = null;
        NetworkResponse response = null;

        if (context != null && (readFromCache))
        {
            VKCache.CacheRecord cacheEntry = cache.getCacheEntry(context, requestKey);
            if (cacheEntry != null)
            {
                lastCachedResponse = cacheEntry.value;
                response = new NetworkResponse(cacheEntry.value, true, cacheEntry.time);
            }
            else
            {
                lastCachedResponse = null;
                response = new NetworkResponse(null, true);
            }

        }
        else {

            String url = System.getProperty(Constants.serverProperty, ((accessType == HTTP_ACCESS_TYPE.HTTPS || accessType == HTTP_ACCESS_TYPE.HTTPS_SIG) ? "https://" : "http://") + "api.vk.com");

            url += "/method/" + params.get("method") + "?" + params.get("params");

            // Written before sending, so the URL stays on disk if no answer ever arrives.
            if(addToExecutionQueue)
                AddToExecutionQueue(url, requestKey);

            try {
                responseAsString = doRawRequest(url);
                response = new NetworkResponse(responseAsString, false);
            }
            catch (Exception ex) {}
        }

        return response;
    }

    /**
     * Deletes cacheDir/queue/<key>; mkdir does nothing if the directory exists, and errors are
     * ignored.
     */
    private void RemoveFromExecutionQueue(String key)
    {
        try {
            File blockDir = context.getCacheDir();
            File dirqueue = new File(blockDir.getCanonicalPath()+"/queue");
            dirqueue.mkdir();
            File blockFile = new File(dirqueue, key);
            blockFile.delete();
        }
        catch (Exception ex){

        }

    }

    /**
     * Replaces any earlier file of the same key, so identical requests share one entry holding the
     * full signed URL.
     */
    private void AddToExecutionQueue(String requestUrl, String key)
    {
        try {
            File blockDir = context.getCacheDir();
            File dirqueue = new File(blockDir.getCanonicalPath() + "/queue");
            dirqueue.mkdir();
            File blockfile = new File(dirqueue, key);
            blockfile.delete();
            blockfile.createNewFile();
            FileWriter fw = new FileWriter(blockfile);
            fw.write(requestUrl);
            fw.close();
        }
        catch(Exception ex){

        }

    }


    /**
     * Issues a GET through the shared client and asks for gzip, unwrapping the stream only when
     * the server says gzip. Each line is read and written back with "\n", so any body ends in a
     * newline. Any failure returns null, because str is set only after the full read.
     */
    static String doRawRequest(String url)
    {
        HttpClient localHttpClient = HttpClientFactory.getThreadSafeClient();

        Date lastUpdate = new Date();

        HttpGet localHttpGet = new HttpGet(url);

        localHttpGet.addHeader("Accept-Encoding", "gzip");

        String str = null;
        HttpResponse localHttpResponse;

        try {
            localHttpResponse = localHttpClient.execute(localHttpGet);

            InputStream instream = localHttpResponse.getEntity().getContent();
            LogHelper.addProfile("instream created", lastUpdate);
            // gzip
            Header contentEncoding = localHttpResponse.getFirstHeader("Content-Encoding");
            if (contentEncoding != null) {
                String contentEncodingValue = contentEncoding.getValue();
                if (contentEncodingValue.equalsIgnoreCase("gzip")) {
                    instream = new GZIPInputStream(instream);
                }
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(instream,"UTF-8"));

            StringBuilder localStringBuilder = new StringBuilder();
            for (;;)
            {
                String line = reader.readLine();
                if (line == null)
                    break;
                localStringBuilder.append(line).append("\n");
            }

            str = localStringBuilder.toString();
            instream.close();
            reader.close();
        }
        catch (Exception ex)
        {
        }


        return str;
    }


    /**
     *
     * @param _readFromCache - флаг разрешения/ запрета загрузки ответа из кеша. Если отрицательно - загрузка из сети
     * @return - время последней актуализации загруженных данных
     */
    private long execRequest(boolean _readFromCache)
    {
        readFromCache = _readFromCache;

        NetworkResponse response = doExec();

        // On the network pass, text equal to the cached text returns 0 at once: no parse, no
        // callback, and no refresh of the cache time.
        if (!readFromCache) {
            if (lastCachedResponse != null && response != null && response.jsonObjectAsString != null && lastCachedResponse.equals(response.jsonObjectAsString))
                return 0;
        }
        else
        {
            // A cache miss returns MAX_VALUE, which makes doInBackground go to the network.
            if (response == null || response.jsonObjectAsString == null)
                return Long.MAX_VALUE;
        }



        // The queue record is dropped only after a non-empty body arrives.
        if (addToExecutionQueue && (response != null & response.jsonObjectAsString != null) && response.jsonObjectAsString.length() > 0) {
            RemoveFromExecutionQueue(requestKey);
        }
        Object responseObj;

        if (response != null && response.jsonObjectAsString != null) {
            try {
                responseObj = parseResponse(new JSONObject(response.jsonObjectAsString));
                // Only network text is stored, and only if it is valid JSON; API error objects are
                // cached too.
                if (context != null && (!readFromCache))
                    cache.addCacheEntry(context, requestKey, response.jsonObjectAsString);
            }
            catch (Exception ex){
                // Malformed JSON delivers nothing and clears the cached text, so no later
                // comparison can match it.
                lastCachedResponse = null;
                return Long.MAX_VALUE;
            }



            try {

                // Without a callback even a success returns MAX_VALUE, so the network pass still
                // runs.
                if(callback == null)
                    return Long.MAX_VALUE;

                if (responseObj instanceof ErrorResponse) {
                    ErrorResponse errResp = (ErrorResponse) responseObj;
                    // After an error the code falls through to MAX_VALUE, so a cached error also
                    // leads to a network fetch.
                    if (callback!= null)
                        callback.fail(errResp.errorCode, errResp.errorMessage);
                }
                else {
                    invokeCallback(responseObj);
                    // Success returns the answer's age: 0 from the network, or milliseconds since
                    // it was stored.
                    return response.cacheAge;
                }
            }
            catch (Exception ex) {

            }
        }
        else {
            // Reached on the network pass when no text was obtained, since an empty cache read
            // returns earlier.
            ApplicationData.getInstance().currentError = ERROR_NOINTERNET;
            if (callback != null)
                callback.fail(ERROR_NOINTERNET,"");
        }


        return Long.MAX_VALUE;
    }


    /**
     * When the cache pass is skipped (no context, or queued), cacheAge stays 0, so the network
     * pass runs only if requireUncached is true. Always returns null.
     */
    protected String doInBackground() {

        long cacheAge = 0;

        if (context != null && !addToExecutionQueue)
            cacheAge = execRequest(true);

        if (requireUncached || cacheAge == Long.MAX_VALUE)
            execRequest(false);

        return null;
    }


    /**
     * Each call makes a new thread and keeps it for cancel; callbacks run on that thread.
     */
    public void execAsync() {

        thread = new Thread(){
            public void run()
            {
                doInBackground();
            }
        };

        thread.start();

    }

    /**
     * Runs doExec once with whatever readFromCache holds, false until execRequest sets it. Null
     * text, bad JSON or any other exception gives fail(0, ""). Nothing is cached or compared, and
     * no queue record is removed.
     */
    public void execSync() {

        Object responseObj = null;

        try {
            NetworkResponse response = doExec();
            responseObj = parseResponse(new JSONObject(response.jsonObjectAsString));
        }
        catch (Exception ex){
            if (callback != null)
                callback.fail(0, "");
            return;
        }

        try {
            if (callback != null) {
                if (responseObj instanceof ErrorResponse) {
                    ErrorResponse errResp = (ErrorResponse) responseObj;
                    callback.fail(errResp.errorCode, errResp.errorMessage);
                }
                else {
                    invokeCallback(responseObj);
                }
            }
        } catch (Exception ex) {}

    }

    /**
     * A JSONObject is parsed again and the result is dropped; anything else is cast to
     * ErrorResponse, and a failed cast reports fail(-1, "I/O error").
     */
    protected void invokeCallback(Object response) {

        if (response != null) {
            if (response instanceof JSONObject) {
                parse((JSONObject) response);
            }
            else {
                try {
                    ErrorResponse errResp = (ErrorResponse)response;
                    if (callback != null)
                        callback.fail(errResp.errorCode, errResp.errorMessage);
                }
                catch (Exception ex) {
                    if (callback != null)
                        callback.fail(-1, "I/O error");
                }
            }
        }
    }

    /**
     * Codes seen here are the API error_code, -1, -2, 0 and ERROR_NOINTERNET.
     */
    public interface CallbackBase{
        void fail(int errorCode, String errorMessage);
    }

    /**
     * Inner, not static, so each instance is tied to the VKRequest that made it.
     */
    public class ErrorResponse {
        public final int errorCode;
        public final String errorMessage;

        public ErrorResponse(int _errorCode, String _errorMessage) {
            errorCode = _errorCode;
            errorMessage = _errorMessage;
        }
    }


}
