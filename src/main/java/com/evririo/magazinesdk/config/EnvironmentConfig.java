/*
 * Carries the environment settings delivered as JSON through Gson and keeps them in a private
 * SharedPreferences file. load starts from the field defaults and overwrites each one with its
 * stored value, moving an int-typed suid to its string key on the way. save writes every field
 * back under the same keys, so a save followed by a load restores the same values.
 */
package com.evririo.magazinesdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import java.util.concurrent.TimeUnit;

public final class EnvironmentConfig {
    /**
     * 12 hours in minutes, i.e. 720, used both as the field default and as the fallback for an
     * absent key.
     */
    private static final int DEFAULT_REFRESH_INTERVAL = (int) TimeUnit.HOURS.toMinutes(12);
    private static final int DEFAULT_REPORTING_INTERVAL = (int) TimeUnit.HOURS.toMinutes(12);

    @SerializedName("envrefresh")
    public int envRefresh = DEFAULT_REFRESH_INTERVAL;
    @SerializedName("suid")
    public String suid = "";
    @SerializedName("reporting_interval")
    public int reportingInterval = DEFAULT_REPORTING_INTERVAL;
    @SerializedName("notification_detailed_error_reporting")
    public boolean detailedErrorReporting = true;
    @SerializedName("envName")
    public String userGroup = "";

    /**
     * Instances come only from load or from Gson, which runs this no-argument constructor, so the
     * field initializers act as defaults for keys missing from the JSON.
     */
    private EnvironmentConfig() {
    }

    public final static EnvironmentConfig load(final Context context) {
        final EnvironmentConfig result = new EnvironmentConfig();
        final SharedPreferences envPrefs = context.getSharedPreferences("com.evririo.magazinesdk.ENVIRONMENT", Context.MODE_PRIVATE);

        result.envRefresh = envPrefs.getInt("env_refresh_key", DEFAULT_REFRESH_INTERVAL);

        if (envPrefs.contains("suid_key")) {    // conversion code from integer value
            // A stored -1 is left untouched; any other int is copied as a string and the int key
            // removed. apply updates the in-memory values at once, so the getString below already
            // returns the migrated string.
            final int suid = envPrefs.getInt("suid_key", -1);
            if (suid != -1) {
                final String suidString = String.valueOf(suid);
                final SharedPreferences.Editor edit = envPrefs.edit();
                edit.putString("suid_string_key", suidString);
                edit.remove("suid_key");
                edit.apply();
            }
        }

        result.suid = envPrefs.getString("suid_string_key", "");

        result.reportingInterval = envPrefs.getInt("reporting_refresh_interval_key", DEFAULT_REPORTING_INTERVAL);

        result.detailedErrorReporting = envPrefs.getBoolean("detailed_notification_error_reporting_key", true);
        result.userGroup = envPrefs.getString("user_group_key", "");
        return result;
    }

    public final void save(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("com.evririo.magazinesdk.ENVIRONMENT", Context.MODE_PRIVATE);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("env_refresh_key", envRefresh);
        edit.putString("suid_string_key", suid);
        edit.putInt("reporting_refresh_interval_key", reportingInterval);
        edit.putBoolean("detailed_notification_error_reporting_key", detailedErrorReporting);
        edit.putString("user_group_key", userGroup);
        edit.apply();
    }

    /**
     * False while suid still holds its empty default, i.e. before a value was stored or parsed.
     */
    public final boolean isSuidSet() {
        return !"".equals(suid);
    }
}
