package com.Velrato.VkTalk.VkApi.Base;

/**
 * Виды доступа к VK API
 *
 */
public enum HTTP_ACCESS_TYPE {
    /**
     * HTTP and HTTPS_SIG add an MD5 "sig" parameter to the query; HTTPS sends none.
     */
    HTTP, HTTPS, HTTPS_SIG
}
