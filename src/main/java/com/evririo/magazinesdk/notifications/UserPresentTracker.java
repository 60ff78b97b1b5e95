package com.evririo.magazinesdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.utils.DebugLog;

/**
 * Enabled by NotificationsService only while the shortcut or waiting notifications need it. When
 * the user unlocks the device it starts the service again, in case the system has stopped it.
 */
public class UserPresentTracker extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
            DebugLog.debug("MzSdk:NoticeService", "User present - keeping the notification service running");
            NotificationsService.startNotificationsService(context);
        }
    }
}
