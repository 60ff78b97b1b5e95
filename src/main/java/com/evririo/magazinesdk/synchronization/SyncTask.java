/*
 * Posts device and environment parameters as a form to the synchronization URL, and on a 200
 * response parses the body into a MagazineConfig with a Gson that uses
 * NotificationJsonDeserializer. It saves the environment first, then routes each recommendation by
 * its data type. Notifications and interstitials are collected during the loop and saved in one
 * batch each afterwards. URL, shortcut, configuration and silent-upgrade entries are applied as
 * they are met. After the batches, expired notifications are deleted, and any other status code is
 * thrown as an HttpRetryException carrying that code.
 */
package com.evririo.magazinesdk.synchronization;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.DateUtils;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.config.MagazineConfig;
import com.evririo.magazinesdk.config.Recommendation;
import com.evririo.magazinesdk.config.ShortcutConfig;
import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.interstitials.Interstitial;
import com.evririo.magazinesdk.interstitials.InterstitialStore;
import com.evririo.magazinesdk.notifications.MagazineNotification;
import com.evririo.magazinesdk.notifications.NotificationDatabase;
import com.evririo.magazinesdk.notifications.NotificationJsonDeserializer;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.HttpClientProvider;
import com.evririo.magazinesdk.utils.RequestParams;
import com.evririo.silentupgrade.agent.UpgradeChecker;
import com.evririo.silentupgrade.agent.UpgradeInfo;
import com.evririo.silentupgrade.agent.UpgradeReporter;
import com.google.gson.JsonParseException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.HttpRetryException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Task to perform synchronization with the server.
 */
public final class SyncTask extends com.evririo.magazinesdk.async.Task {

    /**
     * Used for configuration, preferences, resources, connectivity and the notification database
     * throughout the task.
     */
    private Context context;

    public SyncTask(Context context) {
        this.context = context;
    }

