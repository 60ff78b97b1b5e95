package com.evririo.magazinesdk.notifications;

import android.app.Notification;

import com.evririo.magazinesdk.notifications.source.NotificationSource;
import com.evririo.magazinesdk.synchronization.NoInternetException;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.KeepClass;

import java.util.Calendar;
import java.util.Map;

/**
 * One notification rule sent by the server: when it may show (trigger, recurrent days and a daily
 * window), where its content comes from (source type and extras) and how it looks (template). It
 * listens to its own source and posts the notification once the content has loaded.
 */
public final class MagazineNotification implements NotificationSource.Listener {
    private static final String LOG_TAG = "MzSdk:Notification";

    /**
     * The event a notification waits for; names match the server's trigger values.
     */
    public enum Trigger implements KeepClass {
        TIMER,
        SCREEN_ON,
        CLIENT_EVENT
    }

    /**
     * Show metadata of one notification, copied so it can be written in the background.
     */
    public static final class LoadInfo {
        String notificationId;
        long lastRequested;
        long lastShown;
        int shownCount;
    }

    String notificationId;
    Trigger trigger;
    /**
     * Window start and end in milliseconds from midnight.
     */
    long windowStart;
    long windowEnd;
    /**
     * Recurrent days as Calendar.DAY_OF_WEEK values (1 Sunday ... 7 Saturday).
     */
    int[] days;
    long duration;
    NotificationSource.SourceType sourceType;
    Map<String, String> extras;
    /**
     * Validity of a shown notification in milliseconds; 0 or less never dismisses it.
     */
    long validityTime;
    NotificationBuilder.Template template;
    /**
     * Snooze time in milliseconds.
     */
    long snoozeTime;
    long createdAt;
    /**
     * Time of the last show, and time the last load was requested.
     */
    long lastShown;
    long lastRequested;
    int shownCount;
    public boolean enabled;
    public String name;
    /**
     * Enabled by the user; stored as enabled_by_user, which defaults to on.
     */
    boolean enabledByUser = true;

    NotificationScheduler manager;
    NotificationSource notificationSource;
    /**
     * Content of the last completed load; null until the source delivers.
     */
    NotificationSource.NotificationData loadedData;

    public String getId() {
        return notificationId;
    }

    /**
     * True when the rule is enabled, also by the user, waits for this trigger, and now is inside its
     * window on a recurrent day in which it has not been shown yet.
     */
    final boolean canBeLoaded(Trigger trigger, Calendar now) {
        if (!enabled || !enabledByUser || this.trigger != trigger || !isRecurrentDay(now.get(Calendar.DAY_OF_WEEK))) {
            return false;
        }
        final long midnight = startOfDay(now).getTimeInMillis();
        final long time = now.getTimeInMillis();
        final long opening = midnight + windowStart;
        return time >= opening && time < midnight + windowEnd && lastShown < opening;
    }

    /**
     * The next time after now the window opens on a recurrent day; Long.MAX_VALUE when no day is
     * set, so it never wins the earliest-time choice.
     */
    final long computeNearestTime(Calendar now) {
        final Calendar day = startOfDay(now);
        // Eight days cover today's opening when it has already passed and the same weekday next
        // week.
        for (int i = 0; i < 8; i++) {
            final long opening = day.getTimeInMillis() + windowStart;
            if (opening > now.getTimeInMillis() && isRecurrentDay(day.get(Calendar.DAY_OF_WEEK))) {
                return opening;
            }
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        return Long.MAX_VALUE;
    }

    /**
     * Drops the content of an earlier load and starts loading fresh content from the source; the
     * result arrives in onLoaded or onError.
     */
    final void reset() {
        loadedData = null;
        notificationSource.load();
    }

    @Override
    public void onLoaded(NotificationSource.NotificationData data) {
        DebugLog.info(LOG_TAG, "Notification loaded, id: " + notificationId);
        loadedData = data;
        // Notifications switched off while loading are not shown.
        if (manager.enabled) {
            final NotificationParcel parcel = new NotificationParcel(this);
            final Notification notification = NotificationBuilder.build(manager.context, parcel, data);
            manager.showNotification(parcel, notification, false);
        }
        // Left only now that the show is counted, so a trigger meanwhile can't reset this load.
        manager.loadingNotifications.remove(notificationId);
    }

    @Override
    public void onError(Exception e) {
        DebugLog.info(LOG_TAG, "Notification load failed, id: " + notificationId + ", " + e);
        manager.loadingNotifications.remove(notificationId);
        // Offline: the connectivity receiver triggers the next attempt once a network is up.
        if (e instanceof NoInternetException) {
            manager.setConnectivityReceiver(true);
        }
    }

    private boolean isRecurrentDay(int dayOfWeek) {
        if (days != null) {
            for (int day : days) {
                if (day == dayOfWeek) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Calendar startOfDay(Calendar now) {
        final Calendar day = (Calendar) now.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }
}
