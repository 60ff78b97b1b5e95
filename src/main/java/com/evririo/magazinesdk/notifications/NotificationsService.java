/*
 * Runs the SDK's long-lived background service, which drives magazine notifications through a
 * NotificationScheduler and the floating shortcut through a ShortcutManager. Static helpers save a
 * setting to shared preferences and then send the service an action intent. onStartCommand reads
 * the new state back and routes the action to the scheduler or the shortcut. A dynamically
 * registered receiver turns screen, unlock, client and permission-dialog broadcasts into scheduler
 * triggers and shortcut events. Static state (the activity tracker and the interstitial manager)
 * outlives any one service instance, and after each state change updateUserPresentTracker
 * re-derives whether the UserPresentTracker component should be enabled.
 */
package com.evririo.magazinesdk.notifications;

import android.Manifest;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import com.evririo.magazinesdk.KeepAliveActivity;
import com.evririo.magazinesdk.R;
import com.evririo.magazinesdk.interstitials.Interstitial;
import com.evririo.magazinesdk.interstitials.InterstitialManager;
import com.evririo.magazinesdk.config.ShortcutConfig;
import com.evririo.magazinesdk.config.ShortcutMasterState;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The master, block and notice-permit callbacks below are overrides of the base service; they keep
 * the shortcut's allowed and suppressed flags and the scheduler's disconnected state in step with
 * it.
 */
public class NotificationsService extends DuplicationResolverService {

    private final static String TAG = "MzSdk:NoticeService";

    private final static String ACTION_SET_SHORTCUT_ENABLED = "com.evririo.magazinesdk.notification.service.ACTION_SET_SHORTCUT_ENABLED";
    private final static String ACTION_SET_SHORTCUT_ENABLED_BY_USER = "com.evririo.magazinesdk.notification.service.ACTION_SET_SHORTCUT_ENABLED_BY_USER";
    private final static String ACTION_SHORTCUT_INTERNAL_STATE_CHANGED = "com.evririo.magazinesdk.notification.service.ACTION_SHORTCUT_INTERNAL_STATE_CHANGED";
    private static final String ACTION_CONNECTION_ESTABLISHED = "com.evririo.magazinesdk.notification.service.ACTION_CONNECTION_ESTABLISHED";
    private static final String ACTION_SET_NOTIFICATIONS_ENABLED = "com.evririo.magazinesdk.notification.service.ACTION_SET_NOTIFICATIONS_ENABLED";
    private static final String EXTRA_NOTIFICATIONS_ENABLED_STATE = "com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATIONS_ENABLED_STATE";
    static final String ACTION_NOTIFICATION_TIMER_TRIGGER = "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_TRIGGER";
    static final String ACTION_NOTIFICATION_TIMER_DISMISS = "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_DISMISS";
    static final String ACTION_NOTIFICATION_DISMISSED = "com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_DISMISSED";
    static final String ACTION_OPEN_NOTIFICATION = "com.evririo.magazinesdk.notification.service.ACTION_OPEN_NOTIFICATION";
    static final String ACTION_SHARE_NOTIFICATION = "com.evririo.magazinesdk.notification.service.ACTION_SHARE_NOTIFICATION";
    static final String ACTION_SNOOZE_NOTIFICATION = "com.evririo.magazinesdk.notification.service.ACTION_SNOOZE_NOTIFICATION";
    static final String ACTION_SHOW_SNOOZED_NOTIFICATION = "com.evririo.magazinesdk.notification.service.ACTION_SHOW_SNOOZED_NOTIFICATION";

    private static final String EXTRA_NOTIFICATION_BUNDLE = "com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_BUNDLE";
    private static final String EXTRA_NOTIFICATION_TRANSPORT = "com.evririo.magazinesdk.notification.service.EXTRA_NOTIFICATION_TRANSPORT";
    static final String EXTRA_SNOOZED_NOTIFICATION = "com.evririo.magazinesdk.notification.service.EXTRA_SNOOZED_NOTIFICATION";

