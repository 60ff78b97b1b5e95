/*
 * Downloads the APK through Android's DownloadManager into the app's external files directory. The
 * enqueued download id is saved so progress can be checked across process restarts. startDownload
 * enables DownloadManagerBroadcastReceiver, enqueues the request and saves state. The receiver
 * later calls onDownloadManagerFinished, which reads the final status and either passes the file
 * on for install or reports failure. A download id of 0 means no download is tracked.
 */
package com.evririo.silentupgrade.agent;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.evririo.silentupgrade.ResourceIds;

import java.io.File;
import java.net.URL;

final class SystemDownloader extends BaseDownloader {
    private static final String TAG = SystemDownloader.class.getSimpleName();

    private static final String PREF_DOWNLOAD_ID = "download_id_key";

    /**
     * Restored by readState from the superclass constructor; 0 when nothing was saved.
     */
    private long downloadId;

    public SystemDownloader(Context context) {
        super(context);
    }

    /**
     * This method checks whether {@link android.app.DownloadManager} can be used: external storage must be
     * mounted and both external storage permissions must be granted.
     *
     * @param context The current Context or Activity that this method is called from.
     * @return true if {@link android.app.DownloadManager} can be used and false otherwise.
     */
    public static boolean isDownloadManagerUsable(Context context) {
        // Only MEDIA_MOUNTED counts; read-only or missing storage makes this false.
        boolean sdCardWritable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        boolean hasWriteExternalStoragePermission = AppUtils.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean hasReadExternalStoragePermission = AppUtils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);

