/*
 * Checks that a downloaded APK holds the expected package and the same signing certificates as the
 * installed package, then installs it. Before any install attempt, install saves the package name
 * and current version name to shared preferences. Below Android N it first tries a hidden
 * PackageManager.installPackage found by reflection when the class loads. If that is unavailable
 * or throws, or on N and later, it starts the system install activity by intent. Each attempt and
 * failure goes to UpgradeTracker, and the saved package entry is removed only if the intent route
 * also fails.
 */
package com.evririo.silentupgrade.agent;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;

class ApkInstaller {
    private static final String TAG = ApkInstaller.class.getSimpleName();
    /**
     * Null when the hidden method can't be found; installUsingPackageManager then returns false at
     * once.
     */
    private static final Method installPackageMethod;

    static {
        Method method = null;
        try {
            // Class.forName throws if the observer interface is absent, and the catch turns that
            // into a null method just like a missing installPackage.
            method = PackageManager.class.getMethod("installPackage",
                    Uri.class,
                    Class.forName("android.content.pm.IPackageInstallObserver"),
                    int.class, String.class);
        } catch (Exception e) {
            Log.w(TAG, "clinit", e);
        }
        // Assigned after the try so the static final field gets exactly one value whether the
        // lookup succeeded or not.
        installPackageMethod = method;
    }

    private final Context context;
    private final UpgradeInfo upgradeInfo;

    public ApkInstaller(Context context, UpgradeInfo data) {
        this.context = context;
        this.upgradeInfo = data;
    }

    /**
     * @return true if the apk file holds the expected package and is signed with the same
     * certificates as the installed package.
     */
    private boolean hasMatchingSignature(File file) {
        PackageManager pm = context.getPackageManager();
        String packageName = upgradeInfo.getAppPackage();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Returns false if the archive can't be parsed, the expected package name is null, or the
        // archive declares a different package.
        if (archiveInfo == null || packageName == null || !packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            // Throws NameNotFoundException when the package isn't installed; that case also yields
            // false.
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] archiveSignatures = archiveInfo.signatures;
            Signature[] installedSignatures = installedInfo.signatures;
            // Null or empty signature arrays never count as a match, so two sides with no
            // signatures can't compare equal.
            if (archiveSignatures == null || installedSignatures == null
                    || archiveSignatures.length == 0 || installedSignatures.length == 0) {
                return false;
            }
            // Compared as sets, so order and duplicates don't matter: archive {A, B} matches
            // installed {B, A}, but {A} doesn't match {A, B}.
            return new HashSet<>(Arrays.asList(archiveSignatures))
                    .equals(new HashSet<>(Arrays.asList(installedSignatures)));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "hasMatchingSignature", e);
            return false;
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private boolean installUsingIntent(File file) {
        Uri packageUri = AppUtils.getFileUri(file, context);
        Intent intent;
        // From N the URI from AppUtils.getFileUri is passed with a read grant to
        // ACTION_INSTALL_PACKAGE; earlier versions use ACTION_VIEW with the package-archive MIME
        // type.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setData(packageUri);
            // NEW_TASK is needed because startActivity is called on a non-activity context here.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(packageUri, "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        boolean installSucceeded;
        try {
            context.startActivity(intent);
            // starting the install activity is taken as success
            installSucceeded = true;
        } catch (SecurityException e) {
            Log.e(TAG, "installPackageUsingIntent", e);
            installSucceeded = false;
        }
        return installSucceeded;
    }

    private boolean installUsingPackageManager(File file) {
        boolean installResult = true;
        if (installPackageMethod != null) {
            PackageManager pm = context.getPackageManager();
            try {
                Uri packageURI = AppUtils.getFileUri(file, context);
                // No observer is passed, so the install outcome isn't seen; returning without an
                // exception is counted as success.
                installPackageMethod.invoke(pm, packageURI, null, 3, null);
            } catch (Exception e) {
                Log.w(TAG, "installPackageUsingPackageManager() - install failed. reason - " + e);
                installResult = false;
            }
        } else {
            Log.d(TAG, "installPackageUsingPackageManager() - no install method.");
            installResult = false;
        }
        return installResult;
    }

    public void install(File file) {
        // Read before installing so it is the version being replaced; it is used both for tracking
        // and as the saved "from" version.
        String currentVersion = AppUtils.getVersionName(context, upgradeInfo.getAppPackage());

        // Runs before anything is saved, so a mismatched file leaves no preference entry and no
        // install attempt.
        if (!hasMatchingSignature(file)) {
            Log.w(TAG, "install() - apk package or signature does not match the installed package");
            UpgradeTracker.failureEvent(currentVersion, upgradeInfo.getVersionName(), "signature_mismatch");
            return;
        }

        // Saved before installing so OnUpgradeReceiver can recognise the package in the later
        // broadcast and compare versions.
        AppUtils.getPreferences(context)
                .edit()
                .putString(UpgradeService.EXTRA_UPGRADED_APP_PACKAGE, upgradeInfo.getAppPackage())
                .putString(UpgradeService.EXTRA_UPGRADED_APP_VERSION_FROM, currentVersion)
                .apply();

        // Reflection is tried only below N; success returns here without starting the intent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            UpgradeTracker.upgradeEvent(currentVersion, upgradeInfo.getVersionName(), "reflection");
            if (installUsingPackageManager(file)) {
                Log.d(TAG, "install() -  installPackageUsingPackageManager success");
                return;
            } else {
                Log.d(TAG, "install() -  installPackageUsingPackageManager failure");
            }
        }
        // Reached on N and later, or after reflection failed, in which case a second upgrade event
        // is reported with the "intent" method.
        UpgradeTracker.upgradeEvent(currentVersion, upgradeInfo.getVersionName(), "intent");
        if (installUsingIntent(file)) {
            Log.d(TAG, "install() - installPackageUsingIntent success");
        } else {
            Log.w(TAG, "install() -  installPackageUsingIntent failure");

            UpgradeTracker.failureEvent(currentVersion, upgradeInfo.getVersionName(), "install_failed");

            // Only the package key is removed; the saved "from" version stays.
            AppUtils.getPreferences(context)
                    .edit()
                    .remove(UpgradeService.EXTRA_UPGRADED_APP_PACKAGE)
                    .apply();
        }
    }
}
