package com.evririo.magazinesdk.notifications;

import android.text.format.DateUtils;

import com.evririo.magazinesdk.notifications.source.NotificationSource;
import com.google.b.j;
import com.google.b.k;
import com.google.b.l;
import com.google.b.o;
import com.google.b.p;
import com.google.b.t;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds a MagazineNotification from one JSON object; known keys fill typed fields and every other
 * key is kept as a string extra.
 */
public final class NotificationJsonDeserializer implements k {

    /**
     * Converts "HH:MM" to milliseconds from midnight, e.g. "07:30" gives 7*3600000 + 30*60000 =
     * 27000000; a missing colon or non-number is rethrown as a parse exception.
     */
    private static long parseHoursMinutesToMillis(String hoursMinutes) {
        try {
            final String[] values = hoursMinutes.split(":");

            long millis = 0;
            millis += 60L * 60 * 1000 * Long.parseLong(values[0]);
            millis += 60L * 1000 * Long.parseLong(values[1]);

            return millis;
        } catch (Exception e) {
            throw new t(e.getMessage());
        }
    }

    @Override
    public Object a(l json, Type typeOfT, j context) throws p {
        final o jsonObject = json.k();

        final MagazineNotification notification = new MagazineNotification();

        // Entries are removed from this live entry set while iterating, which also removes them
        // from the JSON object; only the iterator's own remove keeps the loop valid.
        final Set<Map.Entry<String, l>> set = jsonObject.o();

        for (Iterator<Map.Entry<String, l>> iterator = set.iterator(); iterator.hasNext(); ) {
            final Map.Entry<String, l> entry = iterator.next();

            switch (entry.getKey()) {
                case "id": notification.notificationId = jsonObject.a("id").b(); iterator.remove(); break;
                case "trigger": notification.trigger = context.<MagazineNotification.Trigger>a(jsonObject.a("trigger"), MagazineNotification.Trigger.class); iterator.remove(); break;
                case "recurrentDays": notification.days = context.<int[]>a(jsonObject.a("recurrentDays"), int[].class); iterator.remove(); break;
                // Duration arrives in days and is stored in milliseconds, e.g. 2 becomes
                // 172800000.
                case "duration": notification.duration = jsonObject.a("duration").d() * DateUtils.DAY_IN_MILLIS; iterator.remove(); break;
                case "sourceType": notification.sourceType = context.<NotificationSource.SourceType>a(jsonObject.a("sourceType"), NotificationSource.SourceType.class); iterator.remove(); break;
                // validityTime and snoozeTime arrive in minutes, e.g. 5 becomes 300000.
                case "validityTime": notification.scheduledTime = jsonObject.a("validityTime").d() * DateUtils.MINUTE_IN_MILLIS; iterator.remove(); break;
                case "template": notification.template = context.<NotificationBuilder.Template>a(jsonObject.a("template"), NotificationBuilder.Template.class); iterator.remove(); break;
                case "startTime": notification.windowStart = parseHoursMinutesToMillis(jsonObject.a("startTime").b()); iterator.remove(); break;
                case "endTime": notification.windowEnd = parseHoursMinutesToMillis(jsonObject.a("endTime").b()); iterator.remove(); break;
                case "snoozeTime": notification.timeoutMs = jsonObject.a("snoozeTime").d() * DateUtils.MINUTE_IN_MILLIS; iterator.remove(); break;
            }
        }

        // entries not consumed above are kept as extras
        final Map<String, String> extras = new HashMap<>();
        // Every leftover value must be readable as a string; a nested object or array here makes
        // the read throw.
        for (Map.Entry<String, l> entry : set) {
            extras.put(entry.getKey(), entry.getValue().b());
        }

        notification.extras = extras;
        return notification;
    }
}
