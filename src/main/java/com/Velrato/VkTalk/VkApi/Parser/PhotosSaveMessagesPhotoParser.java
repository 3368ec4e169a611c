/*
 * Returns the pid of the first element of the response array as a string; optString gives an empty
 * string when pid is absent.
 */
package com.Velrato.VkTalk.VkApi.Parser;

import org.json.JSONObject;

/**
 * класс парсинга ответа сервера на запрос загрузки фотографии
 */
public class PhotosSaveMessagesPhotoParser implements IParser {

    @Override
    public Object parse(Object data) {
        JSONObject jsonObject = (JSONObject) data;
        jsonObject = jsonObject.optJSONArray("response").optJSONObject(0);
        String photoId = jsonObject.optString("pid");

        return photoId;
    }

}
