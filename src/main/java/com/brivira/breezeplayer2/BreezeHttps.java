package com.brivira.breezeplayer2;

import okhttp3.OkHttpClient;

/**
 * Holds the app's one shared OkHttpClient, so every caller shares its connection pool.
 */
public class BreezeHttps {
    private static OkHttpClient client = null;

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
