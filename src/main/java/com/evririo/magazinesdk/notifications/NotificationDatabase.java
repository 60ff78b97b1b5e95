/*
 * Stores notification definitions in a single SQLite table and returns them as
 * MagazineNotification objects, through a process-wide singleton that wraps one open helper.
 * saveNotifications writes a batch as update-or-insert inside one transaction and, when every row
 * is stored, tells listeners through the inherited notifyChanged. updateMetadata later rewrites
 * only the shown and requested timestamps and the counter of one row. getNotifications reads back
 * enabled rows still inside their duration window, decoding enum names, the comma-separated days
 * and the URL-encoded extras string that the save path wrote; the two private helpers define that
 * extras format, so the writer and reader must change together.
 */
package com.evririo.magazinesdk.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evririo.magazinesdk.notifications.source.NotificationSource;
import com.evririo.magazinesdk.utils.DataSetNotifier;
import com.evririo.magazinesdk.utils.DebugLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends DataSetNotifier so that a successful save can notify registered listeners.
 */
public final class NotificationDatabase extends DataSetNotifier {

    /**
     * Owns the schema: version 5 of the database file, with one table keyed by notification_id.
     */
    public static final class NotificationDatabaseHelper extends SQLiteOpenHelper {
        /**
         * The order of these names fixes the cursor indexes 0 to 17 read in getNotifications, so
         * inserting or reordering a name shifts every getX call there.
         */
        private static final String[] columns = {
                "notification_id",
                "trigger",
                "start_time",
                "end_time",
                "recurrent_days",
                "duration",
                "source_type",
                "source_uri",
                "validity_time",
                "template",
                "snoozeTime",
                "created",
                "timestamp_shown",
                "timestamp_requested",
                "counter",
                "enabled",
                "setter_name",
                "enabled_by_user"
        };

        public NotificationDatabaseHelper(Context context) {
            // Raising the version number above 5 triggers onUpgrade, which discards all stored
            // rows.
            super(context, "com_evririo_magazinesdk_notifications.db", null, 5);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // created defaults to the insert time in epoch milliseconds (strftime seconds times
            // 1000), and timestamp_shown, timestamp_requested and enabled_by_user take their
            // defaults on insert because saveNotifications does not supply them.
            String sql = "CREATE TABLE IF NOT EXISTS com_evririo_magazinesdk_notifications ("
                    + "notification_id TEXT PRIMARY KEY,"
                    + "trigger TEXT,"
                    + "start_time INTEGER,"
                    + "end_time INTEGER,"
                    + "recurrent_days TEXT,"        // comma delimited days
                    + "duration INTEGER,"
                    + "source_type TEXT,"
                    + "source_uri TEXT,"
                    + "validity_time INTEGER,"
                    + "template TEXT,"
                    + "snoozeTime INTEGER,"
                    + "created INTEGER DEFAULT (strftime('%s','now') * 1000),"
                    + "timestamp_shown INTEGER DEFAULT 0,"
                    + "timestamp_requested INTEGER DEFAULT 0,"
                    + "counter INTEGER,"
                    + "enabled INTEGER DEFAULT 1,"
                    + "setter_name TEXT,"
                    + "enabled_by_user INTEGER DEFAULT 1"
                    + ")";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade from any older version drops the table and recreates it empty instead of
            // migrating the rows.
            db.execSQL("DROP TABLE IF EXISTS com_evririo_magazinesdk_notifications");
            onCreate(db);
        }
    }

    public NotificationDatabaseHelper dbHelper;

    private Context context;
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static NotificationDatabase instance;

    private NotificationDatabase(Context context) {
        this.context = context;
        dbHelper = new NotificationDatabaseHelper(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the Context from the
     * first call is kept and the Context passed on later calls is ignored.
     */
    public static synchronized NotificationDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationDatabase(context);
        }
        return instance;
    }

