/*
 * Lazily builds one shared OkHttp client with a 10 MiB disk cache under the app cache directory,
 * fixed timeouts and a cookie jar persisted in shared preferences. The client and the jar are each
 * created once under the class lock and then reused, so the context passed on later calls is
 * ignored.
 */
package com.evririo.magazinesdk.utils;

import android.content.Context;

import com.franmontiel.persistentcookiejar.ClearableCookieJar;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

public class HttpClientProvider {
    private static OkHttpClient client = null;
    private static ClearableCookieJar cookieJar = null;

    public static OkHttpClient getClient(Context context) {
        // getCookieJar takes the same lock, which the thread already holds, so the nested call
        // cannot deadlock.
        synchronized (HttpClientProvider.class) {
            OkHttpClient.Builder builder;
            if (client == null) {
                builder = new OkHttpClient.Builder();
                File cacheDirectory = context.getApplicationContext().getCacheDir();
                File httpCacheDirectory = new File(cacheDirectory, "com-evririo-magazinesdk-okhttp-cache");
                if (!httpCacheDirectory.exists()) {
                    httpCacheDirectory.mkdirs();
                }

                // 10485760 bytes is 10 × 1024 × 1024, so 10 MiB.
                Cache cache = new Cache(httpCacheDirectory, 10485760L);

                // Reads and writes may wait 40 seconds, while a connect attempt may wait 20
                // seconds.
                client = builder
                        .cache(cache)
                        .readTimeout(40000L, TimeUnit.MILLISECONDS)
                        .writeTimeout(40000L, TimeUnit.MILLISECONDS)
                        .connectTimeout(20000L, TimeUnit.MILLISECONDS)
                        .cookieJar(getCookieJar(context))
                        .build();
            }
        }
        return client;
    }

    private static ClearableCookieJar getCookieJar(final Context context) {
        synchronized (HttpClientProvider.class) {
            if (cookieJar == null) {
                cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            }
        }
        return cookieJar;
    }
}
