/*
 * Receives WebView client and chrome events: file chooser requests with their
 * FileChooserCallbacks, full-screen custom views, window creation and closing, loading and error
 * state, and history updates.
 */
package com.evririo.magazinesdk.ui;

import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Interface for coping with events caused by web view callbacks.
 *
 */
interface WebViewListener {
    void onFileChooserRequested(final FileChooserCallbacks callbacks, final String acceptType);
    void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback);
    void onCloseWindow(final WebView webView);
    void setLoading(boolean loading);
    boolean onCreateWindow(final Message message);
    void onHideCustomView();
    void setErrorViewVisible(boolean visible);
    void doUpdateVisitedHistory(boolean isReload);
}
