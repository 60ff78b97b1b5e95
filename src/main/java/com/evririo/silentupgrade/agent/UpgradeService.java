package com.evririo.silentupgrade.agent;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Serial IntentService that drives one upgrade through download, install or failure report, and
 * cleanup. Each step is requested with an intent from the create* factories.
 */
public class UpgradeService extends IntentService {
    private static final String TAG = UpgradeService.class.getSimpleName();

    /**
     * Static, so it is shared by all instances in the process. It blocks a second download while
     * one upgrade is in flight and is reset only by the install or download-failed handlers.
     */
    private static final AtomicBoolean isUpgradeRunning = new AtomicBoolean(false);
    /**
     * These keys are also SharedPreferences keys used by ApkInstaller and OnUpgradeReceiver, so
     * renaming them orphans pending state.
     */
    static final String EXTRA_UPGRADED_APP_PACKAGE = "upgraded_package";
    static final String EXTRA_UPGRADED_APP_VERSION_FROM = "upgraded_version";

    // Key under which the intent type is passed in the intent's extras.
    private static final String INTENT_TYPE_KEY = "intent_type_key";
    // Used to distinguish between different types of intents.
    // Unknown is the default when no type is given (which means no processing).

    private static final int KEY_INTENT_TYPE_UNKNOWN = -1;
    /**
     * These values travel in intents, so each type needs a distinct number. -1 is reserved for
     * unknown.
     */
    private static final int KEY_INTENT_TYPE_DOWNLOAD = 0;
    private static final int KEY_INTENT_TYPE_INSTALL = 1;
    private static final int KEY_INTENT_TYPE_DOWNLOAD_FAILED = 2;
    private static final int KEY_INTENT_TYPE_CLEANUP = 3;

    // Keys for the extras of different intent types.
    private static final String EXTRA_DOWNLOAD_SETTER_KEY = "extra_download_setter_key";
    private static final String EXTRA_INSTALL_SETTER_KEY = "extra_install_setter_key";
    private static final String EXTRA_INSTALL_FILE_PATH_KEY = "extra_install_file_path_key";
    private static final String EXTRA_DOWNLOAD_FAILED_SETTER_KEY = "extra_download_failed_setter_key";
    private static final String EXTRA_DOWNLOAD_FAILED_REASON_KEY = "extra_download_failed_reason_key";

    public UpgradeService() {
        super("UpgradeService");
    }

    /**
     * @return An intent to instruct this class to clean up all downloaders.
     */
    static Intent createCleanupIntent(Context context) {
        return new Intent(context, UpgradeService.class)
                .putExtra(INTENT_TYPE_KEY, KEY_INTENT_TYPE_CLEANUP);
    }

    /**
     * @return An intent to instruct this class to start downloading the apk from server.
     */
    static Intent createDownloadIntent(Context context, UpgradeInfo data) {
        return new Intent(context, UpgradeService.class)
                .putExtra(INTENT_TYPE_KEY, KEY_INTENT_TYPE_DOWNLOAD)
                .putExtra(EXTRA_DOWNLOAD_SETTER_KEY, data);
    }

    /**
     * @param data     The upgrade data.
     * @param filePath Path of the downloaded apk file, pointing the device at what to install.
     * @return An intent to instruct this class to install the downloaded apk.
     */
    static Intent createInstallIntent(Context context, UpgradeInfo data, String filePath) {
        return new Intent(context, UpgradeService.class)
                .putExtra(INTENT_TYPE_KEY, KEY_INTENT_TYPE_INSTALL)
                .putExtra(EXTRA_INSTALL_SETTER_KEY, data)
                .putExtra(EXTRA_INSTALL_FILE_PATH_KEY, filePath);
    }

    /**
     * Starts a download unless one is already running. compareAndSet makes the check and the claim
     * a single step.
     */
    private void handleDownloadIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        final UpgradeInfo data = (UpgradeInfo) extras.getSerializable(EXTRA_DOWNLOAD_SETTER_KEY);

