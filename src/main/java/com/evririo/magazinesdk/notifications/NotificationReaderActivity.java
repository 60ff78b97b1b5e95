package com.evririo.magazinesdk.notifications;

import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.BaseActivity;

/**
 * Shows the content of a notification (or a reader URL the host asks for) in the SDK web view.
 */
public final class NotificationReaderActivity extends BaseActivity {

    /**
     * FLAG_ACTIVITY_NEW_TASK lets NotificationsService start it from the service context.
     */
    public static Intent getIntent(Context context, String url) {
        Intent intent = new Intent(context, NotificationReaderActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(URL_BUNDLE_KEY, url);
        return intent;
    }
}
