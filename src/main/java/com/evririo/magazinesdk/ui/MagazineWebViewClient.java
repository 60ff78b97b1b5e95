/*
 * Watches page loads for a MagazineWebView, reports loading and error state to its owner, and
 * sends any URL that is not http, https, file or about to an external app. It also delivers an ad
 * result to the page as a JavaScript event. notifyAdResult sets adTriggered and nativeAdError,
 * onPageFinished sets pageLoaded, and whichever comes last calls triggerInterstitial.
 * triggerPending makes the event fire at most once per client.
 */
package com.evririo.magazinesdk.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.URLUtil;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.utils.DebugLog;

class MagazineWebViewClient extends WebViewClient {
    private static final String TAG = MagazineWebViewClient.class.getCanonicalName();
    boolean pageErrored;
    private Context context;
    private boolean pageLoaded;
    boolean triggerPending;
    boolean adTriggered;
    int nativeAdError;
    private WebViewListener owner;

    public MagazineWebViewClient(WebViewListener owner, Context context) {
        pageErrored = false;
        pageLoaded = false;
        triggerPending = true;
        adTriggered = false;
        // -5 is only the starting value; notifyAdResult overwrites it together with adTriggered.
        nativeAdError = -5;
        this.owner = owner;
        this.context = context;
    }

    private boolean openExternalUrl(String url) {
        boolean proceed = false;
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Clearing component and selector leaves resolution to the action, category and URI alone.
        intent.setComponent(null);
        intent.setSelector(null);
        // Needed because the context given here is an application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            DebugLog.info(TAG, "resolveActivityForUrl: found activity to handle:" + url);
            context.startActivity(intent);
            proceed = true;
        } else {
            Toast.makeText(context, ResourceIds.StringResourceIds.mz_sdk_app_not_installed, Toast.LENGTH_SHORT).show();
            DebugLog.info(TAG, "resolveActivityForUrl: no activity to handle:" + url);
        }
        return proceed;
    }

    public final void triggerInterstitial(WebView wv) {
        // Example: the ad result arrives first while pageLoaded is false, so nothing happens. The
        // next error-free onPageFinished sets pageLoaded and sends the event with that code, and
        // clearing triggerPending then blocks repeats.
        if (adTriggered && triggerPending && pageLoaded) {
            DebugLog.debug("MzSdk:Interstitial", "Trigger were send to the Magazine Web App, with error code: " + nativeAdError);
            // Above JELLY_BEAN_MR2 the CustomEvent constructor is used; older WebViews need
            // createEvent and initCustomEvent to build the same event.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                wv.loadUrl(String.format("javascript:var event = new CustomEvent(\"SDK::ShowInterstitalAd\", "
                        + "{detail: {nativeAdError: %d}});document.body.dispatchEvent(event);", nativeAdError));
            } else {
                wv.loadUrl(String.format("javascript:var event = document.createEvent(\"CustomEvent\");"
                        + "event.initCustomEvent(\"SDK::ShowInterstitalAd\", "
                        + "true, true, {nativeAdError: %d});document"
                        + ".body.dispatchEvent(event);", nativeAdError));
            }
            triggerPending = false;
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        owner.doUpdateVisitedHistory(isReload);
    }

    @Override
    public void onFormResubmission(WebView webView, Message dontResend, Message resend) {
        // Form data is always resent without asking the user.
        resend.sendToTarget();
    }

    @Override
    public void onPageFinished(WebView wv, String url) {
        owner.setLoading(false);
        // The error view follows pageErrored. onReceivedError sets it, and new navigations,
        // reloads and back steps clear it.
        owner.setErrorViewVisible(pageErrored);
        if (!pageErrored) {
            pageLoaded = true;
        }
        triggerInterstitial(wv);
    }

    @Override
    public void onPageStarted(WebView v, String url, Bitmap favicon) {
        owner.setLoading(true);
        if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                && !URLUtil.isAboutUrl(url.toLowerCase())) {
            openExternalUrl(url);
        }
        // Any new page start blocks the ad event until that page finishes without error.
        pageLoaded = false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        pageErrored = true;
        owner.setErrorViewVisible(true);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show the error view; a failed image or script on an otherwise
        // loaded page is ignored.
        if (request.isForMainFrame()) {
                    onReceivedError(
                        v,
                        error.getErrorCode(), error.getDescription().toString(),
                        request.getUrl().toString());
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
        boolean handled = false;
        pageErrored = false;
        if (!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                && !URLUtil.isAboutUrl(url.toLowerCase())) {
            openExternalUrl(url);
            // Returning true stops the WebView from loading the non-web URL itself. Web, file and
            // about URLs return false and load normally.
            handled = true;
        } else {
            DebugLog.info(TAG, "shouldOverrideUrlLoading: false for url:" + url);
            handled = false;
        }
        return handled;
    }

}
