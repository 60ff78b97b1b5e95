/*
 * Stand-in for com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor (the
 * library is not served): keeps PersistentCookieJar's persistent cookies in SharedPreferences,
 * one entry per name, domain and path, holding the cookie's domain and its Set-Cookie form.
 */
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public final class SharedPrefsCookiePersistor {

    private final SharedPreferences preferences;

    public SharedPrefsCookiePersistor(Context context) {
        preferences = context.getSharedPreferences("persistent_cookies", Context.MODE_PRIVATE);
    }

    /**
     * Entries that no longer parse are skipped.
     */
    public List<Cookie> loadAll() {
        final List<Cookie> cookies = new ArrayList<>();
        for (Object value : preferences.getAll().values()) {
            final Cookie cookie = decode((String) value);
            if (cookie != null) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.putString(key(cookie), encode(cookie));
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        final SharedPreferences.Editor editor = preferences.edit();
        for (Cookie cookie : cookies) {
            editor.remove(key(cookie));
        }
        editor.apply();
    }

    private static String key(Cookie cookie) {
        return cookie.domain() + cookie.path() + "|" + cookie.name();
    }

    /**
     * "domain Set-Cookie": the Set-Cookie form leaves out the domain of a host-only cookie, so
     * the domain goes first.
     */
    private static String encode(Cookie cookie) {
        return cookie.domain() + " " + cookie.toString();
    }

    /**
     * Parses the Set-Cookie form as if the cookie's own domain had sent it; null when it does not
     * parse.
     */
    private static Cookie decode(String value) {
        final int space = value.indexOf(' ');
        if (space < 0) {
            return null;
        }
        try {
            final HttpUrl origin = new HttpUrl.Builder()
                    .scheme("https")
                    .host(value.substring(0, space))
                    .build();
            return Cookie.parse(origin, value.substring(space + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
