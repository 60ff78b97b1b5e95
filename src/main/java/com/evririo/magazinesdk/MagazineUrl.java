/*
 * Wraps a magazine URL string for the host, and lets the host attach magazine event listeners to
 * its own WebView.
 */
package com.evririo.magazinesdk;

import android.webkit.WebView;

import com.evririo.magazinesdk.ui.MagazineSdkEventsBridge;
import com.evririo.magazinesdk.utils.KeepClass;

public class MagazineUrl implements KeepClass {

    private String mUrl;

    MagazineUrl(String url) {
        mUrl = url;
    }

    /**
     * Sets MagazineEventsListener to Magazine WebView in order to intercept Magazine events.
     */
    public static void setMagazineEventListener(WebView webView, MagazineEventsListener listener) {
        // A null WebView is ignored; otherwise the bridge is exposed to page scripts under the
        // name MagazineSdkEventsBridge.
        if (null != webView) {
            webView.addJavascriptInterface(new MagazineSdkEventsBridge(webView.getContext(), listener, null), "MagazineSdkEventsBridge");
        }
    }

    public String getUrl() {
        return mUrl;
    }
}
