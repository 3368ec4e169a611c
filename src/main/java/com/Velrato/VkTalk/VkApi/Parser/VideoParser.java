/*
 * Reads the files object of the second element of the response array and copies each key with its
 * string value into a HashMap. Each missing level yields an empty map, so parse never returns
 * null.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * класс парсинга ответа сервера на получение
 * списка видеозаписей
 */
public class VideoParser implements IParser {

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        JSONArray jsonArray = jsonObject.optJSONArray("response");
        if (jsonArray == null)
            return new HashMap<String, String>();
        // Index 1 is used and element 0 is not read: for response [x,
        // {"files":{"a":"u1","b":"u2"}}] the result maps a to u1 and b to u2.
        JSONObject obj = jsonArray.optJSONObject(1);
        if (obj == null)
            return new HashMap<String, String>();
        jsonObject = obj.optJSONObject("files");
        if (jsonObject == null)
            return new HashMap<String, String>();
        HashMap<String, String> result = new HashMap<String, String>(jsonObject.length());
        Iterator<String> iter = jsonObject.keys();
        while (iter.hasNext()) {
            String key, value;
            key = iter.next();
            // optString turns non-string values into their text form.
            value = jsonObject.optString(key);
            if (value != null)
                result.put(key, value);
        }
        return result;
    }

}
