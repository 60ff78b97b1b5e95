package com.evririo.silentupgrade.agent;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared logic for downloaders. The upgrade data and file name are persisted in SharedPreferences
 * so a download can be recognised after the process restarts.
 */
abstract class BaseDownloader implements Downloader {
    private static final String TAG = BaseDownloader.class.getSimpleName();

    /**
     * Both subclasses use the same preference keys, so only one download's state is kept at a
     * time.
     */
    private static final String PREF_DOWNLOAD_UPGRADE_INFO = "download_Setter_key";
    private static final String PREF_DOWNLOAD_FILENAME = "download_file_name_key";

    protected final Context context;
    private final SharedPreferences preferences;

    protected UpgradeInfo upgradeInfo;
    protected String fileName;

    protected BaseDownloader(Context ctx) {
        context = ctx;
        preferences = AppUtils.getPreferences(context);
        // Restores state in the constructor, so every new instance, including those made by
        // receivers, sees the last saved download.
        restoreState();
    }

    /**
     * starting a download can only be performed if we do not have a download for this data currently
     * in progress. This method asks the concrete downloader for the current status.
     *
     * @param data In case a download is already in progress, this describes the new data to be downloaded.
     * @return {@link DownloadStatus} enum value to indicate what actions are needed for this class
     */
    private DownloadStatus determineStatus(UpgradeInfo data) {
        File savedFile = new File(getFilePath());
        DownloadStatus result = DownloadStatus.DOWNLOAD_NEW;
        boolean savedFileExists = savedFile.exists();
        Log.d(TAG, String.format("determineStatus() - savedFileExists = %s, upgradeInfo = %s", savedFileExists, upgradeInfo != null));
        // A saved file alone is not enough; without saved data it cannot be matched to the request
        // and is started afresh.
        if (savedFileExists && upgradeInfo != null) { // there was a download before. check the new request against it.
            // getUrl() may return null for a malformed URL, which would throw here. Stored data
            // came from validated input.
            String currentUrl = upgradeInfo.getUrl().toString();
            String newUrl = data.getUrl().toString();
            Log.d(TAG, String.format("determineStatus() - currentUrl = %s, newUrl = %s", currentUrl, newUrl));
            if (newUrl.equals(currentUrl)) { // for the same data check if download already complete and if not, restart it.
                result = checkDownloadStatus();
            } // else - in case of new download, restart to begin in clean state for the new download.
        }
        return result;
    }

    public static Downloader createDownloader(Context context) {
        BaseDownloader downloader;
        if (SystemDownloader.isDownloadManagerUsable(context)) {
            Log.d(TAG, "Downloading using Android's DownloadManager");
            downloader = new SystemDownloader(context);
        } else {
            Log.d(TAG, "Downloading using internal downloader");
            downloader = new InternalDownloader(context);
        }
        return downloader;
    }

    /**
     * Cleans up both downloaders, because the one that was used is not recorded.
     */
    public static void cleanupAll(Context context) {
        Log.d(TAG, "cleanupAll() - starting cleanup");
        List<BaseDownloader> downloaders = new ArrayList<>();
        downloaders.add(new SystemDownloader(context));
        downloaders.add(new InternalDownloader(context));
        for (BaseDownloader downloader : downloaders) {
            downloader.cleanup();
        }
    }

    /**
     * deletes this downloader's saved data and the downloaded file, if it exists.
     */
    private void cleanup() {
        Log.d(TAG, "cleanup() - performing cleanup");
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(PREF_DOWNLOAD_UPGRADE_INFO);
        editor.remove(PREF_DOWNLOAD_FILENAME);
        // clearState runs before apply and may also cancel a DownloadManager entry, so the id must
        // still be loaded.
        clearState(editor);
        editor.apply();

        // getFilePath depends on fileName, so it should be called before fileName is changed.
        File savedFile = new File(getFilePath());
        if (savedFile.exists()) {
            boolean result = savedFile.delete();
            Log.d(TAG, "cleanup() - deleting file. was deleted = " + result);
        }
    }

