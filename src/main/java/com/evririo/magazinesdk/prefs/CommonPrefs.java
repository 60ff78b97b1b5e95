/*
 * Static accessors over one SharedPreferences file holding shortcut, notification and reporting
 * state. getPreferences lazily creates a single holder on first use, and every accessor goes
 * through it, so all of them hit the same file. Each getter supplies its own default for a missing
 * key. Writers use apply, so new values are visible in memory at once and reach disk
 * asynchronously.
 */
package com.evririo.magazinesdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PointF;

import com.evririo.magazinesdk.config.ShortcutMasterState;

/**
 * Reads and writes data in the common persistent storage of the Magazine SDK.
 */
public final class CommonPrefs {

    /**
     * Process-wide holder created by the first getPreferences call; the context passed then opens
     * the file, and later contexts are ignored.
     */
    private static CommonPrefs instance;
    private SharedPreferences preferences;

    private CommonPrefs(final Context context) {
        preferences = context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_COMMON_DATA_STORAGE", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls create only one holder.
     */
    public static synchronized SharedPreferences getPreferences(Context context) {
        if (instance == null) {
            instance = new CommonPrefs(context);
        }
        return instance.preferences;
    }

    /**
     * Overwrites the countdown; getShortcutHintCountdown returns 0 until a value is set.
     */
    public static void setShortcutHintCountdown(Context context, int value) {
        final SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putInt("shortcut_hint_animation_countdown_key", value);
        edit.apply();
    }

    /**
     * Both fields go through one editor, so the enabled flag and its timestamp are applied
     * together.
     */
    public static void saveShortcutMasterState(Context context, ShortcutMasterState masterState) {
        final SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putBoolean("shortcut_enabled_by_user_master_state_key", masterState.enabled);
        edit.putLong("shortcut_enabled_by_user_master_timestamp_key", masterState.timestamp);
        edit.apply();
    }

    public static void setDuplicationBlockerPackage(Context context, String packageName) {
        final SharedPreferences.Editor edit = getPreferences(context).edit();
        edit.putString("sdk_duplication_blocker_package_key", packageName);
        edit.apply();
    }

    public static PointF getShortcutPosition(Context context)
    {
        final SharedPreferences preferences = getPreferences(context);
        PointF position = new PointF();
        position.x = preferences.getFloat("shortcut_position_x_key", 0.0f);
        // With nothing stored, the position is (0.0, 0.3).
        position.y = preferences.getFloat("shortcut_position_y_key", 0.3f);
        return position;
    }

    public static boolean isShortcutEnabled(Context context)
    {
        return getPreferences(context).getBoolean("shortcut_enabled_state_key", false);
    }

    public static int getShortcutHintCountdown(Context context)
    {
        return getPreferences(context).getInt("shortcut_hint_animation_countdown_key", 0);
    }

    public static boolean areNotificationsEnabled(Context context) {
        // Defaults to true, so notifications count as enabled until a false is stored.
        return getPreferences(context).getBoolean("notifications_enabled_state_key", true);
    }

    public static boolean isLocationReportingAllowedByHost(Context context) {
        return getPreferences(context).getBoolean("loc_params_reporting_allowed_by_host_key", true);
    }

    public static String getStartHostEnabledStateReporting(Context context) {
        return getPreferences(context).getString("start_host_enabled_state_reporting_key", "");
    }

    public static long getFirstInitTimestamp(Context context) {
        // -1 means no first-init timestamp has been stored.
        return getPreferences(context).getLong("first_init_timestamp_utc_key", -1);
    }

    public static boolean isShortcutEnabledByUser(Context context) {
        return getPreferences(context).getBoolean("shortcut_enabled_by_user_state_key", true);
    }

    /**
     * Reads the pair written by saveShortcutMasterState; with nothing stored the result is enabled
     * true with timestamp -1.
     */
    public static ShortcutMasterState getShortcutMasterState(Context context) {
        final SharedPreferences preferences = getPreferences(context);
        final boolean enabled = preferences.getBoolean("shortcut_enabled_by_user_master_state_key", true);
        final long timestamp = preferences.getLong("shortcut_enabled_by_user_master_timestamp_key", -1);
        return new ShortcutMasterState(enabled, timestamp);
    }
}
