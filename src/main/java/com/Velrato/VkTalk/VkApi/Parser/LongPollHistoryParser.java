/*
 * Wraps response.messages, parsed by MessageListParserHelper, in a new LongPollHistoryData. The
 * object is always returned; when response or messages is missing, the JSONException is swallowed
 * and messagesList keeps its initial value.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.VkApi.DataStructures.LongPollHistoryData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPollHistoryParser implements IParser {

    @Override
    public Object parse(Object data) {
        LongPollHistoryData longPollHistoryData = new LongPollHistoryData();
        JSONObject jsonObject;
        try {
            jsonObject = (JSONObject) data;
            jsonObject = jsonObject.getJSONObject("response");
            JSONArray messages = jsonObject.getJSONArray("messages");

            // Parsing the messages also passes each non-empty message id to
            // SettingsService.setMaxMid as a side effect.
            longPollHistoryData.messagesList = MessageListParserHelper.Parse(messages);
        } catch (JSONException jsonException) {
        }

        return longPollHistoryData;
    }

}
