package com.Velrato.VkTalk.VkApi.Parser;

import org.json.JSONObject;

/**
 * класс парсинга ответа сервера на запрос входа в систему
 */
public class SignUpParser implements IParser {

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        jsonObject = jsonObject.optJSONObject("response");
        // A missing "sid" gives an empty string; a missing "response" throws.
        String sid = jsonObject.optString("sid");

        return sid;
    }

}
