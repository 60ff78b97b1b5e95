/*
 * Buffers reported events in memory and moves them into the SQLite events table in batches.
 * Callers append JSON strings to pendingEvents and reschedule a delayed MSG_FLUSH on a main-looper
 * handler. When the message fires, handleMessage starts CacheFlushTask in the background unless a
 * flush is already pending or running. The task inserts the buffer and trims the table in one
 * transaction, while snapshot reads every stored row into one JSON array for upload. pendingEvents
 * is shared across threads and is locked on itself wherever the shown code touches it.
 */
package com.evririo.magazinesdk.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.Message;

import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.utils.DebugLog;

import java.util.ArrayList;
import java.util.Locale;

final class EventCache implements Handler.Callback
{
    /**
     * Delay in milliseconds; each new event pushes the flush back by this much, so a burst of
     * events is written once, five seconds after its last event.
     */
    final static int MSG_FLUSH = 1;
    final static int FLUSH_DELAY = 5000;

    /**
     * Created by the first getInstance call; later calls return it whatever context they pass.
     */
    private static EventCache instance;

    private Context context;
    private Task flushTask;
    EventDbHelper dbHelper;
    Handler handler;
    ArrayList<String> pendingEvents;

    private EventCache(Context context)
    {
        this.pendingEvents = new ArrayList<>(20);
        this.flushTask = new CacheFlushTask();
        this.context = context;

        // The handler runs on the main looper, so handleMessage runs on the main thread and only
        // starts the task; the database work happens on the task's executor.
        handler = new Handler(this.context.getMainLooper(), this);
        dbHelper = new EventDbHelper(this.context);
    }

    static synchronized EventCache getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new EventCache(context);
        }

        return instance;
    }

    public CacheSnapshot snapshot()
    {
        CacheSnapshot result = new CacheSnapshot();

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Ascending _id order makes the first row give firstId and the last row give lastId.
        Cursor cursor = db.query("events", new String[] {"_id", "event"}, null, null, null, null, "_id ASC");

        // Initial capacity of 150 characters per row; StringBuilder grows past it as needed.
        StringBuilder jsonBuilder = new StringBuilder(cursor.getCount() * 150);
        result.ids = new long[cursor.getCount()];

        jsonBuilder.append("[");

        int i = 0;
        while (cursor.moveToNext())
        {
            // Each stored event is already a JSON object string, and the comma after each one lets
            // the user-data object follow as the last element, e.g. two rows give
            // [e1,e2,userData].
            jsonBuilder.append(cursor.getString(1)).append(",");

            long id = cursor.getLong(0);
            result.ids[i] = id;

            if (i == 0)
            {
                result.firstId = id;
            }

            result.lastId = id;
            i++;
        }

        cursor.close();

        // With no rows the result is [userData], ids is empty, and firstId and lastId stay -1.
        result.json = jsonBuilder.append(Reporter.buildUserData(context)).append("]").toString();

        return result;
    }

    @Override
    public final boolean handleMessage(Message msg)
    {
        boolean result = false;

        if (msg.what == MSG_FLUSH)
        {
            result = true;

            // Events added after a running flush has cleared the buffer wait for the next
            // MSG_FLUSH, which every send schedules.
            flushTask.executeIfIdle();
        }

        return result;
    }

    static final class CacheSnapshot
    {
        long firstId;
        long lastId;
        long[] ids;
        String json;

        /**
         * -1 marks a snapshot with no rows; ReportSender deletes rows only when firstId is at
         * least zero.
         */
        private CacheSnapshot()
        {
            firstId = -1L;
            lastId = -1L;
        }
    }

    private final class CacheFlushTask extends Task
    {
        @Override
        public final Object doInBackground() throws Exception
        {
            DebugLog.info("MzSdk:Reporting", "Begin mem cache clean");

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            SQLiteStatement insert = db.compileStatement("INSERT INTO events (event) VALUES (?);");
            // keeps only the newest 499 events
            String deleteLimitSQL = String.format(Locale.US, "DELETE FROM %1$s " +
                "WHERE %1$s._id IN (" +
                "SELECT %1$s._id " +
                "FROM %1$s " +
                "ORDER BY %1$s._id DESC " +
                "LIMIT -1 OFFSET %2$d" +
                ");", "events", 499);

            SQLiteStatement deleteLimit = db.compileStatement(deleteLimitSQL);

            db.beginTransaction();

            try
            {
                String ids = "";
                // Inserting and clearing under the same lock that send uses means no event can be
                // added between the inserts and the clear and then be dropped.
                synchronized (pendingEvents)
                {
                    for (int i = 0; i < pendingEvents.size(); i++)
                    {
                        insert.bindString(1, pendingEvents.get(i));
                        ids += insert.executeInsert() + ",";
                    }

                    DebugLog.info("MzSdk:Reporting", "Inserted " + pendingEvents.size() + " rows: " + ids);

                    pendingEvents.clear();
                }

                insert.close();

                // The trim runs in the same transaction as the inserts, so rows just written count
                // toward the kept 499.
                final int deletedRows = deleteLimit.executeUpdateDelete();

                deleteLimit.close();

                DebugLog.info("MzSdk:Reporting", "Deleted " + deletedRows + " rows that exceeds limit");

                db.setTransactionSuccessful();

                DebugLog.info("MzSdk:Reporting", "Cache pushed to DB successfully");
            }
            finally
            {
                // If any step throws before setTransactionSuccessful, endTransaction rolls back
                // both the inserts and the trim.
                db.endTransaction();
            }

            return null;
        }
    }
}
