/*
 * Stand-in for com.franmontiel.persistentcookiejar.ClearableCookieJar (the library is not
 * served): the okhttp3 CookieJar type HttpClientProvider keeps; PersistentCookieJar implements it.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
