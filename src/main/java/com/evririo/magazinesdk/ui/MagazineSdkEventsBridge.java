/*
 * Exposes methods to JavaScript running in a WebView. JavascriptInterface methods are invoked on a
 * WebView background thread, not the UI thread. Events that touch the loading indicator, the
 * listener or the ad mediator are therefore posted as empty messages to a main-looper Handler and
 * dispatched in handleMessage. Queries for the device year class, the displayed ad count and
 * article clicks are answered directly on the calling thread. The ad mediator is held weakly, so
 * it may be unset or already collected.
 */
package com.evririo.magazinesdk.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.evririo.magazinesdk.MagazineEventsListener;
import com.evririo.magazinesdk.interstitials.WebViewAdMediator;
import com.evririo.magazinesdk.utils.KeepClass;
import com.facebook.device.yearclass.YearClass;

import java.lang.ref.WeakReference;

/**
 * Javascript API to be consumed by js files of Magazine SDK JS component.
 */
public final class MagazineSdkEventsBridge implements Handler.Callback, KeepClass {

    public static final String JAVASCRIPT_BRIDGE_NAME = "MagazineSdkEventsBridge";
    private static final int ON_CONTENT_DISPLAYED_WHAT = 1;
    private static final int ON_INIT_FEEDS_LOADED_WHAT = 2;
    private static final int TRIGGER_AD_WHAT = 3;
    private Context mContext;
    /**
     * Null until setWebViewAdMediator is called; getDisplayedAds returns 0 in that case.
     */
    private WeakReference<WebViewAdMediator> mWebViewAdMediator;
    private LoadingIndicator mLoadingIndicator;
    private MagazineEventsListener mMagazineEventsListener;
    private Handler mHandler;

    /**
     * Constructor for JS Bridge.
     *
     * @param context                  Context in which WebView is running
     * @param magazineEventsListener   Listener, which receives events from WebView
     * @param loadingIndicator  Listener, which hides the loading indicator once content is displayed
     */
    public MagazineSdkEventsBridge(final Context context,
            final MagazineEventsListener magazineEventsListener, final LoadingIndicator loadingIndicator) {
        mContext = context;
        mMagazineEventsListener = magazineEventsListener;
        mLoadingIndicator = loadingIndicator;
        // Using this object as the Handler callback routes posted messages to handleMessage on the
        // main thread.
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    @JavascriptInterface
    public final int getDeviceYearClass() {
        return YearClass.get(mContext);
    }

    @JavascriptInterface
    public final int getDisplayedAds() {
        if (mWebViewAdMediator != null) {
            WebViewAdMediator mediator = mWebViewAdMediator.get();
            if (mediator != null) {
                return mediator.getAdDisplayedCount();
            }
        }

        return 0;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Always returns false, so the Handler still calls its own handleMessage afterwards.
        switch (message.what) {

            case ON_CONTENT_DISPLAYED_WHAT:

                if (mLoadingIndicator != null) {
                    mLoadingIndicator.hideLoading();
                }

                if (mMagazineEventsListener != null) {
                    mMagazineEventsListener.onContentDisplayed();
                }
                break;
            case ON_INIT_FEEDS_LOADED_WHAT:
                // No null check is needed here: the listener is set only in the constructor, and
                // this message is sent only when it is non-null.
                mMagazineEventsListener.onInitFeedsLoaded();
                break;
            case TRIGGER_AD_WHAT:
                if (mWebViewAdMediator != null) {
                    WebViewAdMediator mediator = mWebViewAdMediator.get();
                    if (mediator != null) {
                        mediator.triggerInterstitial();
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }

    @JavascriptInterface
    public final boolean onArticleClicked(final String viewModel) {
        if (mMagazineEventsListener != null) {
            // Runs synchronously on the JavaScript thread, so the listener must answer from that
            // thread.
            return mMagazineEventsListener.onArticleClicked(viewModel);
        }

        return false;
    }

    @JavascriptInterface
    public final void onContentDisplayed() {
        // Nothing is posted when neither receiver exists.
        if (mLoadingIndicator != null || mMagazineEventsListener != null) {
            // Listeners are notified on the main thread
            mHandler.sendEmptyMessage(ON_CONTENT_DISPLAYED_WHAT);
        }
    }

    @JavascriptInterface
    public final void onInitFeedsLoaded() {
        if (mMagazineEventsListener != null) {
            // Listeners are notified on the main thread
            mHandler.sendEmptyMessage(ON_INIT_FEEDS_LOADED_WHAT);
        }
    }

    @JavascriptInterface
    public final void openExternalLink(final String url) {
        // Clearing the component and selector lets the system resolve the intent only by action,
        // category and URI. FLAG_ACTIVITY_NEW_TASK is required when the context is not an
        // Activity.
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public final void triggerInterstitial() {
        // Always posted; handleMessage ignores it if no mediator is set or it has been collected.
        mHandler.sendEmptyMessage(TRIGGER_AD_WHAT);
    }

    /**
     * Sets a {@link WebViewAdMediator} instance to be used for ad request handling.
     *
     * @param webViewAdMediator Instance of class that handles ad requests.
     */
    public final void setWebViewAdMediator(final WebViewAdMediator webViewAdMediator) {
        // Held weakly so the bridge does not keep the mediator alive.
        this.mWebViewAdMediator = new WeakReference<WebViewAdMediator>(webViewAdMediator);
    }
}
