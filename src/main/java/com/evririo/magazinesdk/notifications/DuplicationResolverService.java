package com.evririo.magazinesdk.notifications;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.IBinder;

import com.evririo.magazinesdk.config.ShortcutMasterState;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.DebugLog;

/**
 * Base of the notifications service that settles which copy of the SDK on the device runs the
 * shortcut, and keeps the user's shortcut choice as the master state. Subclasses get the stored
 * states through the hooks once the service has started, and again whenever one changes.
 */
public abstract class DuplicationResolverService extends Service {

    private final static String TAG = "MzSdk:DuplicationResolver";

    /**
     * True while another app's copy of the SDK takes precedence over this one.
     */
    boolean blocked = false;
    /**
     * Whether notifications stay allowed while blocked, as the server set it.
     */
    boolean noticeAllowed = false;

    private Handler handler;
    private SharedPreferences.OnSharedPreferenceChangeListener customizationListener;

    protected abstract void onMasterStateChanged(ShortcutMasterState state);

    protected abstract void onBlockStateChanged(boolean blocked);

    protected abstract void onNoticePermitChanged(boolean allowed);

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        // Posted, so the hooks run after the subclass has finished onCreate and built what they
        // change.
        handler.post(new Runnable() {
            @Override
            public void run() {
                noticeAllowed = CustomizationPrefs.isBlockedNoticeAllowed(DuplicationResolverService.this);
                blocked = resolveBlockState();
                onBlockStateChanged(blocked);
                onNoticePermitChanged(noticeAllowed);
                onMasterStateChanged(CommonPrefs.getShortcutMasterState(DuplicationResolverService.this));
            }
        });
        // The server's settings arrive with a sync while the service runs. The listener is kept in
        // a field because the preferences hold their listeners weakly.
        customizationListener = new CustomizationListener();
        CustomizationPrefs.getPreferences(this).registerOnSharedPreferenceChangeListener(customizationListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        CustomizationPrefs.getPreferences(this).unregisterOnSharedPreferenceChangeListener(customizationListener);
    }

    /**
     * Keeps the user's choice as the master state with the time it was made, reports it and
     * applies it.
     */
    protected final void onShortcutEnabledByUserChanged(final boolean enabled) {
        final ShortcutMasterState state = new ShortcutMasterState(enabled, System.currentTimeMillis());
        CommonPrefs.saveShortcutMasterState(this, state);
        DebugLog.info(TAG, "Shortcut master state saved: " + state);
        Reporter.newEvent(this, "shortcutMasterStateChanged")
                .put("enabled", String.valueOf(state.enabled))
                .put("timestamp", Reporter.formatTime(state.timestamp))
                .send();
        onMasterStateChanged(state);
    }

    /**
     * Finds the other apps on the device that host the SDK, by the service their manifests declare,
     * and stores the package that blocks this one, or none. Their priorities are not visible from
     * here, so they count as the default 0: a positive priority keeps this app unblocked, a
     * negative one yields to the other host, and at 0 the host installed first wins. The host app
     * alone on a device is not blocked.
     */
    private boolean resolveBlockState() {
        final PackageManager pm = getPackageManager();
        final String serviceName = NotificationsService.class.getName();
        final int priority = CustomizationPrefs.getSdkDuplicationPriority(this);
        PackageInfo own = null;
        PackageInfo firstOther = null;
        for (final PackageInfo info : pm.getInstalledPackages(PackageManager.GET_SERVICES)) {
            if (getPackageName().equals(info.packageName)) {
                own = info;
                continue;
            }
            if (info.services == null) {
                continue;
            }
            for (final ServiceInfo service : info.services) {
                if (serviceName.equals(service.name)) {
                    if (firstOther == null || installedBefore(info, firstOther)) {
                        firstOther = info;
                    }
                    break;
                }
            }
        }
        String blockerPackage = null;
        if (firstOther != null && priority <= 0
                && (priority < 0 || own == null || installedBefore(firstOther, own))) {
            blockerPackage = firstOther.packageName;
        }

        final String storedBlocker = CommonPrefs.getPreferences(this).getString("sdk_duplication_blocker_package_key", null);
        CommonPrefs.setDuplicationBlockerPackage(this, blockerPackage);
        final boolean isBlocked = blockerPackage != null;
        // Reported only on a change of the stored state.
        if (isBlocked != (storedBlocker != null)) {
            DebugLog.info(TAG, "SDK block state changed, blocked: " + isBlocked + ", blocker: " + blockerPackage);
            Reporter.newEvent(this, "sdkBlockState")
                    .put("is_blocked", String.valueOf(isBlocked))
                    .send();
        }
        return isBlocked;
    }

    /**
     * Earlier first install wins; the package name settles a tie, so every host decides alike.
     */
    private static boolean installedBefore(final PackageInfo a, final PackageInfo b) {
        if (a.firstInstallTime != b.firstInstallTime) {
            return a.firstInstallTime < b.firstInstallTime;
        }
        return a.packageName.compareTo(b.packageName) < 0;
    }

    private final class CustomizationListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            if ("blocked_sdk_notice_allowed_key".equals(key)) {
                final boolean allowed = CustomizationPrefs.isBlockedNoticeAllowed(DuplicationResolverService.this);
                if (allowed != noticeAllowed) {
                    noticeAllowed = allowed;
                    onNoticePermitChanged(allowed);
                }
            } else if ("sdk_duplication_priority_key".equals(key)) {
                final boolean nowBlocked = resolveBlockState();
                if (nowBlocked != blocked) {
                    blocked = nowBlocked;
                    onBlockStateChanged(nowBlocked);
                }
            }
        }
    }
}