    /**
     * adds the current upgrade object to the Shared Preferences to enable persistence.
     */
    protected void saveState() {
        // Persisted with Gson rather than Java serialization; restoreState reads it back with the
        // same library.
        String upgradeInfoJson = new Gson().toJson(upgradeInfo);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREF_DOWNLOAD_UPGRADE_INFO, upgradeInfoJson);
        editor.putString(PREF_DOWNLOAD_FILENAME, fileName);
        putState(editor);
        editor.apply();
    }

    /**
     * Writes the downloader specific state to the Shared Preferences.
     * @param editor - SharedPreferences editor
     */
    protected abstract void putState(SharedPreferences.Editor editor);

    /**
     * restores the saved upgrade object and the downloader specific state from the Shared Preferences.
     */
    protected void restoreState() {
        String upgradeInfoJson = preferences.getString(PREF_DOWNLOAD_UPGRADE_INFO, null);
        if (upgradeInfoJson != null) {
            upgradeInfo = new Gson().fromJson(upgradeInfoJson, UpgradeInfo.class);
            // The file name is restored only together with the data. Otherwise it stays null until
            // download() sets it.
            fileName = preferences.getString(PREF_DOWNLOAD_FILENAME, "");
        }
        // Subclass state is read even when no upgrade data was saved.
        readState(preferences);
    }

    /**
     * downloads the package described by data to the platform specific location.
     * upon success, the file is installed.
     *
     * @param data The upgrade data.
     */
    @Override
    public void download(UpgradeInfo data, String filename) {
        // Set before determineStatus, since the saved-file path is built from it.
        this.fileName = filename;
        DownloadStatus downloadStatus = determineStatus(data);
        switch (downloadStatus) {
            case DOWNLOAD_ALREADY_COMPLETED:
                Log.d(TAG, "saved apk passed all tests. Installing...");
                onDownloadSucceeded();
                break;

            case DOWNLOAD_IN_PROGRESS:
                Log.d(TAG, "Download is already in progress. resuming...");
                resumeDownload();
                break;

            case DOWNLOAD_NEW:
                Log.d(TAG, "No valid download found. Starting new download");
                // cleanup removes the persisted state of the previous download before new data is
                // assigned and saved by startDownload.
                cleanup();

                upgradeInfo = data;
                Log.d(TAG, String.format("downloading from %s to %s", upgradeInfo.getUrl(), getFilePath()));

                startDownload();
                break;
        }
    }

    protected abstract String getFilePath();

    protected abstract void startDownload();

    protected abstract void resumeDownload();

    /**
     * cleans up and asks {@link UpgradeService} to report the download failure.
     *
     * @param message Error to be reported.
     */
    protected void onDownloadFailed(String message) {
        // Cleanup runs first but leaves upgradeInfo in memory, so the failure intent still carries
        // it.
        cleanup();
        Log.d(TAG, "onDownloadFailed() - calling UpgradeService to report failure");
        Intent intent = UpgradeService.createDownloadFailedIntent(context, upgradeInfo, message);
        context.startService(intent);
    }

    /**
     * upon successful download, installs the file.
     */
    protected void onDownloadSucceeded() {
        // Saved so that a later request with the same URL finds the finished file and reuses it.
        saveState();
        Log.d(TAG, "onDownloadSucceeded() - calling UpgradeService to install");
        Intent intent = UpgradeService.createInstallIntent(context, upgradeInfo, getFilePath());
        context.startService(intent);
    }

    protected abstract void readState(SharedPreferences preferences);

    protected abstract void clearState(SharedPreferences.Editor editor);

    /**
     * Used for differentiating between the states of the download when trying to start it to determine
     * how to proceed.
     */
    protected enum DownloadStatus {
        /**
         * The download already exists and is complete.
         */
        DOWNLOAD_ALREADY_COMPLETED,
        /**
         * the download is currently in progress and may still complete without errors.
         */
        DOWNLOAD_IN_PROGRESS,
        /**
         * download didn't start yet and needs to be started.
         */
        DOWNLOAD_NEW
    }

    protected abstract DownloadStatus checkDownloadStatus();
}
