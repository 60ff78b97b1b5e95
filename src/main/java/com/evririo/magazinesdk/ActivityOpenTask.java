package com.evririo.magazinesdk;

import android.content.Context;
import android.text.TextUtils;

import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.synchronization.BaseMagazineRequest;

import java.util.NoSuchElementException;

/**
 * Task for delivering an intent builder of the magazine Activity
 *
 * @see BaseMagazineRequest
 */
final class ActivityOpenTask extends BaseMagazineRequest<IntentBuilder> {
    /**
     * Constructs ActivityOpenTask instance
     * @param callback Callback to notify of success and failure
     * @param context Context to use
     * @param openMethod Method used to open the magazine
     */
    ActivityOpenTask(Magazine.Callback<IntentBuilder> callback, Context context,
                     Magazine.OpenMethod openMethod) {
        // "Activity" is this request type's label passed to the base class.
        super(callback, context, "Activity", openMethod);
    }

    @Override
    public final void execute() {
        boolean isError = false;
        // The callback is held weakly; if it is gone, no work is done, but the response is still
        // tracked as a success.
        Magazine.Callback<IntentBuilder> callback = callbackRef.get();
        if (null != callback) {
            // The URL is reloaded from config on every execute, so later config changes take
            // effect.
            final String magazineUrl = UrlConfig.load(context).url;
            // A null or empty URL goes to fail and skips tracking the success.
            if (TextUtils.isEmpty(magazineUrl)) {
                fail(new NoSuchElementException("Magazine URL is empty or missing"));
                isError = true;
            } else {
                callback.success(MagazineActivity.createIntentBuilder(magazineUrl));
            }
        }

        // Tracking runs only when no error occurred, so a failure is never also reported as a
        // success.
        if (!isError) {
            trackResponse(Boolean.TRUE, null);
        }
    }
}
