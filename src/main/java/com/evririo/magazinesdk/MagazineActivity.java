package com.evririo.magazinesdk;

import android.content.Context;
import android.content.Intent;

/**
 * SDK default Activity implementation. Activity that renders the magazine content
 * in an {@code android.webkit.WebView} instance.
 */
 public final class MagazineActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity context such as the
     * application.
     */
    static IntentBuilder createIntentBuilder(final String url) {
        return new IntentBuilder() {
            @Override
            public final Intent build(Context context) {
                Intent intent = new Intent(context, MagazineActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(URL_BUNDLE_KEY, url);
                return intent;
            }
        };
    }
}
