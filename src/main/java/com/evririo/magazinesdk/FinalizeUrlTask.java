/*
 * Resolves tokens in a stored URL and gives the caller an IntentBuilder that opens the result in
 * NotificationReaderActivity. The resolver, callback and URL are fixed at construction and used
 * when the task runs.
 */
package com.evririo.magazinesdk;

import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.notifications.NotificationReaderActivity;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.UserInfoTokenReplacer;

/**
 * Task for finalizing the reader URL and handing out an intent builder for it
 */
final class FinalizeUrlTask extends Task {

    private UserInfoTokenReplacer urlResolver;
    private Magazine.Callback<IntentBuilder> callback;
    private String url;

    FinalizeUrlTask(UserInfoTokenReplacer urlResolver, Magazine.Callback<IntentBuilder> callback, String url) {
        this.urlResolver = urlResolver;
        this.callback = callback;
        this.url = url;
    }

    /**
     * Any exception from token replacement or from callback.success goes to callback.error and is
     * then rethrown, so a callback can receive success and then error.
     */
    private Void finalizeUrl() throws Exception {
        try {

            final String finalUrl = urlResolver.replaceTokens(url);

            DebugLog.debug("MzSdk:API", "FinalizeUrlAndGetReaderIntent.execute: finalUrl=" + finalUrl);

            // The builder captures the resolved URL and creates the intent only when build is
            // called, using whatever Context the caller passes.
            IntentBuilder intentBuilder = new IntentBuilder() {
                @Override
                public Intent build(Context context) {
                    return NotificationReaderActivity.getIntent(context, finalUrl);
                }
            };
            callback.success(intentBuilder);

            return null;
        } catch (final Exception ex) {
            callback.error(ex);
            throw ex;
        }
    }

    @Override
    public final Object doInBackground() throws Exception {
        return finalizeUrl();
    }
}
