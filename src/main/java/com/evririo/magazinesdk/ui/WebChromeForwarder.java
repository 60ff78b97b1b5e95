/*
 * Passes WebView chrome events on to a WebViewListener, which owns the UI, and handles alerts and
 * file choosers by fixed rules.
 */
package com.evririo.magazinesdk.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

final class WebChromeForwarder extends WebChromeClient {
    private WebViewListener host;
    private Context context;

    public WebChromeForwarder(Context context, WebViewListener host) {
        this.context = context;
        this.host = host;
    }

    @Override
    public final View getVideoLoadingProgressView() {
        // Shown while fullscreen video buffers: a large platform spinner.
        return new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
    }

    @Override
    public final void onCloseWindow(WebView view) {
        host.onCloseWindow(view);
    }

    @Override
    public final boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        return host.onCreateWindow(resultMsg);
    }

    @Override
    public final void onHideCustomView() {
        host.onHideCustomView();
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        // Alerts are confirmed at once, and returning true suppresses the default dialog, so the
        // page continues without any visible alert.
        result.confirm();
        return true;
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        // Reports loading until progress reaches 100.
        host.setLoading(newProgress < 100);
    }

    @Override
    public final void onShowCustomView(View view, CustomViewCallback callback) {
        host.onShowCustomView(view, callback);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
            FileChooserParams fileChooserParams) {
        // The page's requested accept types are ignored and any file is offered. Returning true
        // commits to calling the callback later, which onActivityResult does.
        host.onFileChooserRequested(new FileChooserCallbacks(filePathCallback), "*/*");
        return true;
    }

}
