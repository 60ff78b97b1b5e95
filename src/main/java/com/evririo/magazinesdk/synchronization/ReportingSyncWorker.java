package com.evririo.magazinesdk.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;

import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.utils.DebugLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Non-public: Marking that a reporting sync is happening, and reset the busy flag when possible.
 */
final class ReportingSyncWorker implements Handler.Callback {

    /**
     * Static, so every worker instance shares one busy flag; set by markBusy and cleared only when
     * this callback receives message 1.
     */
    private static AtomicBoolean busy = new AtomicBoolean(false);
    Context context;
    Handler handler;

    public ReportingSyncWorker(Context context) {
        this.context = context;

        // Handler(Callback) binds to the calling thread's looper, so the constructor must run on a
        // thread that has one.
        handler = new Handler(this); // with handler callback implementation
    }

    static long getNextSyncTime(Context context) {
        SharedPreferences prefs = SyncService.getPreferences(context);
        EnvironmentConfig env = EnvironmentConfig.load(context);

        // NOTE: retry interval defaults to env.reportingInterval
        final long reportingInterval = env.reportingInterval * DateUtils.MINUTE_IN_MILLIS; // env.reportingInterval is in minutes
        // the stored retry interval is already in milliseconds
        final long retryInterval = prefs.getLong("reporting_sync_retry_interval", reportingInterval);

        // Stored as elapsedRealtime, so a value from before a reboot is compared against a clock
        // that restarted at zero.
        long lastSyncRunAt = prefs.getLong("last_performed_reporting_sync_since_boot", -1);
        if (lastSyncRunAt > 0) {
            // The shorter of the two intervals wins: with reporting 60 min and retry 15 min, the
            // next sync is the last run plus 15 minutes.
            lastSyncRunAt += Math.min(reportingInterval, retryInterval);
        } else {
            // no sync was performed yet: start a new period now
            lastSyncRunAt = SystemClock.elapsedRealtime();
        }

        return lastSyncRunAt;
    }

    static void markBusy() {
        busy.set(true);
    }

    public static boolean isBusy() {
        return busy.get();
    }

    /**
     * Handle message.
     * <br>
     * <i>NOTE</i>: Not all messages are handled here.
     *
     * @param message
     * @return true if the message was handled
     */
    @Override
    public final boolean handleMessage(Message message) {
        boolean handled = true;
        switch (message.what) {
            // Only this message clears the busy flag; any other what value returns false so
            // another callback can take it.
            case 1: // reporting sync finished
                busy.set(false);
                DebugLog.debug("MzSdk:Sync", "ReportingSyncWorker: marked as not busy");
                break;

            default:
                handled = false;
        }
        return handled;
    }
}