    /**
     * Encodes extras as key=value pairs joined by commas, URL-encoding each key and value so that
     * commas and equals signs inside them become %2C and %3D and cannot break the format; for
     * example the entry "a b" -> "x=y" becomes a+b=x%3Dy. A null key or value is written as empty
     * text, and pair order follows the map's iteration order.
     */
    private static String mapToString(Map<String, String> map) {
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(",");
            }
            String value = map.get(key);
            try {
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append("=");
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                DebugLog.error("MzSdk:NotificationDB", "Notification mapToString failure", e);
            }
        }

        return stringBuilder.toString();
    }

    /**
     * The inverse of mapToString: splits on commas, then splits each pair on the equals sign, and
     * URL-decodes both parts. A pair without an equals sign maps its key to empty text, and a
     * repeated key keeps its last value.
     */
    private static Map<String, String> stringToMap(String input) {
        Map<String, String> map = new HashMap<String, String>();

        // An empty input yields an empty map.
        String[] nameValuePairs = input.isEmpty() ? new String[0] : input.split(",");
        for (String nameValuePair : nameValuePairs) {
            String[] nameValue = nameValuePair.split("=");
            try {
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                DebugLog.error("MzSdk:NotificationDB", "Notification stringToMap failure", e);
            }
        }

        return map;
    }

    /**
     * Synchronized on the instance; returns a new list, which is empty when no row matches.
     */
    public synchronized List<MagazineNotification> getNotifications() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        List<MagazineNotification> notifications = new ArrayList<MagazineNotification>();

        Cursor cursor = null;
        try {
            String nowSeconds = "strftime('%s','now')";
            // Keeps rows that are enabled and were created less than duration milliseconds ago.
            // With a duration of 7 days (604800000), a row created 3 days ago passes and a row
            // created 8 days ago does not; the cutoff uses SQLite's clock in seconds times 1000,
            // the same clock as the created default.
            String query = "(enabled=1)"
                        + " AND (created>((" + nowSeconds + ")*1000-duration))";

            cursor = db.query(
                    "com_evririo_magazinesdk_notifications",
                    NotificationDatabaseHelper.columns,
                    query,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor == null) {
                return notifications;
            }

            // Each getX index matches the name's position in NotificationDatabaseHelper.columns.
            while (cursor.moveToNext()) {
                final MagazineNotification notification = new MagazineNotification();

                notification.notificationId = cursor.getString(0);
                // Stored names must match the current Trigger constants exactly, otherwise valueOf
                // throws IllegalArgumentException and the whole read fails.
                notification.trigger = MagazineNotification.Trigger.valueOf(cursor.getString(1));
                notification.windowStart = cursor.getLong(2);
                notification.windowEnd = cursor.getLong(3);

                // Days are stored as comma-joined integers such as 1,3,5; an empty or null column
                // leaves notification.days at the object's default.
                final String daysString = cursor.getString(4);
                if (!TextUtils.isEmpty(daysString)) {
                    final String[] stringArray = TextUtils.split(daysString, ",");
                    final int[] intArray = new int[stringArray.length];
                    for (int i = 0; i < stringArray.length; i++) {
                        intArray[i] = Integer.parseInt(stringArray[i]);
                    }
                    notification.days = intArray;
                }
                notification.duration = cursor.getLong(5);
                notification.sourceType = NotificationSource.SourceType.valueOf(cursor.getString(6));
                // source_uri holds the whole extras map in mapToString format, not a single URI.
                notification.extras = stringToMap(cursor.getString(7));
                notification.validityTime = cursor.getLong(8);
                notification.template = NotificationBuilder.Template.valueOf(cursor.getString(9));
                notification.snoozeTime = cursor.getLong(10);
                notification.createdAt = cursor.getLong(11);
                notification.lastShown = cursor.getLong(12);
                notification.lastRequested = cursor.getLong(13);
                notification.shownCount = cursor.getInt(14);
                // Booleans are stored as integers, so any positive value counts as true.
                notification.enabled = cursor.getInt(15) > 0;
                notification.name = cursor.getString(16);
                notification.enabledByUser = cursor.getInt(17) > 0;

                DebugLog.info("MzSdk:NotificationDB", "Select notification, id: " + notification.notificationId);

                notifications.add(notification);
            }
        } finally {
            // Closing in finally releases the cursor even when a valueOf or parseInt call throws
            // partway through the rows.
            if (cursor != null) {
                cursor.close();
            }
        }

        return notifications;
    }

    /**
     * Writes only the three load-tracking columns of the row with a matching id. Returns true when
     * a row changed, and false when no row has that id or when an SQLiteException was logged.
     */
    public boolean updateMetadata(MagazineNotification.LoadInfo loadInfo) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        int updatedRowCount = 0;

        db.beginTransaction();
        try {

            final ContentValues values = new ContentValues(3);
            values.put("timestamp_requested", loadInfo.lastRequested);
            values.put("timestamp_shown", loadInfo.lastShown);
            values.put("counter", loadInfo.shownCount);

            updatedRowCount = db.updateWithOnConflict(
                    "com_evririo_magazinesdk_notifications",
                    values,
                    "notification_id=?",
                    new String[]{loadInfo.notificationId},
                    SQLiteDatabase.CONFLICT_ABORT
            );

            // Without this call, endTransaction rolls the update back.
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            DebugLog.error("MzSdk:NotificationDB", "Failed to update notice metadata", e);
        } finally {
            db.endTransaction();
        }

        return updatedRowCount > 0;
    }

    /**
     * Upserts every notification in one transaction and returns whether all of them were stored.
     */
    public boolean saveNotifications(List<MagazineNotification> notifications) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();

        boolean success = true;

        db.beginTransaction();
        try {
            for (MagazineNotification notification : notifications) {
                // created, the two timestamps, counter and enabled_by_user are left out, so an
                // update keeps their stored values and an insert takes the column defaults.
                final ContentValues values = new ContentValues();

                values.put("notification_id", notification.notificationId);
                values.put("trigger", notification.trigger.name());
                values.put("start_time", notification.windowStart);
                values.put("end_time", notification.windowEnd);

                final int[] days = notification.days;
                final Integer[] boxed = new Integer[days.length];
                // Boxing lets TextUtils.join turn {1, 3, 5} into the text 1,3,5.
                int i = 0; for (int x : days) boxed[i++] = x;
                values.put("recurrent_days", TextUtils.join(",", boxed));

                values.put("duration", notification.duration);
                values.put("source_type", notification.sourceType.name());
                values.put("source_uri", mapToString(notification.extras));
                values.put("validity_time", notification.validityTime);
                values.put("template", notification.template.name());
                values.put("snoozeTime", notification.snoozeTime);
                // The boolean is stored as 1 or 0 and is read back with > 0.
                values.put("enabled", notification.enabled);
                values.put("setter_name", notification.name);

                // update
                int updatedRowCount = db.updateWithOnConflict(
                        "com_evririo_magazinesdk_notifications",
                        values,
                        "notification_id=?",
                        new String[]{notification.notificationId},
                        SQLiteDatabase.CONFLICT_ABORT
                );

                // A row count above zero means the id already existed, so no insert is needed.
                if (updatedRowCount > 0) {
                    continue;
                }

                // fallback to insert
                final long insertedRowId = db.insertWithOnConflict(
                        "com_evririo_magazinesdk_notifications",
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_ABORT
                );

                // insertWithOnConflict returns -1 on failure, so a positive row id means the
                // insert succeeded.
                if (insertedRowId > 0) {
                    continue;
                }

                // A failed row marks the batch unsuccessful, but the loop continues and the rows
                // already saved are still committed below.
                success = false;
            }

            // Reached only when no exception escaped the loop; any exception skips this call, so
            // endTransaction rolls back the whole batch.
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {
            DebugLog.error("MzSdk:NotificationDB", "Failed to save notification: ", e);
            success = false;

        } catch (Exception e) {
            DebugLog.error("MzSdk:NotificationDB", "Failed to save notification: ", e);
            success = false;

        } finally {
            db.endTransaction();
        }

        // Listeners are notified only when every row was stored.
        if (success) {
            notifyChanged(); // notify listeners that data have changed
        }

        return success;
    }

}
