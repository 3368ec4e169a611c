/*
 * Reads the response value as text and parses it as an int; missing or non-numeric text and any
 * cast failure all yield 0, for example "response": 42 gives 42 while "response": "abc" gives 0.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import org.json.JSONObject;

/**
 * класс парсинга ответа сервера на получение
 * числового значения
 */
public class IntParser implements IParser {

    @Override
    public Integer parse(Object data) {
        int result = 0;
        try {
            JSONObject jsonObject = (JSONObject) data;
            result = Integer.parseInt(jsonObject.optString("response"));

        } catch (Exception ex) {
        }
        return result;
    }

}