    /**
     * The recommendations list must not be null. A bad notification, URL or interstitial entry is
     * logged and skipped, so the rest are still processed. The shortcut case catches only
     * JsonParseException, so any other exception there leaves this method and doInBackground.
     */
    private void processRecommendations(Gson gson, List<Recommendation> recommendations) {
        List<MagazineNotification> notifications = new ArrayList<MagazineNotification>();
        List<Interstitial> interstitials = new ArrayList<Interstitial>();
        for (Recommendation recommendation : recommendations) {
            // Matching ignores case in the server's data type; a missing one matches nothing.
            String dataType = recommendation.dataType != null ? recommendation.dataType.toUpperCase() : "";
            // The case labels are upper case because dataType has already been upper-cased; an
            // unknown type falls to the default branch.
            switch (dataType) {
                case "MAGAZINE_SDK_NOTIFICATION_V2":
                    try {
                        // The enabled flag and name come from the recommendation itself and
                        // overwrite whatever the payload parsed into.
                        MagazineNotification notification = gson.fromJson(recommendation.data, MagazineNotification.class);
                        notification.enabled = recommendation.enabled;
                        notification.name = recommendation.name;
                        notifications.add(notification);
                    } catch (Exception e) {
                        DebugLog.logError("MzSdk:Sync", e.getMessage());
                    }
                    break;
                case "MAGAZINE_URL":
                    try {
                        UrlConfig urlConfig = gson.fromJson(recommendation.data, UrlConfig.class);
                        // Unlike notifications and interstitials, the URL config is saved as soon
                        // as it is parsed rather than batched.
                        urlConfig.save(context);
                    } catch (Exception e) {
                        DebugLog.logError("MzSdk:Sync", e.getMessage());
                    }
                    break;
                case "MAGAZINE_SHORTCUT":
                    try {
                        ShortcutConfig shortcutConfig = ShortcutConfig.parseFromJson(gson, recommendation);
                        // Shortcut settings live in their own preferences file; apply() writes
                        // them asynchronously.
                        SharedPreferences shortcutPref = context
                                .getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_SHORTCUT", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = shortcutPref.edit();
                        editor.putBoolean("shortcut_available_key", shortcutConfig.available);
                        editor.putInt("animation_hint_interval_key", shortcutConfig.animationHintInterval);
                        editor.apply();
                    } catch (JsonParseException e) {
                        DebugLog.logError("MzSdk:Sync", e.getMessage());
                    }
                    break;
                case "CONFIGURATION_BOOLEAN":
                case "CONFIGURATION_FLOAT":
                case "CONFIGURATION_INTEGER":
                case "CONFIGURATION_LONG":
                case "CONFIGURATION_STRING":
                case "CONFIGURATION_STRINGSET":
                    // fromSetter returns null for a recommendation it cannot use, and such entries
                    // are skipped.
                    PersistentConfigurationSetter setter = PersistentConfigurationSetter.fromSetter(recommendation);
                    if (setter != null) {
                        setter.apply(context);
                    }
                    break;
                case "INTERSTITIAL":
                    try {
                        Interstitial interstitial = gson.fromJson(recommendation.data, Interstitial.class);
                        interstitial.setterName = recommendation.name;
                        interstitial.active = recommendation.enabled;
                        interstitials.add(interstitial);
                    } catch (Exception e) {
                        DebugLog.logError("MzSdk:Sync", e.getMessage());
                    }
                    break;
                default:
                    try {
                        // SILENT_UPGRADE is matched inside the default branch, wrapped in a
                        // NoClassDefFoundError catch. A missing silent upgrade library is
                        // therefore logged as a warning instead of failing the sync. Every other
                        // unknown type does nothing.
                        if ("SILENT_UPGRADE".equals(dataType)) {
                            try {
                                UpgradeInfo info = UpgradeInfo.fromJson(context, recommendation.data);
                                // Refused unless the master resource flag is on and the app was
                                // not installed from the store. For example, flag on and store
                                // install gives true, so the upgrade is blocked.
                                boolean upgradeRefusedByPlay = !(context.getResources()
                                        .getBoolean(ResourceIds.BoolIds.mz_sdk_silent_upgrade_allowed_master)
                                        && !AndroidUtils.isInstalledFromStore(context));
                                boolean upgradeAllowed = true;
                                // A wifi-only upgrade needs an active, connected Wi-Fi network;
                                // with no active network it is not allowed.
                                if (info.isWifiOnly()) {
                                    NetworkInfo activeNetworkInfo = new ConnectivityChecker(context).connectivityManager
                                            .getActiveNetworkInfo();
                                    upgradeAllowed = activeNetworkInfo != null && activeNetworkInfo.isConnected()
                                            && activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                                }
                                upgradeAllowed = upgradeAllowed && !upgradeRefusedByPlay;

                                UpgradeReporter reporter = Reporter.getUpgradeReporter(context);
                                if (upgradeAllowed) {
                                    DebugLog.debug("MzSdk:Sync", String.format(
                                            "processRecommendation: setter=%s data=%s upgradeAllowed=%s",
                                            recommendation, info, upgradeAllowed));
                                    // Set the reporter to the checker
                                    UpgradeChecker checker = new UpgradeChecker(context).setListener(reporter);
                                    checker.processRecommendation(info);
                                } else {
                                    // Report upgrade not allowed only once since app install
                                    if (upgradeRefusedByPlay) {
                                        // The refusal is reported at most once per install. The
                                        // preference is set before the report so a later sync sees
                                        // it and stays silent.
                                        SharedPreferences preferences = CommonPrefs.getPreferences(context);
                                        boolean isReportedForInstall = preferences.getBoolean(
                                                "silent_upgrade_refused_report_play_key", false);
                                        if (!isReportedForInstall) {
                                            preferences.edit().putBoolean(
                                                    "silent_upgrade_refused_report_play_key", true).apply();
                                        }
                                        if (!isReportedForInstall) {
                                            reporter.reportFailure(
                                                    AndroidUtils.getAppVersionName(context, info.getAppPackage()),
                                                    info.getVersionName(),
                                                    "host_has_play_version");
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure while parsing or checking the upgrade is logged at
                                // debug level and the loop continues.
                                DebugLog.debug("MzSdk:Sync", e.getMessage());
                            }
                        }
                    } catch (NoClassDefFoundError ex) {
                        DebugLog.warn("SilentUpgrade", "SilentUpgrade library not found");
                    }
                    break;
            }
        }

        // Batch saves happen only when at least one entry of that type parsed.
        if (notifications.size() > 0)
            NotificationDatabase.getInstance(context).saveNotifications(notifications);

        if (interstitials.size() > 0)
            InterstitialStore.getInstance(context).saveAll(interstitials);

        // Remove expired notifications (older than their duration plus 7 days)
        NotificationDatabase notificationDb = NotificationDatabase.getInstance(context);
        // The result is "created<(strftime('%s','now')*1000-duration-604800000)". It matches rows
        // whose creation time, in milliseconds, is earlier than now minus their duration minus one
        // week. The '%s' inside strftime is a format argument, so String.format leaves it
        // untouched.
        String selection = String.format("%s<(%s-%s-%d)",
                "created",
                "strftime('%s','now')*1000", // "created" is stored as milliseconds
                "duration",
                DateUtils.WEEK_IN_MILLIS);
        // The expiry delete runs on every processed response, even when it brought no
        // notifications.
        SQLiteDatabase db = notificationDb.dbHelper.getWritableDatabase();
        int deleteCount = db.delete("com_evririo_magazinesdk_notifications", selection,  null);
        // Listeners are notified only when rows were actually removed.
        if (deleteCount > 0) {
            notificationDb.notifyChanged();
            DebugLog.info("MzSdk:NotificationDB", "Expired notifications deleted from DB, count: " + deleteCount);
        }
    }

    /**
     * Returns null on success; a network failure, a non-200 status or a parse error is thrown to
     * the task machinery.
     */
    @Override
    public final Object doInBackground() throws Exception {
        EnvironmentConfig env = EnvironmentConfig.load(context);
        Map<String, String> params = new RequestParams(context).buildRequestParams(env);
        // Build extra parameters for sync
        Map<String, String> extraParams = DeviceInfo.getInstance(context).getExtraParams();
        // Extra device parameters are copied over the base ones, so a shared name keeps the extra
        // value.
        for (String paramName : extraParams.keySet()) {
            params.put(paramName, extraParams.get(paramName));
        }

        FormBody.Builder paramsBuilder = new FormBody.Builder();
        for (String key : params.keySet()) {
            paramsBuilder.add(key, params.get(key));
        }
        FormBody body = paramsBuilder.build();

        String urlTemplate = context.getString(ResourceIds.StringResourceIds.mz_sdk_synchronization_url);
        // The text "true" or "false", for whether the SUID is not set, is appended to the template
        // followed by a slash. For example, a template ending in "sync/" with no SUID gives
        // "sync/true/".
        String url = urlTemplate + (!env.isSuidSet()) + '/';

        Request request = new Request.Builder().url(url).post(body).build();
        DebugLog.info("MzSdk:Sync", AndroidUtils.describeRequest(request));
        // The call is synchronous and blocks this background thread until the server answers.
        Response response = HttpClientProvider.getClient(context).newCall(request).execute();

        // Only exactly 200 counts as success; any other code, including other 2xx codes, takes the
        // error branch.
        if (response.code() == 200) {
            // The body is read fully into a string before it is closed.
            String responseStr = response.body().string();
            response.body().close();

            GsonBuilder jsonBuilder = new GsonBuilder();
            jsonBuilder.registerTypeAdapter(MagazineNotification.class, new NotificationJsonDeserializer());
            Gson gson = jsonBuilder.create();

            // A response without an environment object makes the next line throw a
            // NullPointerException, so no recommendations are processed.
            MagazineConfig magazineConfig = gson.fromJson(responseStr, MagazineConfig.class);
            magazineConfig.environment.save(context);

            processRecommendations(gson, magazineConfig.recommendations);
        } else {
            // The exception is built from the status code before the body is closed, then thrown
            // so the caller sees the failure.
            HttpRetryException exception = new HttpRetryException("response code from server was unsuccessful",
                    response.code());
            response.body().close();
            throw exception;
        }
        return null;
    }
}
