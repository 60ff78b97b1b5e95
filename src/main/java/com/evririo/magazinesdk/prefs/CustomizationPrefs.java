/*
 * Read-only accessors over the customization SharedPreferences file, opened once through a lazily
 * created, synchronized singleton in the same way as CommonPrefs; this class only reads.
 */
package com.evririo.magazinesdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.magazinesdk.ResourceIds;

public final class CustomizationPrefs {

    private static CustomizationPrefs instance;
    private SharedPreferences preferences;

    private CustomizationPrefs(final Context context) {
        preferences = context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_CUSTOMIZATION_CONFIG_DATA_STORAGE", Context.MODE_PRIVATE);
    }

    public static synchronized SharedPreferences getPreferences(Context context) {
        if (instance == null) {
            instance = new CustomizationPrefs(context);
        }
        return instance.preferences;
    }

    public static boolean isLocationReportingAllowed(Context context) {
        // When the key is absent, the default comes from a boolean app resource rather than from a
        // value fixed in code.
        return getPreferences(context).getBoolean("loc_params_reporting_allowed_by_sdk_key",
                context.getResources().getBoolean(
                ResourceIds.BoolIds.mz_sdk_loc_params_reporting_allowed_by_sdk_default));
    }

    public static boolean isBlockedNoticeAllowed(Context context) {
        // False until a value is stored.
        return getPreferences(context).getBoolean("blocked_sdk_notice_allowed_key", false);
    }

    public static int getSdkDuplicationPriority(Context context) {
        // Returns 0 when no priority has been stored.
        return getPreferences(context).getInt("sdk_duplication_priority_key", 0);
    }
}
