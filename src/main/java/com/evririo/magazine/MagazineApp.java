/*
 * Configures the magazine SDK when the application process starts. It gathers the host's version
 * name, package name and build time as URL parameters, and reads the publisher id and activation
 * key through preferences seeded from build resources. It then initializes Magazine, turns
 * notifications on and moves an old shortcut preference into the SDK. Initialization has to come
 * first, because the Magazine request methods throw until it has run.
 */
package com.evririo.magazine;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.MagazineUrlParams;

public class MagazineApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MagazineUrlParams.Builder paramsBuilder = new MagazineUrlParams.Builder();
        paramsBuilder.addParam("host_version_name", AppVersion.getVersionName(this, getPackageName()));
        paramsBuilder.addParam("host_package_name", getPackageName());
        // The build time is sent as epoch milliseconds in decimal text.
        paramsBuilder.addParam("host_release_date", Long.toString(BuildInfo.buildDate.getTime()));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Magazine.initialize throws IllegalArgumentException if either value is empty, so the
        // seeded resources must not be blank.
        String publisherId = getOrSetPreference(prefs, R.string.persisted_publisher_id_key, R.string.publisher_id);
        String activationKey = getOrSetPreference(prefs, R.string.persisted_activation_key, R.string.api_key);
        Magazine.initialize(this, publisherId, activationKey, paramsBuilder);
        Magazine.setNotificationsEnabled(this, true);
        migrateShortcutSetting(prefs);
    }

    private void migrateShortcutSetting(SharedPreferences prefs) {
        String shortcutKey = getString(R.string.settings_magazine_shortcut_enabled_key);
        // This acts only while the old key exists, and it removes the key after applying it, so
        // the value reaches the SDK once.
        if (prefs.contains(shortcutKey)) {
            boolean isShortcutEnabled = prefs.getBoolean(shortcutKey, true);
            Magazine.setShortcutEnabled(this, isShortcutEnabled);
            // cleanup, should do only once
            prefs.edit().remove(shortcutKey).apply();
        }
    }

    /**
     * Sets to the preference with {@code keyResId} a default value from the build-time resource with
     * {@code defaultResId} recource id if the preference with {@code keyResId} doesn't exists yet,
     * then retrieves it.
     */
    private String getOrSetPreference(SharedPreferences prefs, int keyResId, int defaultResId) {
        String key = getString(keyResId);
        String defaultValue = getString(defaultResId);
        // Example: the first launch stores the resource value; a later build with a different
        // resource value still returns the stored one, because the key now exists.
        if (!prefs.contains(key)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, defaultValue);
            editor.apply();
        }
        return prefs.getString(key, defaultValue);
    }
}
