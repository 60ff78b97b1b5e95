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
        getWebView().addJavascriptInterface(new MagazineSettingsBridge(host.getHostActivity().getApplicationContext()), "MagazineSettings");
        /**
         * JavaScript interface that connects the web page with the Magazine events listener
         */
        eventsBridge = new MagazineSdkEventsBridge(host.getHostActivity().getApplicationContext(), eventListener, this);
        getWebView().addJavascriptInterface(eventsBridge, "MagazineSdkEventsBridge");
        interstitial = this;
    }

    @Override
    public final View getView() {
        return this;
    }

    public final void setWebViewAdMediator(WebViewAdMediator mediator) {
        eventsBridge.setWebViewAdMediator(mediator);
    }

    public final void showWebViewDialog(MagazineWebView host) {
        if (dialog != null) {
            dialog.dismiss();
        }
        host.interstitial = this;
        dialog = WebViewDialogFragment.newInstance(host);
        final WebViewDialogFragment dialogFragment = dialog;
        FragmentManager fragmentManager = this.host.getHostActivity().getFragmentManager();
        FragmentTransaction beginTransaction = fragmentManager.beginTransaction();
        Fragment findFragmentByTag = fragmentManager.findFragmentByTag("com.evririo.magazinesdk.WebViewWindowDialog");
        if (findFragmentByTag != null) {
            beginTransaction.remove(findFragmentByTag);
        }
        dialogFragment.show(beginTransaction, "com.evririo.magazinesdk.WebViewWindowDialog");
    }

}
