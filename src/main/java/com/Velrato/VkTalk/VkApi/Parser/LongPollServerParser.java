/*
 * Builds a LongPollServerData from the response's key, server and ts strings, or returns null when
 * the response or any of the three values is missing.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.VkApi.DataStructures.LongPollServerData;

import org.json.JSONException;
import org.json.JSONObject;

public class LongPollServerParser implements IParser {

    @Override
    public Object parse(Object data) {
        LongPollServerData longPollServerData = null;
        JSONObject jsonObject;
        try {
            jsonObject = (JSONObject) data;
            jsonObject = jsonObject.getJSONObject("response");

            // getString throws on a missing key, so the result object is created only after all
            // three reads succeed and a partly filled one is never returned.
            String key = jsonObject.getString("key");
            String serverUrl = jsonObject.getString("server");
            String ts = jsonObject.getString("ts");

            longPollServerData = new LongPollServerData();
            longPollServerData.key = key;
            longPollServerData.serverUrl = serverUrl;
            longPollServerData.ts = ts;
        } catch (JSONException jsonException) {
        }
        return longPollServerData;
    }

}
