/*
 * Keeps the interstitial configuration in a local SQLite table, one row per event, and tells
 * registered observers when a save changes it. saveAll writes a batch in one transaction,
 * upserting active ads and deleting inactive ones, and only a batch that changed at least one row
 * triggers notifyChanged. Readers reach the table through the package-visible helper and the
 * column list.
 */
package com.evririo.magazinesdk.interstitials;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.evririo.magazinesdk.utils.DataSetNotifier;
import com.evririo.magazinesdk.utils.DebugLog;

import java.util.List;

public final class InterstitialStore extends DataSetNotifier {
    private static final String TAG = InterstitialStore.class.getSimpleName();

    static final class StoreHelper extends SQLiteOpenHelper {
        /**
         * Order matches the cursor indexes InterstitialManager reads, 0 event through 5
         * setterName, with columns 2 to 4 read as ints.
         */
        public static final String[] COLUMNS = new String[] {
                "event", "unit_id", "autoclose_time", "preload_enabled", "loading_wait_time", "setterName"
        };
        private static final String DATABASE_NAME = "com_evririo_magazinesdk_interstitials.db";
        private static final int DATABASE_VERSION = 1;
        static final String AD_TABLE_NAME = "com_evririo_magazinesdk_interstitials";

        public StoreHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + AD_TABLE_NAME + " (event TEXT PRIMARY KEY,unit_id TEXT,autoclose_time INTEGER,preload_enabled INTEGER,loading_wait_time INTEGER,setterName TEXT)");
        }

        /**
         * Any version change drops and recreates the table, so stored rows are lost until the next
         * save.
         */
        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE " + AD_TABLE_NAME);
            onCreate(db);
        }
    }

    StoreHelper helper;

    private static InterstitialStore instance;

    private InterstitialStore(Context context) {
        helper = new StoreHelper(context);
    }

    /**
     * Synchronized so concurrent first calls build only one instance; the helper keeps the context
     * from the first call.
     */
    public static synchronized InterstitialStore getInstance(Context context) {
        if (instance == null) {
            instance = new InterstitialStore(context);
        }
        return instance;
    }

    /**
     * Saves active ads to our db keyed by event and deletes inactive ones
     * @param ads Interstitial objects
     * @return whether any row has changed
     */
    public final boolean saveAll(List<Interstitial> ads) {
        final SQLiteDatabase database = helper.getWritableDatabase();
        ContentValues contentValues;
        int affected = 0;
        // The batch is all-or-nothing: it commits only if setTransactionSuccessful is reached.
        database.beginTransaction();
        try {
            for (Interstitial ad : ads) {
                if (ad.active) {
                    contentValues = new ContentValues();
                    contentValues.put("event", ad.event);
                    contentValues.put("unit_id", ad.unitId);
                    contentValues.put("autoclose_time", ad.autocloseTime);
                    contentValues.put("preload_enabled", ad.preloadEnabled ? 1 : 0);
                    contentValues.put("loading_wait_time", ad.loadingWaitTime);
                    contentValues.put("setterName", ad.setterName);

                    // Updates this event's row first and inserts only when no row matched; a count
                    // above zero means the database changed.
                    if (database.updateWithOnConflict(StoreHelper.AD_TABLE_NAME, contentValues, "event=?", new String[]{ad.event}, SQLiteDatabase.CONFLICT_ABORT) > 0) {
                        affected++;
                    } else if (database.insertWithOnConflict(StoreHelper.AD_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_ABORT) > 0) {
                        affected++;
                    }
                } else {
                    // Deleting an event with no stored row affects nothing and is not counted.
                    if (database.delete(StoreHelper.AD_TABLE_NAME, "event=?", new String[] {ad.event}) > 0) {
                        affected++;
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            DebugLog.error(TAG, "Interstitals: ", e);
            // On any exception the count is reset and endTransaction rolls the batch back, so the
            // caller gets false and no observer is notified.
            affected = 0;
        } catch (Exception e) {
            DebugLog.error(TAG, "Interstitals: ", e);
            affected = 0;
        } finally {
            database.endTransaction();
        }
        // Example: two new active ads plus one inactive ad absent from the table give affected 2,
        // so observers are notified and true returned; an empty list returns false.
        boolean changed = affected > 0;
        if (changed) {
            notifyChanged();
        }
        return changed;
    }
}
