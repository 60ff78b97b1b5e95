/*
 * Extends the shared web view with two JavaScript bridges, one for configuration and one for SDK
 * events, and makes itself the owner of popup windows. Setting its own interstitial field lets
 * onCreateWindow in the base class accept new windows. Each popup created that way is then shown
 * here in a dialog fragment, replacing any dialog already open.
 */
package com.evririo.magazinesdk.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;

import com.evririo.magazinesdk.MagazineEventsListener;
import com.evririo.magazinesdk.interstitials.WebViewAdMediator;

public final class InterstitialWebView extends MagazineWebView {
    WebViewDialogFragment dialog;
    private MagazineSdkEventsBridge eventsBridge;

    public InterstitialWebView(MagazineHost host, MagazineEventsListener eventListener) {
        super(host);
        /**
         * JavaScript interface that provides Magazine configuration details to web page
         */
        getWebView().addJavascriptInterface(new MagazineSettingsBridge(host.getHostActivity().getApplicationContext()), MagazineSettingsBridge.JAVASCRIPT_BRIDGE_NAME);
        /**
         * JavaScript interface that connects the web page with the Magazine events listener
         */
        eventsBridge = new MagazineSdkEventsBridge(host.getHostActivity().getApplicationContext(), eventListener, this);
        getWebView().addJavascriptInterface(eventsBridge, MagazineSdkEventsBridge.JAVASCRIPT_BRIDGE_NAME);
        // Without this, onCreateWindow would return false and the page's requests for new windows
        // would be refused.
        interstitial = this;
    }

    @Override
    public final View getView() {
        // The base class returns null here; this view is itself the content to embed.
        return this;
    }

    public final void setWebViewAdMediator(WebViewAdMediator mediator) {
        eventsBridge.setWebViewAdMediator(mediator);
    }

    public final void showWebViewDialog(MagazineWebView popupView) {
        if (dialog != null) {
            dialog.dismiss();
        }
        // The popup points back here so its own onCloseWindow can find and dismiss this dialog.
        popupView.interstitial = this;
        dialog = WebViewDialogFragment.newInstance(popupView);
        FragmentManager fragmentManager = host.getHostActivity().getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Removing any fragment still registered under the same tag, in the same transaction,
        // makes the new dialog replace the old one rather than stack on top of it.
        Fragment previousDialog = fragmentManager.findFragmentByTag("com.evririo.magazinesdk.WebViewWindowDialog");
        if (previousDialog != null) {
            transaction.remove(previousDialog);
        }
        dialog.show(transaction, "com.evririo.magazinesdk.WebViewWindowDialog");
    }

}
