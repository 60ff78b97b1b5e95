package com.evririo.magazinesdk.synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.utils.DebugLog;

/**
 * Hands BOOT_COMPLETED to SyncService, which drops its since-boot stamps and schedules the next
 * sync.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            DebugLog.debug("MzSdk:Sync", "Boot completed");
            SyncService.handleBootComplete(context);
        }
    }
}
