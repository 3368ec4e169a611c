package com.Velrato.VkTalk.VkApi.Parser;

import org.json.JSONObject;

/**
 * класс парсинга ответа сервера на получение
 * строкового значения
 */
public class StringParser implements IParser {

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject = (JSONObject) data;

        // Yields the "response" value as a string, or empty if absent.
        return jsonObject.optString("response");
    }

}
