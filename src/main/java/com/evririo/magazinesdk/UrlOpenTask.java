package com.evririo.magazinesdk;

import android.content.Context;
import android.text.TextUtils;

import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.synchronization.BaseMagazineRequest;

import java.util.NoSuchElementException;

/**
 * Task for delivering the magazine URL as-is
 *
 * @see BaseMagazineRequest
 */
final class UrlOpenTask extends BaseMagazineRequest<MagazineUrl> {

    /**
     * Constructs UrlOpenTask instance
     *
     * @param callback    Callback to notify of success and failure
     * @param context     Context to use
     * @param openMethod Method used to open the magazine
     */
    public UrlOpenTask(Magazine.Callback<MagazineUrl> callback, Context context,
                       Magazine.OpenMethod openMethod) {
        // "URL" is this request type's label passed to the base class.
        super(callback, context, "URL", openMethod);
    }

    @Override
    public final void execute() {
        boolean isError = false;
        // The callback is held weakly; if it has been collected, nothing is delivered, yet the
        // response is still tracked as a success.
        Magazine.Callback<MagazineUrl> callback = callbackRef.get();
        if (null != callback) {
            // The URL from config is delivered unchanged, with no token replacement.
            final String magazineUrl = UrlConfig.load(context).url;
            // A null or empty URL is reported through fail, and the isError flag suppresses
            // success tracking.
            if (TextUtils.isEmpty(magazineUrl)) {
                fail(new NoSuchElementException("Magazine URL is empty or missing"));
                isError = true;
            } else {
                callback.success(new MagazineUrl(magazineUrl));
            }
        }

        if (!isError) {
            trackResponse(Boolean.TRUE, null);
        }
    }
}
