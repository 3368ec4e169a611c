package com.Velrato.VkTalk.VkApi.Parser;

/**
 * класс парсинга ответа сервера на запрос загрузки фотографии
 */
public class PhotosSaveProfilePhotoParser implements IParser {

    @Override
    public Object parse(Object data) {
        // Always returns null; the response body is ignored.
        return null;
    }
}
