package com.evririo.magazinesdk.synchronization;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evririo.magazinesdk.utils.DebugLog;

/**
 * Enabled by SyncService only while a sync waits for the network. Once a connectivity change
 * leaves a network up, SyncService disables it again and reschedules the sync.
 */
public class ConnectivityReciever extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // A change that leaves the device offline keeps the receiver waiting.
        if (ConnectivityChecker.create(context).isNetworkAvailable()) {
            DebugLog.debug("MzSdk:Sync", "Connectivity changed - network is available");
            SyncService.onConnectionEstablished(context);
        }
    }
}
