/*
 * Lets JavaScript in a WebView, under the name MagazineSettings, read the SDK version,
 * notification and shortcut state, and change those settings. Getters read shared preferences, the
 * stored shortcut configuration or Magazine directly. Both setters store the new state and send a
 * broadcast limited to the host app's package carrying the new value. They also report an
 * analytics event: the notification setter on every change, the shortcut setter only when
 * disabling.
 */
package com.evririo.magazinesdk.ui;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.config.ShortcutConfig;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.KeepClass;

/**
 * API for 3rd party JS component to get / set Magazine settings.
 */
final class MagazineSettingsBridge implements KeepClass {

    public static final String JAVASCRIPT_BRIDGE_NAME = "MagazineSettings";
    private Context mContext;

    /**
     * Constructor for MagazineSettings Javascript API.
     *
     * @param context Context, in which WebView is running
     */
    public MagazineSettingsBridge(final Context context) {
        mContext = context;
    }

    @JavascriptInterface
    public final String getSdkVersion() {
        return Magazine.getVersion();
    }

    @JavascriptInterface
    public final boolean isNotificationEnabled(){
        return CommonPrefs.areNotificationsEnabled(mContext);
    }

    @JavascriptInterface
    public final boolean isNotificationsAvailable() {
        // Reads false when the key has never been stored.
        return CommonPrefs.getPreferences(mContext)
                .getBoolean("notifications_available_state_key", false);
    }

    @JavascriptInterface
    public final boolean isShortcutAvailable(){
        // True only when the server-side config marks the shortcut available and the user has not
        // turned it off.
        return ShortcutConfig.load(mContext).available && CommonPrefs.isShortcutEnabledByUser(mContext);
    }

    @JavascriptInterface
    public final boolean isShortcutEnabled(){
        return Magazine.isEnabled(mContext);
    }

    @JavascriptInterface
    public final void setNotificationsEnabled(final boolean enabled){
        String actionDescription = enabled ? "Enabled" : "Disabled";
        Reporter.newEvent(mContext, "notificationStatusChanged")
                .put("action", actionDescription)
                .send();

        NotificationsService.setNotificationsEnabled(mContext, enabled);

        final Intent intent = new Intent("com.evririo.magazinesdk.notifications.ACTION_MAGAZINE_NOTIFICATIONS_STATE");
        // setPackage limits delivery to receivers in this app's own package.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.evririo.magazinesdk.notifications.EXTRA_MAGAZINE_NOTIFICATIONS_ENABLED", enabled);

        mContext.sendBroadcast(intent);
    }

    @JavascriptInterface
    public final void setShortcutEnabled(final boolean enabled){
        Magazine.setShortcutEnabled(mContext, enabled);
        // Only turning the shortcut off is reported; enabling sends no event.
        if (!enabled){
            Reporter.newEvent(mContext, "disableMagazineFromMagazineSetting")
                    .send();
        }

        final Intent intent = new Intent("com.evririo.magazinesdk.shortcut.MAGAZINE_SHORTCUT_STATE_ACTION");
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("com.evririo.magazinesdk.shortcut.EXTRA_MAGAZINE_SHORTCUT_ENABLED", enabled);
        mContext.sendBroadcast(intent);
    }

}
