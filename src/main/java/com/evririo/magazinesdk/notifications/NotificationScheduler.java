/*
 * Keeps the magazine notifications loaded from the database, sets an AlarmManager alarm for the
 * nearest timer time, and starts loading notifications when a trigger fires. Each database change
 * reaches onChanged, which runs a RefreshTask that rebuilds the map and schedules the earliest
 * alarm. Triggers and connectivity events that arrive before the first refresh finishes are queued
 * as PostInitAction entries and replayed in the refresh callback. onTrigger hands a copy of the
 * map to a TriggerTask on a single-thread executor; that task marks eligible notifications as
 * loading, saves their metadata and returns the next timer time. Showing a notification raises its
 * counters, saves them and sets a dismiss alarm keyed by id and shown count, while the enabled and
 * disconnected flags block triggers and cancel or restore alarms.
 */
package com.evririo.magazinesdk.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.DebugLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Registered with the database as an observer, so database changes arrive through onChanged.
 */
public final class NotificationScheduler extends DataSetObserver {
    private static final String LOG_TAG = "MzSdk:Notification";
    final Context context;
    NotificationManagerCompat notificationManager;
    PackageManager packageManager;
    AlarmManager alarmManager;
    private final NotificationDatabase database;
    private Handler handler;
    private ExecutorService executor;
    /**
     * Starts empty and is replaced as a whole in RefreshTask.onSuccess on the handler thread;
     * TriggerTask reads a copy rather than this field.
     */
    private Map<String, MagazineNotification> notifications = Collections.emptyMap();
    /**
     * Synchronized because TriggerTask writes to it from the executor thread; an id present here
     * keeps the same notification from being loaded again by a later trigger.
     */
    Map<String, MagazineNotification> loadingNotifications = Collections
            .synchronizedMap(new LinkedHashMap<String, MagazineNotification>());
    /**
     * Keeps actions in arrival order, and through PostInitAction.equals it merges repeats, so two
     * TIMER triggers queued before init are replayed once.
     */
    private Set<PostInitAction> postInitActions = new LinkedHashSet<>();
    boolean enabled = true;
    /**
     * Stays false until a RefreshTask callback runs, successful or not; until then onTrigger and
     * onConnectionEstablished queue instead of acting.
     */
    private boolean postInitDone = false;
    private boolean disconnected;

    NotificationScheduler(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.context = context;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a Looper
        // thread; every task listener callback is delivered there.
        handler = new Handler();
        database = NotificationDatabase.getInstance(context);
        // A weak reference, so the database's registration by itself does not keep this scheduler
        // alive.
        database.registerObserver(new WeakReference<>(this));
        database.notifyChanged();
        notificationManager = NotificationManagerCompat.from(context);
        packageManager = context.getPackageManager();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Initial value that updateEnabled later compares against to detect a change.
        enabled = CommonPrefs.areNotificationsEnabled(context);
    }

    /**
     * Runs on the executor set in onTrigger, with its result delivered on the handler thread.
     */
    private final class TriggerTask extends Task implements Task.TaskListener<Long> {

        private MagazineNotification.Trigger trigger;
        private Map<String, MagazineNotification> notificationsSnapshot;

        public TriggerTask(MagazineNotification.Trigger trigger, Map<String, MagazineNotification> notifications) {
            this.trigger = trigger;
            // Copied so that a refresh replacing the notifications map cannot change the set being
            // iterated in the background.
            this.notificationsSnapshot = new LinkedHashMap<String, MagazineNotification>(notifications);
            setListener(this, handler);
        }

        @Override
        public final Object doInBackground() throws Exception {
            DebugLog.info(LOG_TAG, "onTriggerOccurs: " + trigger.name());

            long nearestTriggerTime = -1;
            Calendar now = Calendar.getInstance();

            for (MagazineNotification notification : notificationsSnapshot.values()) {
                // Both checks are needed: canBeLoaded decides eligibility for this trigger and
                // time, and the loading map blocks a second load while one is pending.
                if (notification.canBeLoaded(trigger, now)
                        && !loadingNotifications.containsKey(notification.notificationId)) {

                    DebugLog.info(LOG_TAG, "startLoading");
                    // Counters are reset and lastRequested stamped before SaveNotificationTask
                    // copies them, so the saved row shows the new request time.
                    notification.reset();
                    notification.lastRequested = System.currentTimeMillis();
                    (new SaveNotificationTask(notification)).executeAsync();
                    loadingNotifications.put(notification.notificationId, notification);
                }

                // Only a TIMER trigger computes a next alarm; any other trigger returns -1, which
                // scheduleAlarm ignores. With TIMER notifications due at 5000 and 3000, the result
                // is 3000.
                if (trigger == MagazineNotification.Trigger.TIMER && notification.trigger == MagazineNotification.Trigger.TIMER) {
                    long nearest = notification.computeNearestTime(now);
                    if (nearestTriggerTime == -1 || nearestTriggerTime > nearest) {
                        nearestTriggerTime = nearest;
                    }
                }
            }

            return nearestTriggerTime;
        }

