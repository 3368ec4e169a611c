package com.Velrato.VkTalk.VkApi.Base;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Фабрика Http клиентов
 *
 */
public class HttpClientFactory {

    private static DefaultHttpClient client;

    /**
     * Создание (или предоставление уже созданного) http клиента для глобального пользования во всем приложении
     *
     * @return DefaultHttpClient с параметрами по умолчанию
     */
    public  synchronized static DefaultHttpClient getThreadSafeClient() {
        // One client is shared by all callers; synchronized keeps the first call from creating it
        // twice.
        if (client != null)
            return client;
        client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        // The first client only lends its params and scheme registry, then is replaced by one
        // backed by a thread-safe connection pool.
        client = new DefaultHttpClient( new ThreadSafeClientConnManager(params,
                mgr.getSchemeRegistry()), params);
        return client;
    }

}