        // With null data the flag is left untouched. When an upgrade is running the request is
        // dropped rather than queued.
        if (data == null || !isUpgradeRunning.compareAndSet(false, true)) {
            Log.d(TAG, String.format("onHandleDownloadIntent - skipping upgrade: isUpgradeRunning=%s data=%s", isUpgradeRunning, data));
            return;
        }

        // Read before downloading so the reported event carries the version installed at start.
        final String fromVersion = AppUtils.getVersionName(getApplicationContext(), data.getAppPackage());

        Downloader downloader = BaseDownloader.createDownloader(this);
        UpgradeTracker.downloadEvent(fromVersion, data.getVersionName(), data.getUrl(), downloader.getName());
        // The same file name is used every time, so an earlier partial or complete download can be
        // found and reused.
        downloader.download(data, "update.apk");
    }

    /**
     * @param data    The upgrade data.
     * @param message Failure reason.
     * @return An intent to instruct this class to report the download failure.
     */
    static Intent createDownloadFailedIntent(Context context, UpgradeInfo data, String message) {
        return new Intent(context, UpgradeService.class)
                .putExtra(INTENT_TYPE_KEY, KEY_INTENT_TYPE_DOWNLOAD_FAILED)
                .putExtra(EXTRA_DOWNLOAD_FAILED_SETTER_KEY, data)
                .putExtra(EXTRA_DOWNLOAD_FAILED_REASON_KEY, message);
    }

    /**
     * The running flag is cleared after install() returns. For the intent path that means the
     * installer UI has been started, not that the install finished.
     */
    private void handleInstallIntent(Intent intent) {
        isUpgradeRunning.set(true);
        String filePath = intent.getStringExtra(EXTRA_INSTALL_FILE_PATH_KEY);
        final UpgradeInfo data = (UpgradeInfo) intent.getSerializableExtra(EXTRA_INSTALL_SETTER_KEY);
        ApkInstaller installer = new ApkInstaller(this, data);
        Log.d(TAG, String.format("installing apk from %s", filePath));
        installer.install(new File(filePath));

        isUpgradeRunning.set(false);
    }

    /**
     * Terminal step after a failure. It clears the running flag so a later recommendation can
     * start a new download.
     */
    private void handleDownloadFailedIntent(Intent intent) {
        final UpgradeInfo data = (UpgradeInfo) intent.getSerializableExtra(EXTRA_DOWNLOAD_FAILED_SETTER_KEY);
        String reason = intent.getStringExtra(EXTRA_DOWNLOAD_FAILED_REASON_KEY);
        // data is dereferenced without a check, so a failed intent must carry UpgradeInfo.
        UpgradeTracker.failureEvent(AppUtils.getVersionName(getApplicationContext(), data.getAppPackage()),
                data.getVersionName(),
                reason);
        isUpgradeRunning.set(false);
    }

    private void handleCleanupIntent(Intent intent) {
        BaseDownloader.cleanupAll(this);
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent - intent = " + intent);
        // Intents without a type default to unknown and fall through to the logged no-op.
        int intentType = intent.getIntExtra(INTENT_TYPE_KEY, KEY_INTENT_TYPE_UNKNOWN);
        switch (intentType) {
            case KEY_INTENT_TYPE_DOWNLOAD:
                Log.d(TAG, "onHandleIntent() - download intent");
                handleDownloadIntent(intent);
                break;

            case KEY_INTENT_TYPE_INSTALL:
                Log.d(TAG, "onHandleIntent() - install intent");
                handleInstallIntent(intent);
                break;

            case KEY_INTENT_TYPE_DOWNLOAD_FAILED:
                Log.d(TAG, "onHandleIntent() - download failed intent");
                handleDownloadFailedIntent(intent);
                break;

            case KEY_INTENT_TYPE_CLEANUP:
                Log.d(TAG, "onHandleIntent() - cleanup intent");
                handleCleanupIntent(intent);
                break;

            default:
                Log.e(TAG, "onHandleIntent() - unknown intent = " + intentType + ". Ignore it.");
                break;
        }
    }
}
