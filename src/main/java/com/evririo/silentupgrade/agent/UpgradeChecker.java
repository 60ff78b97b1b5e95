package com.evririo.silentupgrade.agent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Entry point: decides whether a server recommendation is worth downloading and hands it to
 * UpgradeService.
 */
public class UpgradeChecker {
    private static final String TAG = UpgradeChecker.class.getSimpleName();

    private final Context context;

    public UpgradeChecker(Context ctx) {
        context = ctx;
    }

    /**
     * tells us if the available upgrade is newer than the installed build and has a valid URL.
     */
    private boolean checkUpgradability(UpgradeInfo data) {

        int availableVersion = data.getAvailableVersion();

        // verify that the version to download is higher than the one installed
        boolean result = AppUtils.getVersionCode(context, data.getAppPackage()) < availableVersion &&
                data.getUrl() != null;

        Log.d(TAG, String.format("checkUpgradability: result=%s availableVersion=%s", result, availableVersion));
        return result;
    }

    public UpgradeChecker setListener(UpgradeReporter upgradeReporter) {
        // The reporter is set on UpgradeTracker, which is static, so it applies to every checker,
        // not just this instance.
        UpgradeTracker.setReporter(upgradeReporter);
        return this;
    }

    public void startCleanup() {
        Intent intent = UpgradeService.createCleanupIntent(context);
        context.startService(intent);
    }

    /**
     * processes the upgrade recommendation content from the remote server.
     *
     * @param data the already de-serialized json content.
     * @return true in case upgrade process was initiated otherwise false.
     */
    public boolean processRecommendation(UpgradeInfo data) {
        boolean result = checkUpgradability(data);

        if (result) {
            Log.d(TAG, String.format("processRecommendation: data=%s checkUpgradability=%s", data, result));

            // The application context is used so the service start does not hold a reference to an
            // Activity context.
            Context applicationContext = context.getApplicationContext();
            Intent intent = UpgradeService.createDownloadIntent(applicationContext, data);
            applicationContext.startService(intent);
        }

        return result;
    }
}
