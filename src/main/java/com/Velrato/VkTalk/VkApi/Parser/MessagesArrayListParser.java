/*
 * Finds a message array in one of three input shapes and hands it to
 * MessageListParserHelper.Parse, returning null for null input, when no array is found, or when
 * the parsed list is empty.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import com.Velrato.VkTalk.VkApi.DataStructures.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Класс парсинга ответа сервера на запрос получения
 * списка сообщений
 */
public class MessagesArrayListParser implements IParser{

    @Override
    public Object parse(Object data) {
        if (data == null)
            return null;
        JSONArray messagesArray = null;

        // Shapes are tried in order: an object whose response object holds a response array; an
        // object whose response is itself an array, where the first attempt fails on a null
        // response object; and a bare JSONArray, where both object casts throw.
        try {
            JSONObject jsonObject = (JSONObject) data;
            jsonObject = jsonObject.optJSONObject("response");
            messagesArray = jsonObject.optJSONArray("response");
        } catch (Exception ex) {
            try {
                JSONObject jsonObject = (JSONObject) data;
                messagesArray = jsonObject.optJSONArray("response");
            } catch (Exception ex2) {
                try {
                    messagesArray = (JSONArray) data;
                } catch (Exception ex3) {
                    return null;
                }
            }
        }
        if (messagesArray == null)
            return null;
        ArrayList<Message> msgs = MessageListParserHelper.Parse(messagesArray);
        if (msgs.size() == 0)
            msgs = null;

        return msgs;
    }

}
