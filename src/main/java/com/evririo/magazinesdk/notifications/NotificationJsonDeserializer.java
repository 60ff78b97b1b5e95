/*
 * Turns one JSON object into a MagazineNotification for Gson, converting known keys into typed
 * fields and milliseconds and keeping every other key as a string extra. The first loop removes
 * each consumed entry through the iterator, so the second loop over the same entry set sees only
 * the keys left over.
 */
package com.evririo.magazinesdk.notifications;

import android.text.format.DateUtils;

import com.evririo.magazinesdk.notifications.source.NotificationSource;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class NotificationJsonDeserializer implements JsonDeserializer {

    /**
     * Converts H:MM or HH:MM text to milliseconds since midnight; for example, 08:30 gives
     * 8*3600000 + 30*60000 = 30600000. A missing part or a non-number is rethrown as a
     * JsonParseException carrying the original message.
     */
    private static long parseHoursMinutesToMillis(String hoursMinutes) {
        try {
            final String[] values = hoursMinutes.split(":");

            long millis = 0;
            millis += DateUtils.HOUR_IN_MILLIS * Long.parseLong(values[0]);
            millis += DateUtils.MINUTE_IN_MILLIS * Long.parseLong(values[1]);

            return millis;
        } catch (Exception e) {
            throw new JsonParseException(e.getMessage());
        }
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        final JsonObject jsonObject = json.getAsJsonObject();

        final MagazineNotification notification = new MagazineNotification();

        final Set<Map.Entry<String, JsonElement>> set = jsonObject.entrySet();

        // An explicit iterator is used because removing entries during a for-each loop would throw
        // ConcurrentModificationException.
        for (Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator(); iterator.hasNext(); ) {
            final Map.Entry<String, JsonElement> entry = iterator.next();

            switch (entry.getKey()) {
                // Each case reads its value back through jsonObject.get by key and removes the
                // entry, so the value is not also copied into extras.
                case "id": notification.notificationId = jsonObject.get("id").getAsString(); iterator.remove(); break;
                case "trigger": notification.trigger = context.<MagazineNotification.Trigger>deserialize(jsonObject.get("trigger"), MagazineNotification.Trigger.class); iterator.remove(); break;
                case "recurrentDays": notification.days = context.<int[]>deserialize(jsonObject.get("recurrentDays"), int[].class); iterator.remove(); break;
                // Units differ by key: duration arrives in days, while validityTime and snoozeTime
                // arrive in minutes, and all are stored as milliseconds, so a duration of 7
                // becomes 604800000.
                case "duration": notification.duration = jsonObject.get("duration").getAsLong() * DateUtils.DAY_IN_MILLIS; iterator.remove(); break;
                case "sourceType": notification.sourceType = context.<NotificationSource.SourceType>deserialize(jsonObject.get("sourceType"), NotificationSource.SourceType.class); iterator.remove(); break;
                case "validityTime": notification.validityTime = jsonObject.get("validityTime").getAsLong() * DateUtils.MINUTE_IN_MILLIS; iterator.remove(); break;
                case "template": notification.template = context.<NotificationBuilder.Template>deserialize(jsonObject.get("template"), NotificationBuilder.Template.class); iterator.remove(); break;
                case "startTime": notification.windowStart = parseHoursMinutesToMillis(jsonObject.get("startTime").getAsString()); iterator.remove(); break;
                case "endTime": notification.windowEnd = parseHoursMinutesToMillis(jsonObject.get("endTime").getAsString()); iterator.remove(); break;
                case "snoozeTime": notification.snoozeTime = jsonObject.get("snoozeTime").getAsLong() * DateUtils.MINUTE_IN_MILLIS; iterator.remove(); break;
            }
        }

        // entries not consumed above are kept as extras
        final Map<String, String> extras = new HashMap<>();
        // Each leftover value is read with getAsString, so it is expected to be a JSON primitive;
        // these entries become the extras that NotificationDatabase stores in source_uri.
        for (Map.Entry<String, JsonElement> entry : set) {
            extras.put(entry.getKey(), entry.getValue().getAsString());
        }

        notification.extras = extras;
        return notification;
    }
}
