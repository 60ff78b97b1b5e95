package com.evririo.magazinesdk.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.synchronization.ConnectivityChecker;
import com.evririo.magazinesdk.utils.DebugLog;

/**
 * Enabled by NotificationScheduler only while a notification waits for the network. Once a
 * connectivity change leaves a network up, NotificationsService is told, and the scheduler
 * disables this receiver again and retries its timer notifications.
 */
public class NoticeConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A change that leaves the device offline keeps the receiver waiting.
        if (ConnectivityChecker.create(context).isNetworkAvailable()) {
            DebugLog.info("MzSdk:Notification", "Connectivity changed - network is available");
            NotificationsService.notifyConnectionEstablished(context);
        }
    }
}
