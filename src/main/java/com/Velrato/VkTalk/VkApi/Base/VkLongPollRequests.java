/*
 * Polls a VK long-poll server with its own HTTP client, made once per instance. doRequest builds
 * an a_check URL from server, key and ts with a 25-second wait and mode 2, fetches the body and
 * parses it as JSON, returning null on any failure. The client uses a thread-safe connection
 * manager, no user agent, an 8 KB socket buffer, no stale-connection checks and no Expect:
 * 100-continue.
 */
package com.Velrato.VkTalk.VkApi.Base;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONObject;

/**
 * Обработчик http запросов к longpolling сервером контакта
 *
 */
public class VkLongPollRequests {

    /**
     * Built once and reused for every poll on this instance.
     */
    private final DefaultHttpClient client;


    public VkLongPollRequests() {
        client = createHttpClient();
    }

    public JSONObject doRequest(String server, String key, String ts) {
        JSONObject jObject = null;
        try{
            jObject = new JSONObject(doRawRequest("http://" + server + "?act=a_check&key=" + key + "&ts=" + ts + "&wait=25&mode=2"));
        }
        catch (Exception ex){
        }

        return jObject;
    }

    DefaultHttpClient createHttpClient()
    {
        HttpParams localHttpParams = createHttpParams();
        // The scheme registry is borrowed from a throwaway default client, and the thread-safe
        // manager is built over it.
        DefaultHttpClient localDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(localHttpParams, new DefaultHttpClient(localHttpParams).getConnectionManager().getSchemeRegistry()), localHttpParams);
        HttpProtocolParams.setUseExpectContinue(localDefaultHttpClient.getParams(), false);
        return localDefaultHttpClient;
    }

    HttpParams createHttpParams()
    {
        BasicHttpParams localBasicHttpParams = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(localBasicHttpParams, null);
        HttpConnectionParams.setSocketBufferSize(localBasicHttpParams, 8192);
        // Pooled connections are reused without the check read.
        HttpConnectionParams.setStaleCheckingEnabled(localBasicHttpParams, false);
        return localBasicHttpParams;
    }

    /**
     * Sends no gzip header, and each line comes back with a trailing "\n". Only an IOException is
     * turned into null.
     */
    String doRawRequest(String url)
    {
        HttpGet localHttpGet = new HttpGet(url);

        String str = null;
        HttpResponse localHttpResponse;

        try {
            localHttpResponse = client.execute(localHttpGet);

            BufferedReader reader = new BufferedReader(new InputStreamReader(localHttpResponse.getEntity().getContent(),"UTF-8"));

            StringBuilder localStringBuilder = new StringBuilder();
            for (;;)
            {
                String line = reader.readLine();
                if (line == null)
                    break;
                localStringBuilder.append(line).append("\n");
            }

            str = localStringBuilder.toString();
        }
        catch (IOException ex)
        {
            str = null;
        }


        return str;
    }


}
