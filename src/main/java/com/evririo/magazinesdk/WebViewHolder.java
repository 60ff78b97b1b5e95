package com.evririo.magazinesdk;

import android.webkit.WebView;

/**
 * Holds the WebView that shows magazine content.
 */
public interface WebViewHolder {
    WebView getWebView();
}
