/*
 * Handles a package broadcast whose data URI names a package. When that package matches the one
 * ApkInstaller saved before installing, it reports the upgrade if the version name changed and
 * starts cleanup of the downloads. It then clears the saved package so later broadcasts are
 * ignored.
 */
package com.evririo.silentupgrade.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class OnUpgradeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs = AppUtils.getPreferences(context);

        String installedPackage = prefs.getString(UpgradeService.EXTRA_UPGRADED_APP_PACKAGE, "");

        if (installedPackage.equals(intent.getData().getSchemeSpecificPart())) {
            Log.d(OnUpgradeReceiver.class.getSimpleName(), "onReceive: intent=" + intent);
            String fromVersion = prefs.getString(UpgradeService.EXTRA_UPGRADED_APP_VERSION_FROM, "");
            String currentVersion = AppUtils.getVersionName(context, installedPackage);
            // Reported only if the version name now differs from the one saved before the install.
            if (!fromVersion.equals(currentVersion)) {
                UpgradeTracker.upgradeResultEvent(fromVersion, currentVersion, context.getPackageManager().getInstallerPackageName(installedPackage), true);
            }

            new UpgradeChecker(context).startCleanup();

            // Removing the key stops the next broadcast for this package from being reported
            // again.
            prefs.edit().remove(UpgradeService.EXTRA_UPGRADED_APP_PACKAGE).apply();
        }
    }
}
