/*
 * Tracks whether a main sync is running and hands its outcome to waiting callbacks. The busy flag
 * and the callback list are static, so every instance and SyncService's static helpers share them.
 * SyncService marks the worker busy before queueing work and runs the sync on its worker thread.
 * It then posts message 1 (success) or 2 (failure, with the exception as obj) to this handler,
 * which notifies and drops every callback and then clears the flag. getNextSyncTime and
 * hasSuccessfulSync read the stamps that SyncService writes to its preferences.
 */
package com.evririo.magazinesdk.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.utils.DebugLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the busy state of the main sync and notifies registered callbacks of its result.
 */
final class MainSyncWorker implements Handler.Callback {
    Context context;
    Handler handler;

    private static List<BaseMagazineRequest> callbacks = new ArrayList<>();
    private static AtomicBoolean busy = new AtomicBoolean(false);

    public MainSyncWorker(Context context) {
        this.context = context;
        // The no-argument Handler binds to the looper of the constructing thread. SyncService
        // builds the worker in onCreate, so messages are handled on the service's main thread
        // rather than the sync thread.
        handler = new Handler(this);
    }

    static long getNextSyncTime(Context context) {
        SharedPreferences preferences = SyncService.getPreferences(context);
        final long envRefreshInterval = EnvironmentConfig.load(context).envRefresh * DateUtils.MINUTE_IN_MILLIS;
        // the stored retry interval is already in milliseconds
        final long retryInterval = preferences.getLong("sync_retry_interval", envRefreshInterval);
        final long lastSyncSinceBoot = preferences.getLong("last_performed_sync_since_boot", -1);
        // Example: envRefresh 60 gives 3,600,000 ms, and after one failed sync the stored retry is
        // 1,500,000 ms, so the next sync is due 25 minutes after the last attempt. With no stored
        // attempt (-1, for example after boot clears it) the current time is returned, meaning the
        // sync is due now.
        return lastSyncSinceBoot > 0 ? lastSyncSinceBoot + Math.min(envRefreshInterval, retryInterval) : SystemClock.elapsedRealtime();
    }

    static void markBusy() {
        busy.set(true);
    }

    public static void addCallback(final BaseMagazineRequest callback) {
        synchronized (callbacks) {
            callbacks.add(callback);
        }
    }

    /**
     * Each callback is called exactly once and then removed, so a caller that wants a later result
     * must register again. The lock keeps additions from other threads out while the list is
     * walked.
     */
    private static void notifyCallbacks(boolean isSuccessful, final Exception executionFailure) {
        synchronized (callbacks) {
            Iterator<BaseMagazineRequest> iterator = callbacks.iterator();
            while (iterator.hasNext()) {
                BaseMagazineRequest callback = iterator.next();
                if (isSuccessful) {
                    DebugLog.debug("MzSdk:" + "Sync", "MainSyncWorker" + ": Invoked " + callback.getClass().getSimpleName() + " callback with success.");
                    callback.execute();
                } else {
                    DebugLog.debug("MzSdk:" + "Sync", "MainSyncWorker" + ": Invoked " + callback.getClass().getSimpleName() + " callback with fail. " + executionFailure.toString());
                    callback.fail(executionFailure);
                }
                iterator.remove();
            }
        }
    }

    public static boolean isBusy() {
        return busy.get();
    }

    static boolean hasSuccessfulSync(final Context context) {
        final long lastSuccessfulSync = SyncService.getPreferences(context).getLong("last_syccessfull_sync_utc", -1);
        DebugLog.debug("MzSdk:" + "Sync", "MainSync last successful sync time : " + lastSuccessfulSync);
        return lastSuccessfulSync > 0;
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case 1: {
                notifyCallbacks(true, null);
                // The flag is cleared only after the callbacks have run, so a callback that checks
                // isBusy still sees true.
                busy.set(false);
                NotificationsService.notifyShortcutInternalStateChanged(context);
                DebugLog.debug("MzSdk:" + "Sync", "MainSyncWorker" + ": marked as not busy");
                return true;
            }
            case 2: {
                notifyCallbacks(false, (Exception) msg.obj);
                busy.set(false);
                DebugLog.debug("MzSdk:" + "Sync", "MainSyncWorker" + ": marked as not busy");
                return true;
            }
        }
        return false;
    }
}
