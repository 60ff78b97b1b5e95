package com.evririo.magazinesdk;

import android.content.Context;
import android.text.TextUtils;

import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.synchronization.BaseMagazineRequest;

import java.util.NoSuchElementException;

/**
 * Task for delivering a builder of the magazine WebView presenter
 *
 * @see BaseMagazineRequest
 */
final class WebviewOpenTask extends BaseMagazineRequest<MagazineWebViewPresenter.Builder> {
    /**
     * Constructs WebviewOpenTask instance
     *
     * @param callback    Callback to notify of success and failure
     * @param context     Context to use
     * @param openMethod Method used to open the magazine
     */
    public WebviewOpenTask(Magazine.Callback<MagazineWebViewPresenter.Builder> callback, Context context,
                           Magazine.OpenMethod openMethod) {
        // "Webview" is this request type's label passed to the base class.
        super(callback, context, "Webview", openMethod);
    }

    @Override
    public final void execute() {
        boolean isError = false;
        // The callback is held weakly; if it is gone, nothing is delivered, but tracking still
        // records a success.
        Magazine.Callback<MagazineWebViewPresenter.Builder> callback = callbackRef.get();
        if (null != callback) {
            // The URL is read from config on each execute rather than cached, so updates apply at
            // once.
            final String magazineUrl = UrlConfig.load(context).url;
            // An empty or null URL fails with NoSuchElementException and skips success tracking
            // through isError.
            if (TextUtils.isEmpty(magazineUrl)) {
                fail(new NoSuchElementException("Magazine URL is empty or missing"));
                isError = true;
            } else {
                // The caller receives a builder holding the URL, and the presenter itself is
                // created by that builder.
                callback.success(new MagazineWebViewPresenter.Builder(magazineUrl));
            }
        }

        if (!isError) {
            trackResponse(Boolean.TRUE, null);
        }
    }
}
