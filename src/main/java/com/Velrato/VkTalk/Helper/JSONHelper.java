/*
 * Reads string values from JSON objects, with "" for a missing key.
 */
package com.Velrato.VkTalk.Helper;

import org.json.JSONObject;

public class JSONHelper {
    private static String tryGetString(JSONObject jsonObject, String name, String defaultValue) {
        String result = jsonObject.optString(name);
        return result != null ? result : defaultValue;
    }

    /**
     * optString also gives the text form of non-string values, such as "3600" for a number.
     */
    public static String tryGetString(JSONObject jsonObject, String name) {
        return JSONHelper.tryGetString(jsonObject, name, "");
    }
}
