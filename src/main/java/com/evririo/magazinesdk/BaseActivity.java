/*
 * Full-screen activity that shows one URL, taken from its launch extras, in an
 * InterstitialWebView. onCreate builds the view through initializeView, and the other callbacks
 * pass resume, pause, back, activity results and destroy on to that container, so none of them may
 * run before onCreate. As the web view's host it gives itself as the activity and turns
 * pull-to-refresh off. As the full-screen video callback it forces landscape when a video goes
 * full screen and gives orientation back to the user when it closes.
 */
package com.evririo.magazinesdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;

import com.evririo.magazinesdk.ui.FullScreenVideoCallback;
import com.evririo.magazinesdk.ui.InterstitialWebView;
import com.evririo.magazinesdk.ui.MagazineHost;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.KeepClass;

public class BaseActivity extends Activity implements WebViewHolder, FullScreenVideoCallback, MagazineHost, KeepClass  {

    public static final String URL_BUNDLE_KEY = "magazine_url_bundle_key";
    private static final String TAG = "MzSdk:BaseActivity";

    protected View mContentView;

    /**
     * This field is null until initializeView runs in onCreate, and every forwarding method below
     * dereferences it.
     */
    protected InterstitialWebView mMagazineWebViewContainer;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mMagazineWebViewContainer.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // When handleBack returns true the web view has consumed back; only otherwise does the
        // activity finish.
        if (!mMagazineWebViewContainer.handleBack()){
            super.onBackPressed();
        }
    }

    public View initializeView() {
        // The URL stays empty when the intent has no extras or no value under URL_BUNDLE_KEY, and
        // the empty string is still passed to loadUrl.
        String url = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            url = bundle.getString(URL_BUNDLE_KEY, "");
        }
        DebugLog.debug(TAG, "initializeView: url=" + url);
        // This activity serves as the MagazineHost, and no events listener is given.
        mMagazineWebViewContainer = new InterstitialWebView(this, null);
        // Registering this activity makes onFullScreenOpened and onFullScreenClosed run when a
        // video enters and leaves full screen.
        mMagazineWebViewContainer.setFullScreenVideoCallback(this);
        mMagazineWebViewContainer.getWebView().loadUrl(url);
        return mMagazineWebViewContainer.getView();
    }

    public boolean isFullScreenEnabled() {
        return true;
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContentView = initializeView();
        setContentView(mContentView);
    }


    @Override
    public void onResume() {
        super.onResume();
        mMagazineWebViewContainer.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMagazineWebViewContainer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView itself, not only the container, after the activity's own teardown.
        mMagazineWebViewContainer.webView.destroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onFullScreenOpened() {
        // First works out the screen's current orientation from the configuration plus the display
        // rotation, then chooses what to request.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int configOrientation = getResources().getConfiguration().orientation;
        int requestedOrientation;
        if (Configuration.ORIENTATION_PORTRAIT == configOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            // Example: a portrait configuration with rotation 90 or 180 gives REVERSE_PORTRAIT,
            // while rotation 0 keeps PORTRAIT. Neither is landscape, so LANDSCAPE is requested
            // below.
            switch(rotation) {
                case Surface.ROTATION_90:
                case Surface.ROTATION_180:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
            }
        } else if (Configuration.ORIENTATION_LANDSCAPE == configOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // Example: landscape with rotation 270 gives REVERSE_LANDSCAPE, which leads to
            // SCREEN_ORIENTATION_LOCKED and keeps the screen as it is.
            switch (rotation) {
                case Surface.ROTATION_180:
                case Surface.ROTATION_270:
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
            }
        } else {
            // A square or undefined configuration lands here and, since the result is not
            // landscape, also ends up requesting LANDSCAPE.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        }

        // Non-landscape screens switch to landscape; landscape screens keep their current orientation
        if ((requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) &&
                (requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    @Override
    public void onFullScreenClosed() {
        // USER lets orientation follow the user's preference again, which drops the landscape or
        // locked request.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public WebView getWebView() {
        return mMagazineWebViewContainer.getWebView();
    }
}
