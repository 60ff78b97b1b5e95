/*
 * Opens reporting.db at schema version 2 with a single events table, whose rows get an
 * autoincrement _id and a creation time in Unix seconds from SQLite's strftime('%s','now').
 */
package com.evririo.magazinesdk.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

final class EventDbHelper extends SQLiteOpenHelper
{
    private static final String[] COLUMNS = {"_id", "event", "timestamp"};

    public EventDbHelper(Context context)
    {
        super(context, "reporting.db", null, 2);
    }

    @Override
    public final void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE IF NOT EXISTS events " +
            "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
            "event TEXT," +
            "timestamp INTEGER DEFAULT (strftime('%s','now')))");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only version 1 can come before the current version 2; its rows are dropped while the
        // table itself is kept.
        if (oldVersion == 1)
        {
            db.delete("events", null, null);
        }
    }
}
