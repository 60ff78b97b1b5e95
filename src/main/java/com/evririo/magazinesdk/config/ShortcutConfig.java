package com.evririo.magazinesdk.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * Shortcut settings read from preferences or parsed from a recommendation.
 */
public class ShortcutConfig {

    public boolean available = false;
    @SerializedName("animation_hint_interval")
    public int animationHintInterval = 200;

    private ShortcutConfig() {}

    public static ShortcutConfig load(final Context context) {
        final ShortcutConfig result = new ShortcutConfig();
        final SharedPreferences shortcutPrefs = context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_SHORTCUT", Context.MODE_PRIVATE);
        result.available = shortcutPrefs.getBoolean("shortcut_available_key", false);
        result.animationHintInterval = shortcutPrefs.getInt("animation_hint_interval_key", 200);
        return result;
    }

    /**
     * Whether the server has made the shortcut available, as last stored by the sync.
     */
    public static boolean isInternallyEnabled(final Context context) {
        return load(context).available;
    }

    /**
     * Takes fields from the embedded data JSON, or the defaults when there is none, but
     * availability always from the recommendation's enable flag.
     */
    public static ShortcutConfig parseFromJson(final Gson gson, final Recommendation recommendation) throws JsonParseException {
        ShortcutConfig config = gson.fromJson(recommendation.data, ShortcutConfig.class);
        if (config == null) {
            config = new ShortcutConfig();
        }
        config.available = recommendation.enabled;
        return config;
    }
}
