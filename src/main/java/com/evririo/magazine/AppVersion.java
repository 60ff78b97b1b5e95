/*
 * Looks up the installed version name of a package, and returns "NA" when the package manager does
 * not know that package.
 */
package com.evririo.magazine;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppVersion {
    public static String getVersionName(Context context, String packageName) {
        String ver = "NA";
        try {
            ver = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // _ignore
        }
        return ver;
    }
}
