/*
 * Receives DownloadManager completion broadcasts and hands the one for the stored download id to
 * SystemDownloader. SystemDownloader enables this component when it enqueues or resumes a
 * download, and onReceive disables it again once its own download is reported. Broadcasts for
 * other download ids are ignored.
 */
package com.evririo.silentupgrade.agent;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

public class DownloadManagerBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = DownloadManagerBroadcastReceiver.class.getSimpleName();

    public static void enableReceiver(Context context) {
        changeReceiverMode(context, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    private static void changeReceiverMode(Context context, int newMode) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        // The component is named from the application package and this class's canonical name, so
        // it points at this receiver.
        String receiverClassName = DownloadManagerBroadcastReceiver.class.getCanonicalName();
        ComponentName componentName = new ComponentName(packageName, receiverClassName);

        int oldMode = pm.getComponentEnabledSetting(componentName);
        Log.d(TAG, String.format("changeReceiverMode() - oldMode = %s, newMode = %s", oldMode, newMode));

        // DONT_KILL_APP keeps the app process running when the component state changes.
        pm.setComponentEnabledSetting(componentName, newMode, PackageManager.DONT_KILL_APP);
    }

    public static void disableReceiver(Context context) {
        changeReceiverMode(context, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The default of 0 can never match, since isSameDownload rejects an id of 0.
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Log.d(TAG, String.format("onReceive - intent = %s, id == %s", intent, id));

        // The constructor restores the saved download id from preferences, so the match works even
        // in a fresh process.
        SystemDownloader systemDownloader = new SystemDownloader(context);
        if (systemDownloader.isSameDownload(id)) {
            // Disabled before handing over, so later broadcasts aren't received until a new
            // download enables it again.
            disableReceiver(context);
            Log.d(TAG, "onReceive() - received DOWNLOAD_COMPLETE from our download. id == " + id);
            systemDownloader.onDownloadManagerFinished();
        }
    }
}
