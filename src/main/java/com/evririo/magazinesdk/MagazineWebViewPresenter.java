package com.evririo.magazinesdk;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.evririo.magazinesdk.ui.FullScreenVideoCallback;
import com.evririo.magazinesdk.ui.InterstitialWebView;
import com.evririo.magazinesdk.ui.MagazineHost;
import com.evririo.magazinesdk.ui.MagazineView;
import com.evririo.magazinesdk.ui.MagazineWebView;
import com.evririo.magazinesdk.utils.KeepClass;

/**
 * Presentation layer, hides UI layer from the client. {@code Presenter} isn't intended to be
 * used as an entry point of the SDK.
 * Should be constructed through the associated builder.
 */
public final class MagazineWebViewPresenter implements MagazineHost, KeepClass {

    private Activity mHostActivity;

    private boolean mFullScreenEnabled = true;

    private boolean mPullToRefreshEnabled = false;
    private MagazineView mWebViewDispatcher;
    private String mUrl;

    private MagazineWebViewPresenter(String url) {
        mUrl = url;
    }

    /**
     * Returns null until build() has made the dispatcher.
     */
    public final View getView() {
        View view = null;
        if (mWebViewDispatcher != null) {
            view = mWebViewDispatcher.getView();
        }
        return view;
    }

    /**
     * Load the base url again
     */
    public final void loadBaseUrl() {
        if (mWebViewDispatcher != null) {
            mWebViewDispatcher.loadUrl(mUrl);
        }
    }

    public final void onResume() {
        if (mWebViewDispatcher != null) {
            mWebViewDispatcher.onResume();
        }
    }

    public final void onPause() {
        if (mWebViewDispatcher != null) {
            mWebViewDispatcher.onPause();
        }
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mWebViewDispatcher != null) {
            mWebViewDispatcher.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Goes back in the web view when it can and reports whether it did, so the host decides
     * whether to finish.
     */
    public final boolean onBackPressed() {
        boolean result = false;
        if (mWebViewDispatcher != null) {
            result = mWebViewDispatcher.handleBack();
        }

        return result;
    }

    public final void onDestroy(){
        if (mWebViewDispatcher != null) {
            mWebViewDispatcher.onDestroy();
        }

        // Drops the activity reference so the presenter no longer holds it after destruction.
        mHostActivity = null;
    }

    @Override
    public final Activity getHostActivity() {
        return mHostActivity;
    }

    @Deprecated
    public final boolean isFullScreenEnabled() {
        return mFullScreenEnabled;
    }

    @Override
    public final boolean isPullToRefreshEnabled() {
        return mPullToRefreshEnabled;
    }

    /**
     * Builder for {@link MagazineWebViewPresenter} instance.
     */
    public static final class Builder implements KeepClass {

        private MagazineWebViewPresenter mPresenter;
        private MagazineEventsListener mMagazineEventsListener;
        private FullScreenVideoCallback mFullScreenVideoCallback;
        private String mUrl;

        Builder(String url) {
            // The presenter exists from the start so setters can write its fields before build().
            mPresenter = new MagazineWebViewPresenter(url);
            mUrl = url;
        }

        /**
         * Sets the callback which is used to notify the client about video playing.
         *
         * @param callback callback
         */
        public final Builder setFullScreenVideoCallback(FullScreenVideoCallback callback) {
            this.mFullScreenVideoCallback = callback;
            return this;
        }

        public final Builder setMagazineEventsListener(MagazineEventsListener listener) {
            mMagazineEventsListener = listener;
            return this;
        }

        @Deprecated
        public final Builder setVideoFullScreenEnabled(boolean fullScreenEnabled) {
            // No-op kept so older callers still compile; full screen is always enabled.
            return this;
        }

        public final Builder setPullToRefreshEnabled(boolean pullToRefreshEnabled) {
            mPresenter.mPullToRefreshEnabled = pullToRefreshEnabled;
            return this;
        }

        /**
         * Returns built {@code MagazineWebViewPresenter} instance.
         *
         * @param hostActivity host activity
         *
         * @return built {@code MagazineWebViewPresenter} instance
         */
        public final MagazineWebViewPresenter build(Activity hostActivity) {
            // Set before the web view is made, since InterstitialWebView gets the presenter as its
            // host.
            mPresenter.mHostActivity = hostActivity;

            MagazineWebView interWebView = new InterstitialWebView(mPresenter, mMagazineEventsListener);
            interWebView.setFullScreenVideoCallback(mFullScreenVideoCallback);
            // Loading starts inside build, so the listener and video callback must be set
            // beforehand.
            interWebView.loadUrl(mUrl);
            mPresenter.mWebViewDispatcher = interWebView;
            return mPresenter;
        }
    }
}
