package com.evririo.silentupgrade.agent;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

/**
 * Package, permission and file helpers shared by the upgrade agent.
 */
final class AppUtils {
    private static final String TAG = AppUtils.class.getSimpleName();

    private static final String PREFERENCES = "com.evririo.silentupgrade.PREFERENCES";

    /**
     * Suffix of the FileProvider authority declared in the host manifest, after the host's
     * package name.
     */
    private static final String FILE_PROVIDER_AUTHORITY_SUFFIX = ".silentupgrade.fileprovider";

    /**
     * Returned for a package that is not installed, so any offered version is newer.
     */
    private static final int VERSION_CODE_NOT_INSTALLED = -1;

    private AppUtils() {
    }

    /**
     * The preferences keeping the download state and the pending upgrade across process restarts.
     */
    static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * @return the installed version name of the package, or "NA" when it is not installed.
     */
    static String getVersionName(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getVersionName - package not installed: " + packageName);
        }
        return "NA";
    }

    /**
     * @return the installed version code of the package, or -1 when it is not installed.
     */
    static int getVersionCode(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "getVersionCode - package not installed: " + packageName);
        }
        return VERSION_CODE_NOT_INSTALLED;
    }

    /**
     * @return true if this process holds the permission.
     */
    static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * From N on a file Uri may not leave the app, so a content Uri of the host's FileProvider is
     * returned; earlier a plain file Uri.
     */
    static Uri getFileUri(File file, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(context, context.getPackageName() + FILE_PROVIDER_AUTHORITY_SUFFIX, file);
        }
        return Uri.fromFile(file);
    }
}