        return sdCardWritable &&
                hasReadExternalStoragePermission &&
                hasWriteExternalStoragePermission;
    }

    /**
     * Without this permission the download shows a visible notification instead of a hidden one.
     */
    private boolean canDownloadWithoutNotification() {
        return AppUtils.hasPermission(context, "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION");
    }

    private DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Paused, pending and running map to DOWNLOAD_IN_PROGRESS, successful maps to
     * DOWNLOAD_ALREADY_COMPLETED, and failed or no row stay DOWNLOAD_NEW, which makes
     * BaseDownloader start over.
     */
    private DownloadStatus queryDownloadStatus() {
        DownloadManager downloadManager = getDownloadManager();
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        DownloadStatus result = DownloadStatus.DOWNLOAD_NEW;
        Cursor cursor = downloadManager.query(query);
        try {
            // No row for the id leaves the result at DOWNLOAD_NEW.
            if (cursor.moveToFirst()) {
                switch (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                    case DownloadManager.STATUS_PAUSED:
                    case DownloadManager.STATUS_PENDING:
                    case DownloadManager.STATUS_RUNNING:
                        Log.d(TAG, "checkDownloadInProgressStatus() - download is still in progress");
                        result = DownloadStatus.DOWNLOAD_IN_PROGRESS;
                        break;

                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d(TAG, "checkDownloadInProgressStatus() - download was already done");
                        result = DownloadStatus.DOWNLOAD_ALREADY_COMPLETED;
                        break;

                    default:
                        Log.d(TAG, "checkDownloadInProgressStatus() - download failed/invalid. need to restart");
                        // Need to restart the download so we start it again.
                        break;
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if reading the status throws.
            cursor.close();
        }
        return result;
    }

    @Override
    protected final void putState(SharedPreferences.Editor editor) {
        editor.putLong(PREF_DOWNLOAD_ID, downloadId);
    }

    @Override
    protected final void readState(SharedPreferences preferences) {
        downloadId = preferences.getLong(PREF_DOWNLOAD_ID, 0);
    }

    public boolean isSameDownload(long id) {
        Log.d(TAG, String.format("isSameDownload - mDownloadId == %s, id == %s", downloadId, id));
        // Excluding 0 keeps broadcasts without a download id, and a downloader with nothing
        // tracked, from ever matching.
        return downloadId != 0 && downloadId == id;
    }

    @Override
    protected final void clearState(SharedPreferences.Editor editor) {
        // DownloadManager.remove drops the entry and its file; the field is then zeroed so
        // isSameDownload stops matching.
        if (downloadId != 0) {
            getDownloadManager().remove(downloadId);
            downloadId = 0;
        }
        editor.remove(PREF_DOWNLOAD_ID);
    }

    @Override
    protected final DownloadStatus checkDownloadStatus() {
        DownloadStatus result = DownloadStatus.DOWNLOAD_NEW;
        Log.d(TAG, String.format("isFileComplete() - mid = %s, DOWNLOAD_DEFAULT_ID = %s", downloadId, 0L));

        // With no saved id there is nothing to query, so a new download is needed.
        if (downloadId != 0) {

            result = queryDownloadStatus();
        }
        return result;
    }

    @Override
    protected final void startDownload() {

        final URL url = upgradeInfo.getUrl();
        final Resources res = context.getResources();

        // No roaming, saved under the external files directory with the same name getFilePath
        // builds, and hidden from the Downloads UI.
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()))
                .setAllowedOverRoaming(false)
                .setDestinationInExternalFilesDir(context, null, File.separator + fileName)
                .setVisibleInDownloadsUi(false);

        if (canDownloadWithoutNotification()) {
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        } else {
            String applicationName = "";
            try {
                PackageManager pm = context.getPackageManager();
                // The label of the package being upgraded goes into the notification title; if it
                // isn't found the title gets an empty name.
                applicationName = pm.getApplicationLabel(pm.getApplicationInfo(upgradeInfo.getAppPackage(), 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // keep the empty name
            }

            request.setTitle(res.getString(ResourceIds.StringIds.upgrade_download_notification_title, applicationName))
                    .setDescription(res.getString(ResourceIds.StringIds.upgrade_download_notification_description))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
        }

        if (upgradeInfo.isWifiOnly()) {
            Log.d(TAG, "startDownload() - allowed networks - WiFi only");

            // Restricts the download to Wi-Fi and also forbids metered connections.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
                    .setAllowedOverMetered(false);
        }

        // Enabled before enqueueing so a download that finishes quickly still reaches the
        // receiver.
        DownloadManagerBroadcastReceiver.enableReceiver(context);

        // The id is saved at once so a receiver running in a new process can match the completion
        // broadcast.
        downloadId = getDownloadManager().enqueue(request);
        Log.d(TAG, "startDownload() - queued download with DownloadManager");

        saveState();
    }

    @Override
    protected final void resumeDownload() {
        Log.d(TAG, "resumeDownload() - enabling receiver to get download complete from DownloadManager");
        // Only re-enables the receiver; DownloadManager keeps running the download itself.
        DownloadManagerBroadcastReceiver.enableReceiver(context);
    }

    @Override
    protected final String getFilePath() {
        // Must match the destination set in startDownload, since the installer and the chmod both
        // use this path.
        return context.getExternalFilesDir(null) + File.separator + fileName;
    }

    /**
     * will be called once the {@link android.app.DownloadManager} has finished with this download.
     * On success this triggers the installation process.
     * In case of failure, {@link #onDownloadFailed(String)} will be called with the failure reason.
     */
    public void onDownloadManagerFinished() {

        DownloadManager downloadManager = getDownloadManager();
        // Looks up the saved id; if it was cleared to 0, no row is expected.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        try {

            if (cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    //chmod file
                    final File apkFile = new File(getFilePath());
                    // Same chmod as InternalDownloader, making the file readable by all users
                    // before install.
                    Runtime.getRuntime().exec("chmod 644 " + apkFile.getAbsolutePath()).waitFor();
                    onDownloadSucceeded();
                } else if (status == DownloadManager.STATUS_FAILED) {
                    int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                    onDownloadFailed("DownloadManager_error=" + reason);
                }
            } else {
                Log.d(TAG, "onDownloadManagerFinished() - empty download result.");
            }

        } catch (Exception e) {
            // Exceptions are only printed here and no failure intent is sent.
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }

    @Override
    public String getName() {
        // This name is passed to UpgradeTracker.downloadEvent.
        return "DownloadManager";
    }
}