        @Override
        public final void onSuccess(Task<Long> task) {
            // Not checked against enabled here, because onTrigger only starts this task while
            // enabled is true.
            scheduleAlarm(task.result);
        }

        @Override
        public final void onFailure(Task<Long> task) {
        }
    }

    // type 1: connectivity established, type 2: trigger occurred (payload is the trigger)
    private final class PostInitAction {
        int type;
        Object payload;

        public PostInitAction(int type, Object payload) {
            this.type = type;
            this.payload = payload;
        }

        @Override
        public final boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            final PostInitAction that = (PostInitAction) o;

            return type == that.type && (payload != null ? payload.equals(that.payload) : that.payload == null);
        }

        @Override
        public final int hashCode() {
            int result = type;
            result = 31 * result + (payload != null ? payload.hashCode() : 0);
            return result;
        }
    }

    /**
     * Carries the rebuilt map and the earliest timer time from the background thread to onSuccess.
     */
    private static final class RefreshResult {
        Map<String, MagazineNotification> notifications;
        long nextAlarmTime;

        public RefreshResult(Map<String, MagazineNotification> notifications, long nextAlarmTime) {
            this.notifications = notifications;
            this.nextAlarmTime = nextAlarmTime;
        }
    }

    private final class RefreshTask extends Task implements Task.TaskListener<RefreshResult> {
        public RefreshTask() {
            setListener(this, handler);
        }

        @Override
        public final Object doInBackground() throws Exception {
            List<MagazineNotification> notifications = database.getNotifications();
            long nextActivationTime = -1;
            Calendar now = Calendar.getInstance();
            Map<String, MagazineNotification> loadedNotifications = new LinkedHashMap<String, MagazineNotification>();
            for (MagazineNotification notification : notifications) {
                // A notification already attached to this scheduler keeps its source; only newly
                // seen ones get a source built from their sourceType and extras.
                if (notification.manager != NotificationScheduler.this) {
                    notification.manager = NotificationScheduler.this;
                    notification.notificationSource = notification.sourceType.getInstance(context, notification, notification.extras);
                }
                loadedNotifications.put(notification.notificationId, notification);

                // Takes the earliest TIMER time over all notifications, or -1 when none uses a
                // timer.
                if (notification.trigger == MagazineNotification.Trigger.TIMER) {
                    long nextTime = notification.computeNearestTime(now);
                    if (nextActivationTime == -1 || nextActivationTime > nextTime) {
                        nextActivationTime = nextTime;
                    }
                }
            }
            return new RefreshResult(loadedNotifications, nextActivationTime);
        }

        @Override
        public final void onSuccess(Task<RefreshResult> task) {
            RefreshResult result = task.result;
            notifications = result.notifications;
            final boolean areAvailable = !notifications.isEmpty();
            final SharedPreferences.Editor editor = CommonPrefs.getPreferences(context).edit();
            // Saves whether any notification exists, so other code can read availability from the
            // shared preferences.
            editor.putBoolean("notifications_available_state_key", areAvailable);
            editor.apply();
            // While disabled the map is still replaced, but no alarm is set.
            if (enabled) {
                scheduleAlarm(result.nextAlarmTime);
            }
            // Set before the replay so that onTrigger and onConnectionEstablished act directly
            // instead of adding to postInitActions while it is being iterated.
            postInitDone = true;

            for (PostInitAction action : postInitActions) {
                if (action.type == 1) {
                    DebugLog.info(LOG_TAG, "handle postinit action: POSTINIT_ACTION_CONNECTIVITY");
                    onConnectionEstablished();
                } else if (action.type == 2) {
                    DebugLog.info(LOG_TAG, "handle postinit action: POSTINIT_ACTION_TRIGGER, trigger: "
                            + ((MagazineNotification.Trigger) action.payload).name());
                    onTrigger((MagazineNotification.Trigger) action.payload);
                }
            }

            // Cleared afterwards; replayed actions no longer queue, so the set stays empty from
            // now on.
            postInitActions.clear();
        }

        @Override
        public final void onFailure(Task<RefreshResult> task) {
            // The map keeps its previous contents; after a first-run failure it is still empty, so
            // a replayed trigger is then dropped by the emptiness check in onTrigger.
            postInitDone = true;

            for (PostInitAction action : postInitActions) {
                if (action.type == 1) {
                    DebugLog.info(LOG_TAG, "handle postinit action: POSTINIT_ACTION_CONNECTIVITY");
                    onConnectionEstablished();
                } else if (action.type == 2) {
                    DebugLog.info(LOG_TAG, "handle postinit action: POSTINIT_ACTION_TRIGGER, trigger: "
                            + ((MagazineNotification.Trigger) action.payload).name());
                    onTrigger((MagazineNotification.Trigger) action.payload);
                }
            }

            postInitActions.clear();
        }
    }

    /**
     * Copies the four metadata fields in the constructor, so later changes to the notification do
     * not alter what this task writes.
     */
    final class SaveNotificationTask extends Task {
        MagazineNotification.LoadInfo request = new MagazineNotification.LoadInfo();

        public SaveNotificationTask(MagazineNotification notification) {
            request.notificationId = notification.notificationId;
            request.lastRequested = notification.lastRequested;
            request.lastShown = notification.lastShown;
            request.shownCount = notification.shownCount;
        }

        @Override
        public final Object doInBackground() throws Exception {
            database.updateMetadata(request);
            return null;
        }
    }

    private void scheduleAlarm(long nextActivationTime) {
        // A value of -1 or 0 (no timer notification) leaves any existing alarm in place.
        if (nextActivationTime > 0) {
            Intent intent = new Intent(context, NotificationsService.class)
                    .setAction(NotificationsService.ACTION_NOTIFICATION_TIMER_TRIGGER);
            intent.setPackage(context.getPackageName());
            // Same component, action, package and request code 0 each time, so this PendingIntent
            // matches the earlier one and cancel plus set replaces it.
            PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
            alarmManager.cancel(pi);
            // RTC_WAKEUP treats the time as wall-clock milliseconds and wakes the device when it
            // fires.
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextActivationTime, pi);
        }
    }

    private void rescheduleTimers(boolean reload) {
        // true recomputes the earliest timer from the current map and sets the alarm; false
        // cancels both the snooze alarm and the timer alarm.
        if (reload) {
            long nextActivationTime = -1;
            Calendar now = Calendar.getInstance();
            for (MagazineNotification notification : notifications.values()) {
                if (notification.trigger == MagazineNotification.Trigger.TIMER) {
                    long nextTime = notification.computeNearestTime(now);
                    if (nextActivationTime == -1 || nextActivationTime > nextTime) {
                        nextActivationTime = nextTime;
                    }
                }
            }
            scheduleAlarm(nextActivationTime);
        } else {
            Intent intent = new Intent(context, NotificationsService.class)
                    .setAction(NotificationsService.ACTION_SHOW_SNOOZED_NOTIFICATION);
            intent.setPackage(context.getPackageName());
            PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
            alarmManager.cancel(pi);

            intent = new Intent(context, NotificationsService.class)
                    .setAction(NotificationsService.ACTION_NOTIFICATION_TIMER_TRIGGER);
            intent.setPackage(context.getPackageName());
            pi = PendingIntent.getService(context, 0, intent, 0);
            alarmManager.cancel(pi);
        }
    }

    public final void onTrigger(MagazineNotification.Trigger trigger) {
        // Triggers are dropped while isActive() is true, while a finished refresh loaded no
        // notifications, while notifications are disabled, or while disconnected; nothing is
        // queued for these cases.
        if (!isActive() && (!postInitDone || !notifications.isEmpty()) && enabled && !disconnected) {
            // Before the first refresh finishes the trigger is queued for the refresh callback.
            if (!postInitDone) {
                DebugLog.info(LOG_TAG, "register postinit action: POSTINIT_ACTION_TRIGGER, trigger: " + trigger.name());
                postInitActions.add(new PostInitAction(2, trigger));
            } else {
                // Uses the map as it is now; TriggerTask copies it right away in its constructor.
                TriggerTask task = new TriggerTask(trigger, notifications);
                task.setExecutor(executor);
                task.executeAsync();
            }
        }
    }

    final void scheduleDismiss(NotificationParcel parcel) {
        // A validityTime of zero or less means the notification is never dismissed automatically.
        if (parcel.validityTime > 0) {
            // Uses the elapsed clock so wall-clock changes don't shift the timeout, e.g. elapsed
            // 1,000,000 plus validity 60,000 fires at 1,060,000.
            long timeout = SystemClock.elapsedRealtime() + parcel.validityTime;
            Intent intent = new Intent(context, NotificationsService.class)
                    .setAction(NotificationsService.ACTION_NOTIFICATION_TIMER_DISMISS);
            intent.setPackage(context.getPackageName());
            // The data URI makes each id and shown count pair a distinct PendingIntent, so dismiss
            // alarms for different notifications don't replace each other; cancelDismiss must
            // build the same URI to match.
            intent.setData(Uri.parse(String.format("magazinesdk://notification?id=%s&index=%s",
                    parcel.notificationId, parcel.shownCount)));
            // The parcel travels with the intent, so the dismiss handler gets the notification
            // data straight from the intent.
            NotificationsService.putNotificationTransport(parcel, intent);
            PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
            // ELAPSED_REALTIME does not wake the device, so the dismiss may run once the device is
            // next awake after the timeout.
            alarmManager.set(AlarmManager.ELAPSED_REALTIME, timeout, pi);
        }
    }

    /**
     * Posts a notification, counts it as shown and reports its impression.
     */
    final void showNotification(NotificationParcel parcel, Notification notification, boolean snoozed) {
        // Tag is the notification id and id is the shown count, so each showing is a separate
        // system notification and cancelling needs both values.
        notificationManager.notify(parcel.notificationId, parcel.shownCount, notification);
        onNotificationShown(parcel);
        Reporter.newEvent(context, "notificationImpression")
                .put("notification_id", parcel.reportedId)
                .put("notification_name", parcel.setterName)
                .put("template", parcel.template.name())
                .put("snoozed", Boolean.toString(snoozed))
                .send();
    }

    /**
     * Counts a posted notification (fresh or snoozed) as shown, stores the counters and arms its
     * dismiss timer; a notification no longer loaded is only armed.
     */
    final void onNotificationShown(NotificationParcel parcel) {
        // Can be null when a refresh no longer contains this id; the dismiss alarm is still set
        // below.
        final MagazineNotification notification = notifications.get(parcel.notificationId);
        if (notification != null) {
            notification.shownCount++;
            notification.lastShown = System.currentTimeMillis();
            (new SaveNotificationTask(notification)).executeAsync();
        }
        scheduleDismiss(parcel);
    }

    final void cancelDismiss(String notificationId, int shownCount) {
        // Must repeat scheduleDismiss's component, action, package and data URI exactly; extras
        // are not compared when PendingIntents are matched, so the parcel is not needed here.
        Intent intent = new Intent(context, NotificationsService.class)
                .setAction(NotificationsService.ACTION_NOTIFICATION_TIMER_DISMISS);
        intent.setPackage(context.getPackageName());
        intent.setData(Uri.parse(String.format("magazinesdk://notification?id=%s&index=%s",
                notificationId, shownCount)));

        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
        alarmManager.cancel(pi);
    }

    /**
     * Turns the manifest connectivity receiver on or off at runtime; DONT_KILL_APP keeps the
     * process running during the change.
     */
    final void setConnectivityReceiver(boolean enabled) {
        DebugLog.info(LOG_TAG, "waitForConnectivity " + (enabled ? "started" : "stopped"));
        ComponentName name = new ComponentName(context, NoticeConnectivityReceiver.class);
        int newState = enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        PackageManager pm = context.getPackageManager();
        int state = pm.getComponentEnabledSetting(name);
        // A component still in its default state differs from both targets, so the first call
        // always writes a setting.
        if (state != newState) {
            pm.setComponentEnabledSetting(name, newState,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * When this returns true, onTrigger drops every trigger.
     */
    final boolean isActive() {
        return context.getResources().getBoolean(ResourceIds.BoolIds.mz_sdk_start_god_mode_enabled)
                && !CommonPrefs.isShortcutEnabledByUser(context);
    }

    public final void onConnectionEstablished() {
        if (postInitDone) {
            DebugLog.info(LOG_TAG, "handleConnectionEstablished");
            // The receiver is switched off once connectivity returns, and a TIMER trigger is run
            // right away to load whatever was waiting.
            setConnectivityReceiver(false);
            onTrigger(MagazineNotification.Trigger.TIMER);
        } else {
            DebugLog.info(LOG_TAG, "register postinit action: POSTINIT_ACTION_CONNECTIVITY");
            postInitActions.add(new PostInitAction(1, null));
        }
    }

    final void setDisconnected(boolean disconnected) {
        // Acts only on a change: going offline cancels the alarms, and coming back online
        // recomputes and sets the timer alarm.
        if (this.disconnected != disconnected) {
            rescheduleTimers(!disconnected);
            this.disconnected = disconnected;
        }
    }

    /**
     * Rereads the preference; switching on restores the timer alarm from the current map,
     * switching off cancels both alarms.
     */
    final void updateEnabled() {
        boolean wasEnabled = enabled;
        enabled = CommonPrefs.areNotificationsEnabled(context);
        if (wasEnabled != enabled) {
            rescheduleTimers(enabled);
        }
    }

    /**
     * Each database change starts a new refresh; no executor is set for it here.
     */
    @Override
    public final void onChanged() {
        (new RefreshTask()).executeAsync();
    }
}
