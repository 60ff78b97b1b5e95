/*
 * Stand-in for com.franmontiel.persistentcookiejar.PersistentCookieJar (the library is not
 * served): an okhttp3 CookieJar that keeps the cookies responses set in memory, sends the
 * matching ones with each request, and keeps the persistent ones in SharedPreferences so they
 * survive a restart.
 */
package com.franmontiel.persistentcookiejar;

import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class PersistentCookieJar implements ClearableCookieJar {

    private final SetCookieCache cache;
    private final SharedPrefsCookiePersistor persistor;

    /**
     * The cache starts with the cookies stored by earlier runs.
     */
    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        this.cache = cache;
        this.persistor = persistor;
        this.cache.addAll(persistor.loadAll());
    }

    /**
     * A cookie replaces the kept one of the same name, domain and path. Only persistent cookies
     * are stored; a session or expired cookie removes the stored one it replaces.
     */
    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        cache.addAll(cookies);

        final List<Cookie> persistent = new ArrayList<>();
        final List<Cookie> notPersistent = new ArrayList<>();
        for (Cookie cookie : cookies) {
            if (cookie.persistent() && !isExpired(cookie)) {
                persistent.add(cookie);
            } else {
                notPersistent.add(cookie);
            }
        }
        persistor.saveAll(persistent);
        persistor.removeAll(notPersistent);
    }

    /**
     * Expired cookies are dropped from the cache and the store on the way.
     */
    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        final List<Cookie> expired = new ArrayList<>();
        final List<Cookie> matching = new ArrayList<>();

        for (Iterator<Cookie> iterator = cache.iterator(); iterator.hasNext(); ) {
            final Cookie cookie = iterator.next();
            if (isExpired(cookie)) {
                expired.add(cookie);
                iterator.remove();
            } else if (cookie.matches(url)) {
                matching.add(cookie);
            }
        }

        persistor.removeAll(expired);
        return matching;
    }

    private static boolean isExpired(Cookie cookie) {
        return cookie.expiresAt() < System.currentTimeMillis();
    }
}