    /**
     * Static, so it is created and registered with the Application only once per process; later
     * service instances reuse it and only repoint its weak references to their own managers.
     */
    private static ActivityTracker lifecycleTracker;
    /**
     * Static so the synchronized static interstitial methods can reach it; it is set in onCreate
     * and cleared in onDestroy, so it is null whenever no service instance is alive.
     */
    private static InterstitialManager interstitialManager;

    NotificationScheduler controller;
    ShortcutManager shortcutManager;

    private BroadcastReceiver screenEventReceiver;
    private SharedPreferences.OnSharedPreferenceChangeListener keepAliveSettingListener;

    /**
     * Reverses putNotificationTransport: the parcel sits inside a nested Bundle under
     * EXTRA_NOTIFICATION_BUNDLE, and the result is null when that bundle is absent.
     */
    private static NotificationParcel getNotificationTransport(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA_NOTIFICATION_BUNDLE);
        return bundle != null ? bundle.getParcelable(EXTRA_NOTIFICATION_TRANSPORT) : null;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    //The optimization breaks the readability
    private void updateUserPresentTracker() {
        // The tracker is needed while the shortcut is on, or while notifications are enabled but
        // the scheduler is not active; for example, shortcut off, notifications enabled and
        // scheduler inactive gives true.
        final boolean enableTracker = shortcutManager.enabled ||
                (controller.enabled && !controller.isActive());
        // The cached flag starts false, so the package manager is only touched when the wanted
        // state changes, and a first computed false does nothing.
        if (userPresentTrackerEnabled != enableTracker) {
            userPresentTrackerEnabled = enableTracker;
            DebugLog.info(TAG, "enableUserPresentTracker " + (userPresentTrackerEnabled ? "started" : "stopped"));
            final ComponentName component = new ComponentName(this, UserPresentTracker.class);
            final int componentState = userPresentTrackerEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            final PackageManager pm = getPackageManager();
            // Skips the write when the manifest component is already in the wanted state;
            // DONT_KILL_APP keeps the running process alive across the change.
            if (pm.getComponentEnabledSetting(component) != componentState) {
                pm.setComponentEnabledSetting(component, componentState, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Sends no action, so onStartCommand returns at once; the call only makes sure onCreate has
     * run.
     */
    public static void startNotificationsService(final Context context) {
        context.startService(new Intent(context, NotificationsService.class));
    }

    public static void notifyConnectionEstablished(final Context context) {
        final Intent intent = new Intent(context, NotificationsService.class);
        intent.setPackage(context.getPackageName());
        intent.setAction(ACTION_CONNECTION_ESTABLISHED);
        context.startService(intent);
    }

    /**
     * The preference is written before the intent is sent; apply() updates the in-memory
     * preferences at once, so the service sees the new value when it handles the action.
     */
    public static void setNotificationsEnabled(final Context context, final boolean enabled) {
        final SharedPreferences.Editor preferences = CommonPrefs.getPreferences(context).edit();
        preferences.putBoolean("notifications_enabled_state_key", enabled);
        preferences.apply();

        final Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(ACTION_SET_NOTIFICATIONS_ENABLED);
        intent.putExtra(EXTRA_NOTIFICATIONS_ENABLED_STATE, enabled);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    protected final void onMasterStateChanged(final ShortcutMasterState state) {
        final boolean masterEnabled = state.enabled;
        if (shortcutManager.allowed != masterEnabled) {
            shortcutManager.allowed = masterEnabled;
            shortcutManager.updateShortcutState();
        }
        updateUserPresentTracker();
    }

    @Override
    protected final void onBlockStateChanged(final boolean blocked) {
        // The shortcut is removed only on the transition from not suppressed to suppressed;
        // unblocking just clears the flag and leaves redisplay to later state updates.
        if (shortcutManager.suppressed != blocked && blocked) {
            shortcutManager.removeShortcut();
        }
        shortcutManager.suppressed = blocked;
        // The scheduler is disconnected only while blocked and notices are not permitted, so a
        // notice permit keeps notifications running even when blocked.
        controller.setDisconnected(blocked && !noticeAllowed);
    }

    @Override
    protected final void onNoticePermitChanged(final boolean allowed) {
        controller.setDisconnected(blocked && !allowed);
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        final ShortcutManager manager = shortcutManager;
        // Only an enabled shortcut whose window is on screen is re-laid out. The display size is
        // refreshed first so the saved position is applied against the new orientation's dimensions.
        if (manager.enabled && manager.shortcutView != null && manager.shortcutView.getParent() != null) {
            manager.windowManager.getDefaultDisplay().getSize(manager.screenSize);
            manager.fractionToPoint(CommonPrefs.getShortcutPosition(manager.context), manager.shortcutPosition);
            manager.updateWindowPosition();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DebugLog.info(TAG, "Notification service created");

        if (lifecycleTracker == null) {
            lifecycleTracker = new ActivityTracker();
            lifecycleTracker.inForeground = AndroidUtils.isAppInForeground(this);
            getApplication().registerActivityLifecycleCallbacks(lifecycleTracker);
        }

        screenEventReceiver = new ScreenEventReceiver();

        controller = new NotificationScheduler(getApplicationContext());
        shortcutManager = new ShortcutManager(getApplicationContext(), ShortcutDefaults.ALLOWED);
        shortcutManager.onForegroundChanged(lifecycleTracker.inForeground, null);
        interstitialManager = new InterstitialManager(getApplication());

        lifecycleTracker.shortcutManagerRef = new WeakReference<>(shortcutManager);
        lifecycleTracker.interstitialManagerRef = new WeakReference<>(interstitialManager);

        // The receiver is registered at runtime, so these broadcasts arrive only while a service
        // instance exists; onDestroy unregisters it.
        final IntentFilter screenIntentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntentFilter.addAction("com.evririo.magazinesdk.notifications.CLIENT_EVENT");
        screenIntentFilter.addAction(Intent.ACTION_USER_PRESENT);
        //Redirect permission dialog events to the sdk code
        screenIntentFilter.addAction("com.android.packageinstaller.permission.ui.ACTION_PERMISSION_DIALOG_VISIBILITY_CHANGED");

        registerReceiver(screenEventReceiver, screenIntentFilter);

        updateUserPresentTracker();

        keepAliveActivityEnabled = getResources().getBoolean(R.bool.mz_sdk_keep_alive_activity_enabled);
        // With the resource flag on, keeping the activity alive is allowed unless the stored
        // reporting value equals "Enable", ignoring case; the listener keeps that value current.
        // With the flag off it is always allowed.
        if (getResources().getBoolean(R.bool.mz_sdk_start_god_mode_enabled)) {
            keepActivityAliveAllowed = !"Enable".equalsIgnoreCase(CommonPrefs.getStartHostEnabledStateReporting(this));
            keepAliveSettingListener = new KeepAliveSettingListener();
            CommonPrefs.getPreferences(this).registerOnSharedPreferenceChangeListener(keepAliveSettingListener);
        } else {
            keepActivityAliveAllowed = true;
        }
        DebugLog.info(TAG, "KeepActivityAliveAllowed initial value: " + keepActivityAliveAllowed);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        shortcutManager.removeShortcut();
        interstitialManager = null;

        unregisterReceiver(screenEventReceiver);
        if (keepAliveSettingListener != null)
            CommonPrefs.getPreferences(this).unregisterOnSharedPreferenceChangeListener(keepAliveSettingListener);
    }

    public static void setShortcutEnabled(final Context context, final boolean enabled) {
        // On API 17 and below, the overlay shortcut needs SYSTEM_ALERT_WINDOW, so without it the
        // call returns before saving the preference or notifying the service.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                && !AndroidUtils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW))
            return;

        final SharedPreferences.Editor preferences = CommonPrefs.getPreferences(context).edit();
        preferences.putBoolean("shortcut_enabled_state_key", enabled);
        preferences.apply();

        final Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(ACTION_SET_SHORTCUT_ENABLED);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    public static void setShortcutEnabledByUser(final Context context, final boolean enabled) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                && !AndroidUtils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW))
            return;

        final SharedPreferences.Editor preferences = CommonPrefs.getPreferences(context).edit();
        preferences.putBoolean("shortcut_enabled_by_user_state_key", enabled);
        preferences.apply();

        final Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(ACTION_SET_SHORTCUT_ENABLED_BY_USER);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Only signals the service; the new internal state is read from ShortcutConfig when the action
     * is handled.
     */
    public static void notifyShortcutInternalStateChanged(final Context context) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1
                && !AndroidUtils.hasPermission(context, Manifest.permission.SYSTEM_ALERT_WINDOW))
            return;

        final Intent intent = new Intent(context, NotificationsService.class);
        intent.setAction(ACTION_SHORTCUT_INTERNAL_STATE_CHANGED);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {

        // A sticky restart delivers a null intent, and a plain start sends no action; both only
        // keep the service running.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        switch (intent.getAction()) {
            case ACTION_SET_SHORTCUT_ENABLED:
                // Each shortcut case re-reads one input from storage, recomputes the combined
                // shortcut state, then re-evaluates the tracker, because the tracker depends on
                // shortcutManager.enabled.
                shortcutManager.shortcutsOn = CommonPrefs.isShortcutEnabled(shortcutManager.context);
                shortcutManager.updateShortcutState();
                DebugLog.info(TAG, "Shortcut active state changed - " + shortcutManager.enabled);
                updateUserPresentTracker();
                break;
            case ACTION_SET_SHORTCUT_ENABLED_BY_USER:
                shortcutManager.enabledByUser = CommonPrefs.isShortcutEnabledByUser(shortcutManager.context);
                shortcutManager.updateShortcutState();
                onShortcutEnabledByUserChanged(shortcutManager.enabledByUser);
                DebugLog.info(TAG, "Shortcut active state changed - " + shortcutManager.enabled);
                updateUserPresentTracker();
                break;
            case ACTION_SHORTCUT_INTERNAL_STATE_CHANGED:
                shortcutManager.settings.available = ShortcutConfig.isInternallyEnabled(shortcutManager.context);
                shortcutManager.updateShortcutState();
                DebugLog.info(TAG, "Shortcut active state changed - " + shortcutManager.enabled);
                updateUserPresentTracker();
                break;
            case ACTION_SET_NOTIFICATIONS_ENABLED:
                controller.updateEnabled();
                DebugLog.info(TAG, "Notifications enabled state changed");
                updateUserPresentTracker();
                break;
            case ACTION_CONNECTION_ESTABLISHED:
                controller.onConnectionEstablished();
                break;
            case ACTION_NOTIFICATION_TIMER_TRIGGER:
                controller.onTrigger(MagazineNotification.Trigger.TIMER);
                break;
            // The (notificationId, shownCount) pair names the posted notification, so the
            // timer-based dismissal cancels exactly that instance.
            case ACTION_NOTIFICATION_TIMER_DISMISS: {
                NotificationParcel timerParcel = getNotificationTransport(intent);
                if (timerParcel != null) {
                    controller.notificationManager.cancel(timerParcel.notificationId, timerParcel.shownCount);
                }
                break;
            }
            case ACTION_NOTIFICATION_DISMISSED: {
                // A notification the user swiped away has its pending dismissal cancelled by
                // cancelDismiss, and the dismissal is then reported.
                NotificationParcel parcel = getNotificationTransport(intent);
                if (parcel != null) {
                    controller.cancelDismiss(parcel.notificationId, parcel.shownCount);
                    Reporter.newEvent(controller.context, "notificationDismissed")
                            .put("notification_id", parcel.reportedId)
                            .put("notification_name", parcel.setterName)
                            .put("template", parcel.template.name())
                            .send();
                }
                break;
            }
            case ACTION_OPEN_NOTIFICATION: {
                NotificationParcel parcel = getNotificationTransport(intent);
                if (parcel != null) {
                    // The click intent is limited to this package; if a receiver here handles it,
                    // the host app opens the URI, and otherwise the built-in reader activity opens
                    // it.
                    final Intent clickIntent = new Intent("com.evririo.magazinesdk.notifications.ACTION_MAGAZINE_NOTIFICATION_CLICKED");
                    clickIntent.putExtra("com.evririo.magazinesdk.notifications.EXTRA_MAGAZINE_NOTIFICATION_URI",
                            parcel.sourceUri);
                    clickIntent.setPackage(controller.context.getPackageName());
                    final List<ResolveInfo> receivers = controller.packageManager.queryBroadcastReceivers(clickIntent, 0);
                    if (receivers != null && receivers.size() > 0) {
                        controller.context.sendBroadcast(clickIntent);
                    } else {
                        final Intent readerIntent = NotificationReaderActivity.getIntent(controller.context,
                                parcel.sourceUri);
                        controller.context.startActivity(readerIntent);
                    }
                    Reporter.newEvent(controller.context, "notificationClick")
                            .put("notification_id", parcel.reportedId)
                            .put("notification_name", parcel.setterName)
                            .put("template", parcel.template.name())
                            .send();
                }
                break;
            }
            case ACTION_SHARE_NOTIFICATION: {
                NotificationParcel parcel = getNotificationTransport(intent);
                if (parcel != null) {
                    // Sharing removes the notification and its pending dismissal first, then opens
                    // the reader on the share URI.
                    controller.cancelDismiss(parcel.notificationId, parcel.shownCount);
                    controller.notificationManager.cancel(parcel.notificationId, parcel.shownCount);
                    final Intent readerIntent = NotificationReaderActivity.getIntent(controller.context,
                            parcel.shareUri);
                    controller.context.startActivity(readerIntent);
                    // Closing system dialogs collapses the notification shade so the reader
                    // activity is visible.
                    final Intent closeDialogsIntent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    controller.context.sendBroadcast(closeDialogsIntent);
                    Reporter.newEvent(controller.context, "notificationShare")
                            .put("notification_id", parcel.reportedId)
                            .put("notification_name", parcel.setterName)
                            .put("template", parcel.template.name())
                            .send();
                }
                break;
            }
            case ACTION_SNOOZE_NOTIFICATION: {
                NotificationParcel parcel = getNotificationTransport(intent);
                // The notification is read here so that the already built Notification can be
                // carried through the alarm and shown again unchanged.
                final Notification notification = intent.getParcelableExtra(EXTRA_SNOOZED_NOTIFICATION);
                if (parcel != null) {
                    // Uses elapsed time since boot, so a wall-clock change does not shift the
                    // snooze, and ELAPSED_REALTIME_WAKEUP fires even while the device sleeps.
                    final long triggerAt = SystemClock.elapsedRealtime() + parcel.snoozeTime;
                    final Intent showIntent = new Intent(controller.context, NotificationsService.class)
                            .setAction(ACTION_SHOW_SNOOZED_NOTIFICATION);
                    showIntent.setPackage(controller.context.getPackageName());
                    putNotificationTransport(parcel, showIntent);
                    showIntent.putExtra(EXTRA_SNOOZED_NOTIFICATION, notification);
                    final long now = SystemClock.elapsedRealtime();
                    // Request code derived from the current time so each snooze gets its own PendingIntent
                    final PendingIntent pendingIntent = PendingIntent.getService(controller.context,
                            (int) (now ^ now >>> 32), showIntent, 0);
                    controller.alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
                    // The visible notification and its dismissal are cancelled only after the
                    // alarm is set, so the snoozed item is already scheduled when it disappears.
                    controller.cancelDismiss(parcel.notificationId, parcel.shownCount);
                    controller.notificationManager.cancel(parcel.notificationId, parcel.shownCount);
                    Reporter.newEvent(controller.context, "notificationSnooze")
                            .put("notification_id", parcel.reportedId)
                            .put("notification_name", parcel.setterName)
                            .put("template", parcel.template.name())
                            .send();
                }
                break;
            }
            case ACTION_SHOW_SNOOZED_NOTIFICATION: {
                NotificationParcel parcel = getNotificationTransport(intent);
                final Notification notification = intent.getParcelableExtra(EXTRA_SNOOZED_NOTIFICATION);
                // A snooze that fires after notifications were disabled is dropped. The true flag
                // passed to showNotification marks this as a re-show of a snoozed notification.
                if (parcel != null && controller.enabled) {
                    NotificationBuilder.prepareSnoozedNotification(controller.context, parcel, notification);
                    controller.showNotification(parcel, notification, true);
                }
                break;
            }
        }
        return START_STICKY;
    }

    /**
     * Last value applied by updateUserPresentTracker; it also gates the keep-alive activity on
     * screen off.
     */
    private boolean userPresentTrackerEnabled;
    private boolean keepAliveActivityEnabled = false;
    private boolean keepActivityAliveAllowed = false;

    /**
     * Wraps the parcel in its own Bundle before adding it to the intent, and
     * getNotificationTransport unwraps it the same way; the two must use the same keys.
     */
    static void putNotificationTransport(final NotificationParcel parcel, final Intent intent) {
        final Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_NOTIFICATION_TRANSPORT, parcel);
        intent.putExtra(EXTRA_NOTIFICATION_BUNDLE, bundle);
    }

    /**
     * Interstitial section
     */

    public static synchronized boolean clearPendingInterstitial(Interstitial interstitial) {
        // Returns false while no service instance is alive, because the manager is null then.
        if (interstitialManager != null) {
            return interstitialManager.clearPending(interstitial);
        }
        return false;
    }

    /**
     * Starts an interstitial for the given event with the listener, or returns false when the
     * service is not running.
     */
    public static synchronized boolean showInterstitialWithListener(final String newEventId, final InterstitialManager.AdStateListener listener) {
        if (interstitialManager != null) {
            return interstitialManager.startEvent(newEventId, listener);
        }
        return false;
    }

    private final class KeepAliveSettingListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences prefs, final String key) {
            // Reacts only to the reporting key and applies the same "Enable" rule as onCreate, so
            // the flag follows later preference writes.
            if ("start_host_enabled_state_reporting_key".equals(key)) {
                final String newValue = prefs.getString(key, "");
                keepActivityAliveAllowed = !"Enable".equalsIgnoreCase(newValue);
                DebugLog.info(TAG, "KeepActivityAliveAllowed changed: " + keepActivityAliveAllowed
                        + ", Start enabled value: " + newValue);
            }
        }
    }

