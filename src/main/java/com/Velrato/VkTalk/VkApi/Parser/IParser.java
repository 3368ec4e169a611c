package com.Velrato.VkTalk.VkApi.Parser;

/**
 * класс парсинга JSON объекта
 */
public interface IParser {
    /**
     * Returns a result whose type depends on the implementation; callers cast it.
     */
    Object parse(Object data);
}
