package com.evririo.magazinesdk.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.notifications.source.NotificationSource;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.KeepClass;

/**
 * Builds the notification for loaded content with the SDK's notification layouts; its open,
 * share, snooze and dismiss actions go to NotificationsService with the NotificationParcel.
 */
public final class NotificationBuilder {
    private static final String LOG_TAG = "MzSdk:Notification";
    private static final String CHANNEL_ID = "com.evririo.magazinesdk.notifications";

    /**
     * The server's template names.
     */
    public enum Template implements KeepClass {
        LAYOUT_C,
        LAYOUT_E
    }

    /**
     * The snooze action carries a copy of the notification without a snooze action of its own;
     * NotificationsService posts that copy again when the snooze alarm fires.
     */
    static Notification build(Context context, NotificationParcel parcel, NotificationSource.NotificationData data) {
        createChannel(context);
        final Notification snoozed = newBuilder(context, parcel, data, null).build();
        final Intent snoozeIntent = newServiceIntent(context,
                NotificationsService.ACTION_SNOOZE_NOTIFICATION, parcel);
        snoozeIntent.putExtra(NotificationsService.EXTRA_SNOOZED_NOTIFICATION, snoozed);
        final PendingIntent snoozePendingIntent = PendingIntent.getService(context, 0, snoozeIntent, 0);
        return newBuilder(context, parcel, data, snoozePendingIntent).build();
    }

    /**
     * Dates a snoozed notification to the time it is shown again.
     */
    static void prepareSnoozedNotification(Context context, NotificationParcel parcel, Notification notification) {
        DebugLog.info(LOG_TAG, "Show snoozed notification, id: " + parcel.notificationId);
        notification.when = System.currentTimeMillis();
        final String time = DateUtils.formatDateTime(context, notification.when, DateUtils.FORMAT_SHOW_TIME);
        if (notification.contentView != null) {
            notification.contentView.setTextViewText(ResourceIds.IdIds.mz_sdk_time, time);
        }
        if (notification.bigContentView != null) {
            notification.bigContentView.setTextViewText(ResourceIds.IdIds.mz_sdk_time, time);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && notification.headsUpContentView != null) {
            notification.headsUpContentView.setTextViewText(ResourceIds.IdIds.mz_sdk_time, time);
        }
    }

    /**
     * snoozeIntent null leaves the notification without a snooze action.
     */
    private static NotificationCompat.Builder newBuilder(Context context, NotificationParcel parcel,
                                                        NotificationSource.NotificationData data, PendingIntent snoozeIntent) {
        final long when = System.currentTimeMillis();
        final PendingIntent shareIntent = PendingIntent.getService(context, 0, newServiceIntent(context,
                NotificationsService.ACTION_SHARE_NOTIFICATION, parcel), 0);

        final RemoteViews normalView = newViews(context, ResourceIds.LayoutIds.mz_sdk_notice_normal_layout_1, data, when, shareIntent, snoozeIntent);
        final RemoteViews bigView = newViews(context, ResourceIds.LayoutIds.mz_sdk_notice_big_layout_1, data, when, shareIntent, snoozeIntent);
        // Releases before N lay out the heads-up view with the support variant.
        final RemoteViews headsUpView = newViews(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? ResourceIds.LayoutIds.mz_sdk_notice_heads_up_layout_1
                : ResourceIds.LayoutIds.mz_sdk_notice_heads_up_support_layout_1, data, when, shareIntent, snoozeIntent);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ResourceIds.DrawableIds.mz_sdk_ic_notice_small)
                .setContentTitle(data.title)
                .setContentText(data.description)
                .setWhen(when)
                .setShowWhen(true)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomContentView(normalView)
                .setCustomBigContentView(bigView)
                .setCustomHeadsUpContentView(headsUpView)
                .setContentIntent(PendingIntent.getService(context, 0, newServiceIntent(context,
                        NotificationsService.ACTION_OPEN_NOTIFICATION, parcel), 0))
                .setDeleteIntent(PendingIntent.getService(context, 0, newServiceIntent(context,
                        NotificationsService.ACTION_NOTIFICATION_DISMISSED, parcel), 0))
                .addAction(ResourceIds.DrawableIds.mz_sdk_icon_share_small,
                        context.getString(ResourceIds.StringResourceIds.mz_sdk_notice_share), shareIntent);
        if (snoozeIntent != null) {
            builder.addAction(ResourceIds.DrawableIds.mz_sdk_icon_snooze_small,
                    context.getString(ResourceIds.StringResourceIds.mz_sdk_notice_snooze), snoozeIntent);
        }
        return builder;
    }

    private static RemoteViews newViews(Context context, int layoutId, NotificationSource.NotificationData data,
                                        long when, PendingIntent shareIntent, PendingIntent snoozeIntent) {
        final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);
        views.setTextViewText(ResourceIds.IdIds.mz_sdk_title, data.title);
        views.setTextViewText(ResourceIds.IdIds.mz_sdk_description, data.description);
        views.setTextViewText(ResourceIds.IdIds.mz_sdk_category, data.category);
        views.setTextViewText(ResourceIds.IdIds.mz_sdk_time,
                DateUtils.formatDateTime(context, when, DateUtils.FORMAT_SHOW_TIME));
        views.setImageViewUri(ResourceIds.IdIds.mz_sdk_icon, data.iconUri);
        views.setImageViewResource(ResourceIds.IdIds.mz_sdk_app_icon, context.getApplicationInfo().icon);
        views.setOnClickPendingIntent(ResourceIds.IdIds.mz_sdk_share, shareIntent);
        if (snoozeIntent != null) {
            views.setOnClickPendingIntent(ResourceIds.IdIds.mz_sdk_snooze, snoozeIntent);
        } else {
            views.setViewVisibility(ResourceIds.IdIds.mz_sdk_snooze, View.GONE);
        }
        return views;
    }

    /**
     * The data URI keeps the intents of different notifications apart, as the dismiss timer's
     * does.
     */
    private static Intent newServiceIntent(Context context, String action, NotificationParcel parcel) {
        final Intent intent = new Intent(context, NotificationsService.class).setAction(action);
        intent.setPackage(context.getPackageName());
        intent.setData(Uri.parse(String.format("magazinesdk://notification?id=%s&index=%s",
                parcel.notificationId, parcel.shownCount)));
        NotificationsService.putNotificationTransport(parcel, intent);
        return intent;
    }

    /**
     * From O on a notification shows only on a channel; creating an existing channel changes
     * nothing.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(ResourceIds.StringResourceIds.mz_sdk_app_name), NotificationManager.IMPORTANCE_HIGH));
        }
    }
}