    private final class ScreenEventReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            // A screen-on without a lock screen is sent to the shortcut as user-present first and
            // as screen-on second, so the shortcut sees the same order as a real unlock.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                DebugLog.info("MzSdk:Notification", "Screen ON");
                controller.onTrigger(MagazineNotification.Trigger.SCREEN_ON);
                // Screen turned on without a lock screen also counts as user present
                final KeyguardManager mgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (!mgr.inKeyguardRestrictedInputMode()) {
                    shortcutManager.onSystemBroadcast(Intent.ACTION_USER_PRESENT);
                }
                shortcutManager.onSystemBroadcast(intent.getAction());
            } else if (intent.getAction().equals("com.evririo.magazinesdk.notifications.CLIENT_EVENT")) {
                DebugLog.info("MzSdk:Notification", "Client trigger");
                controller.onTrigger(MagazineNotification.Trigger.CLIENT_EVENT);
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                shortcutManager.onSystemBroadcast(Intent.ACTION_USER_PRESENT);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {

                shortcutManager.onSystemBroadcast(Intent.ACTION_SCREEN_OFF);

                // The keep-alive activity is launched only when the tracker is enabled and both
                // keep-alive flags are true; FLAG_ACTIVITY_NEW_TASK is needed because the launch
                // comes from a service context.
                if (userPresentTrackerEnabled && keepAliveActivityEnabled && keepActivityAliveAllowed) {
                    startActivity(new Intent(getApplicationContext(), KeepAliveActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            } else if (intent.getAction().equals("com.android.packageinstaller.permission.ui.ACTION_PERMISSION_DIALOG_VISIBILITY_CHANGED")) {
                //Redirect permission dialog events to the sdk code
                final boolean visible = intent.getBooleanExtra("com.android.packageinstaller.permission.ui.EXTRA_PERMISSION_DIALOG_VISIBILITY", false);
                // A visible permission dialog is treated like the app being in the foreground; a
                // missing extra defaults to false, which means not visible.
                shortcutManager.onForegroundChanged(visible, null);
            }
        }
    }

}
