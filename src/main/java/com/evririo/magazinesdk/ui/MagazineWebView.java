/*
 * Wraps a WebView in a layout with swipe-to-refresh, an error view with a refresh button and a
 * dots loading animation, and reacts to callbacks that its WebViewClient and WebChromeClient
 * forward through the WebViewListener interface. Loading state flows from those clients into
 * setLoading and setErrorViewVisible, which hide the dots and re-enable refresh. Fullscreen video
 * is attached inside this frame for popups, or to the activity's decor view with the system bars
 * hidden. New windows are opened only when an InterstitialWebView owns this view, and each becomes
 * a popup MagazineWebView shown in that owner's dialog. The host must forward activity results,
 * back presses and the pause, resume and destroy calls.
 */
package com.evririo.magazinesdk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;

public class MagazineWebView extends FrameLayout
        implements Handler.Callback, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, WebViewListener,
                MagazineView, LoadingIndicator {

    /**
     * This field is used in order to save the current page in this webview because it can be changed
     */
    public String currentUrl;
    /**
     * Loaded by doUpdateVisitedHistory on the next history update that is not a reload, then
     * cleared.
     */
    public String pendingUrl;

    /**
     * Owner of the popup dialogs. While it is null, onCreateWindow refuses new windows and
     * onCloseWindow does nothing.
     */
    InterstitialWebView interstitial;
    /**
     * True only for views made in onCreateWindow. It decides whether fullscreen video goes inside
     * this frame or onto the activity's decor view.
     */
    private boolean popup = false;

    /**
     * Set by onFileChooserRequested and kept until the matching activity result arrives.
     */
    private FileChooserCallbacks fileChooserCallback;
    
    // hold on to the exit video thingy
    private WebChromeClient.CustomViewCallback customViewCallback;
    // hold on to the video thingy
    private View customView;

    private FullScreenVideoCallback fullScreenCallback;
    
    private View errorView;

    protected MagazineHost host;
    
    private View refreshButton;

    private DotsLoadingView loadingDots;
    
    private SdkSwipeToRefreshLayout refreshLayout;
    private MagazineWebViewClient webClient;
    /**
     * Holds the host and the system UI flags saved before fullscreen video, so they can be
     * restored on hide.
     */
    private HostHolder systemUiHelper;
    /**
     * Read once at construction; while it is false, notifyAdResult ignores ad results.
     */
    private boolean adTriggerEnabled;
    public WebView webView;

    public MagazineWebView(MagazineHost host) {
        super(host.getHostActivity());
        this.host = host;
        systemUiHelper = new HostHolder(host);
        View view = inflate(host.getHostActivity(), ResourceIds.LayoutIds.mz_sdk_webview_layout, this);
        webView = view.findViewById(ResourceIds.IdIds.mz_sdk_webview);
        webView.setDownloadListener(new DownloadStartListener(getContext().getApplicationContext()));
        webView.setWebChromeClient(new WebChromeForwarder(getContext().getApplicationContext(), this));
        /**
          * webview wih client which takes care of user actions
          */
        webClient = new MagazineWebViewClient(this, getContext().getApplicationContext());
        webView.setWebViewClient(webClient);

        errorView = view.findViewById(ResourceIds.IdIds.mz_sdk_error_view);
        refreshButton = errorView.findViewById(ResourceIds.IdIds.mz_sdk_refresh_button);
        refreshButton.setOnClickListener(this);

        loadingDots = view.findViewById(ResourceIds.IdIds.mz_sdk_animated_dots);
        
        refreshLayout = view.findViewById(ResourceIds.IdIds.mz_sdk_swipe_to_refresh_container);
        refreshLayout.setEnabled(host.isPullToRefreshEnabled());
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(ResourceIds.ColorIds.mz_sdk_progress_color);
        refreshLayout.setCanChildScrollUpCallback(new SdkSwipeToRefreshLayout.CanChildScrollUpCallback() {
            @Override
            public final boolean canChildScrollUp() {
                // Swipe-to-refresh starts only when the page is scrolled to the top; any vertical
                // scroll lets the gesture scroll the page instead.
                return webView.getScrollY() > 0;
            }
        });

        Context context = getContext();
        // The stored preference wins, and the boolean resource is used only when the key is
        // absent.
        adTriggerEnabled = CustomizationPrefs.getPreferences(context).getBoolean
                ("sdk_web_ad_trigger_enabled_key", context.getResources().getBoolean(ResourceIds.BoolIds.mz_sdk_web_ad_trigger_enabled_def_value));
    }

    private void reloadPage() {
        // Cleared first so that onPageFinished of the reload hides the error view, unless the
        // reload fails again.
        webClient.pageErrored = false;
        webView.reload();
    }

    public final void notifyAdResult(int nativeError) {
        if (adTriggerEnabled) {
            // The client fires the page event only once this result has arrived and a page has
            // finished loading without error, so calling this before the page loads still works.
            webClient.nativeAdError = nativeError;
            webClient.adTriggered = true;
            webClient.triggerInterstitial(webView);
        }
    }

    @Override
    public View getView() {
        return null;
    }

    public WebView getWebView() {
        return webView;
    }

    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 115 is the request code that onFileChooserRequested passes. Results with other codes, or
        // with no chooser pending, are ignored.
        if (115 == requestCode && fileChooserCallback != null) {
            FileChooserCallbacks callbacks = fileChooserCallback;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // parseResult yields null when the user cancels, so the page gets no file.
                callbacks.filePathsCallback.onReceiveValue(
                        WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else {
                // Older platforms take a single Uri, which is null on cancel or when no data comes
                // back.
                Uri uri = intent != null && resultCode == Activity.RESULT_OK ? intent.getData() : null;
                callbacks.fileCallback.onReceiveValue(uri);
            }
            // Cleared so that each chooser callback receives exactly one value.
            fileChooserCallback = null;
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ResourceIds.IdIds.mz_sdk_refresh_button) {
            // Stays disabled until setLoading(false) or setErrorViewVisible re-enables it, so
            // repeated taps do not stack reloads.
            refreshButton.setClickable(false);
            reloadPage();
            loadingDots.setVisibility(View.VISIBLE);
        }
    }

    // video enters fullscreen
    @Override
    public final void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        this.customViewCallback = callback;
        this.customView = view;
        this.customView.setBackgroundColor(Color.BLACK);
        // Inside a popup dialog, the video covers only this frame; otherwise it covers the whole
        // activity window.
        if (popup) {
            addView(customView);
        } else {
            ((ViewGroup)host.getHostActivity().getWindow().getDecorView()).addView(customView);
            HostHolder holder = this.systemUiHelper;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                View decorView = holder.host.getHostActivity().getWindow().getDecorView();
                // The current flags are saved so onHideCustomView can restore exactly what the app
                // had before.
                holder.systemUiVisibility = decorView.getSystemUiVisibility();
                // immersive sticky fullscreen, hiding status and navigation bars
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
        if (fullScreenCallback != null) {
            fullScreenCallback.onFullScreenOpened();
        }
    }

    // get out of full screen
    @Override
    public final void onHideCustomView() {
        // Only a view that is shown gets removed, but the callback below is still notified when no
        // view is attached.
        if (customView != null) {
            if (popup) {
                removeView(customView);
            } else {
                ((ViewGroup)host.getHostActivity().getWindow().getDecorView()).removeView(customView);
                HostHolder holder = this.systemUiHelper;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    holder.host.getHostActivity().getWindow().getDecorView()
                            .setSystemUiVisibility(holder.systemUiVisibility);
                }
            }
            customView = null;
            if (fullScreenCallback != null) {
                    fullScreenCallback.onFullScreenClosed();
            }
        }
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            // Cleared so a second hide does not notify the same callback again.
            customViewCallback = null;
            return;
        }
    }

    @Override
    public final void onCloseWindow(WebView view) {
        if (interstitial != null) {
            // onCreateWindow set this tag to the popup wrapper, so this finds the MagazineWebView
            // that asked to close.
            MagazineWebView magazineWebView = (MagazineWebView) view.getTag();
            final InterstitialWebView interstitialView = interstitial;
            magazineWebView.interstitial = null;
            // Only the dialog showing this popup is dismissed; a dialog already replaced by a
            // newer popup is left alone.
            if ((interstitialView.dialog != null) && (magazineWebView.equals(interstitialView.dialog.host))) {
                interstitialView.dialog.dismiss();
                interstitialView.dialog = null;
            }
            return;
        }
    }

    @Override
    public final void onFileChooserRequested(FileChooserCallbacks callback, String acceptType) {
        fileChooserCallback = callback;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // An empty accept type widens the chooser to any file type.
        intent.setType(acceptType.isEmpty() ? "*/*" : acceptType);
        host.getHostActivity().startActivityForResult(intent, 115);
    }
    
    @Override
    public final void loadUrl(String url) {
        currentUrl = url;
        getWebView().loadUrl(url);
    }

    @Override
    public final void setLoading(boolean loading) {
        // Only the end of loading changes the UI. A true value leaves everything as it is, and
        // onClick is what shows the dots.
        if (!loading) {
            refreshLayout.setRefreshing(false);
            refreshButton.setClickable(true);
            loadingDots.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean onCreateWindow(Message resultMsg) {
        // Returning false makes the WebView drop the request for a new window.
        if (interstitial == null) {
            return false;
        }
        MagazineWebView magazineWebView = new MagazineWebView(host);
        magazineWebView.popup = true;
        magazineWebView.getWebView().setTag(magazineWebView);
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(magazineWebView.getWebView());
        // Sending the message hands the new WebView to the page that opened it, before the dialog
        // is shown.
        resultMsg.sendToTarget();
        interstitial.showWebViewDialog(magazineWebView);
        return true;
    }

    @Override
    public void onRefresh() {
        reloadPage();
    }
    
    public void setFullScreenVideoCallback(FullScreenVideoCallback fullScreenCallback) {
        this.fullScreenCallback = fullScreenCallback;
    }

    @Override
    public final void setErrorViewVisible(boolean visible) {
        errorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        // Re-enabled on every update so a failed reload can be retried.
        refreshButton.setClickable(true);
    }

    @Override
    public final void doUpdateVisitedHistory(boolean isReload) {
        if (pendingUrl != null && !isReload) {
            loadUrl(pendingUrl);
            pendingUrl = null;
        }
    }

    @Override
    public final boolean handleBack() {
        boolean handled = true;
        // Fullscreen video is closed first, then page history is walked. The result is false only
        // when neither applies, so the caller can handle back itself.
        if (customView != null) {
            onHideCustomView();
        } else if (webView.canGoBack()) {
            // Cleared so the previous page is not shown with a stale error view.
            webClient.pageErrored = false;
            webView.goBack();
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public final void onDestroy() {
        webView.destroy();
    }

    @Override
    public final void onResume() {
        webView.onResume();
        webView.resumeTimers();
        loadingDots.startAnimation();
    }

    @Override
    public final void onPause() {
        webView.onPause();
        // The dots animation is cancelled here and restarted in onResume.
        loadingDots.animator.cancel();
    }

    @Override
    public final void hideLoading() {
        loadingDots.setVisibility(View.GONE);
    }

}
