/*
 * Builds analytics events as JSON and hands them to EventCache for buffered storage. newEvent
 * returns an EventBuilder preloaded with the event name, formatted time, client version and
 * sub-publisher id; callers add string properties and call send, which appends the JSON to the
 * cache's pending list and restarts the delayed flush. buildUserData assembles a device
 * description that each snapshot appends to the upload, with network and location fields only when
 * both host and SDK allow them. A lazily created singleton holds the application context, the
 * cache and an optional upgrade reporter.
 */
package com.evririo.magazinesdk.reporting;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public final class Reporter
{
    private static Reporter instance;
    /**
     * One SimpleDateFormat shared across threads; SimpleDateFormat is not thread safe, so
     * formatTime is synchronized.
     */
    private static SimpleDateFormat dateFormat;
    static
    {
        // The pattern gives second precision and a numeric zone offset such as +0100; Locale.US
        // keeps digits and separators independent of the device locale.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    }

    private Context context;
    private EventCache cache;
    private com.evririo.silentupgrade.agent.UpgradeReporter upgradeReporter;

    private Reporter(Context context)
    {
        // Keeping the application context stops the long-lived singleton from holding whatever
        // shorter-lived context was passed in.
        this.context = context.getApplicationContext();
        this.cache = EventCache.getInstance(this.context);

        // The upgrade library is optional; without it the upgrade reporter stays null.
        try
        {
            this.upgradeReporter = new UpgradeEventReporter(this.context);
        }
        catch (NoClassDefFoundError e)
        {
            DebugLog.warn("SilentUpgrade", "SilentUpgrade library not found");
        }

    }

    public static EventBuilder newEvent(Context context, String event)
    {
        return new EventBuilder(context, event);
    }

    public static synchronized String formatTime(long timestamp)
    {
        return dateFormat.format(new Date(timestamp));
    }

    /**
     * Pack device specific info into string
     */
    static String buildUserData(Context context)
    {
        EventBuilder userData = newEvent(context, "userData");

        userData.put("device_name", Build.MANUFACTURER);
        userData.put("device_model", Build.MODEL);
        userData.put("locale", Resources.getSystem().getConfiguration().locale.toString());
        userData.put("device_os", Build.VERSION.RELEASE);

        // fetchAdvertisingIdInfo may return null; then aid is empty and the field is left out.
        AdvertisingIdClient.Info adIdInfo = DeviceInfo.getInstance(context).fetchAdvertisingIdInfo();
        String aid = adIdInfo != null ? adIdInfo.getId() : "";
        if(!TextUtils.isEmpty(aid))
        {
            userData.put("aid", aid);
        }

        // opt out flag
        Boolean limitAdTracking = DeviceInfo.getInstance(context).getAdTrackingLimit();
        // Null leaves oof out; otherwise it is sent as the text true or false.
        if(limitAdTracking != null)
        {
            userData.put("oof", limitAdTracking.toString());
        }

        // Network and location fields need both the host's and the SDK's flag; if either is false
        // all of them are skipped, while the flags themselves are still reported further down.
        if(CommonPrefs.isLocationReportingAllowedByHost(context) && CustomizationPrefs.isLocationReportingAllowed(context))
        {
            // Each network value is added only when present and non-empty, so the object holds
            // just the fields the device supplied.
            Map<DeviceInfo.NetworkParam, String> networkParams = DeviceInfo.getInstance(context).getNetworkParams();
            String homeMcc = networkParams.get(DeviceInfo.NetworkParam.HOME_MCC);
            if(!TextUtils.isEmpty(homeMcc))
            {
                userData.put("home_mcc", homeMcc);
            }

            String homeMnc = networkParams.get(DeviceInfo.NetworkParam.HOME_MNC);
            if(!TextUtils.isEmpty(homeMnc))
            {
                userData.put("home_mnc", homeMnc);
            }

            String servingMcc = networkParams.get(DeviceInfo.NetworkParam.SERVING_MCC);
            if(!TextUtils.isEmpty(servingMcc))
            {
                userData.put("serve_mcc", servingMcc);
            }

            String servingMNC = networkParams.get(DeviceInfo.NetworkParam.SERVING_MNC);
            if(!TextUtils.isEmpty(servingMNC))
            {
                userData.put("serve_mnc", servingMNC);
            }

            String cellId = networkParams.get(DeviceInfo.NetworkParam.CELL_ID);
            if(!TextUtils.isEmpty(cellId))
            {
                userData.put("loc_ci", cellId);
            }

            String lac = networkParams.get(DeviceInfo.NetworkParam.LOC_LAC);
            if(!TextUtils.isEmpty(lac))
            {
                userData.put("loc_lac", lac);
            }

            // Latitude and longitude are added only when a last known location exists, each as
            // String.valueOf of its double.
            Location lastKnownLocation = AndroidUtils.findLastKnownLocation(context);
            if(lastKnownLocation != null)
            {
                userData.put("loc_lat", String.valueOf(lastKnownLocation.getLatitude()));
                userData.put("loc_lng", String.valueOf(lastKnownLocation.getLongitude()));
            }
        }

        // These three flags are reported whatever the permission checks above decided.
        userData.put("notifications_enabled", String.valueOf(CommonPrefs.areNotificationsEnabled(context)));
        userData.put("loc_params_allowed_by_host", String.valueOf(CommonPrefs.isLocationReportingAllowedByHost(context)));
        userData.put("loc_params_allowed_by_sdk", String.valueOf(CustomizationPrefs.isLocationReportingAllowed(context)));

        String startEnabledState = CommonPrefs.getStartHostEnabledStateReporting(context);
        // Needs both a non-empty stored state and the mz_sdk_start_god_mode_enabled boolean
        // resource.
        if(!TextUtils.isEmpty(startEnabledState) && context.getResources().getBoolean(ResourceIds.BoolIds.mz_sdk_start_god_mode_enabled))
        { // sent only if god mode is enabled
            userData.put("start_activation_mode", startEnabledState);
        }

        boolean hasPermission = AndroidUtils.hasPermission(context, "android.packageinstaller.permission.TRACK_PERMISSION_DIALOG_VISIBILITY");
        userData.put("perm_dialog_os_changes_available", String.valueOf(hasPermission));

        // host package
        userData.put("host_package", context.getPackageName());

        // Gson's addProperty replaces an existing key, so each property appears once with its last
        // value.
        String result = userData.toString();
        DebugLog.info("MzSdk:Reporting", "User data event processed: " +  result);
        return result;
    }

    /**
     * Keeps the first 100 characters of the exception's toString, URL-encodes them and prefixes "
     * _ "; e.g. a 250-character string is cut to 100 before encoding, so the encoded part can be
     * longer than 100.
     */
    public static String formatException(Exception e)
    {
        String excString = e.toString();

        int endIndex = Math.min(100, excString.length());

        return " _ " + urlEncode(excString.substring(0, endIndex));
    }

    private static String urlEncode(String message)
    {
        String result = "";

        // Null gives an empty string; an encoding failure also leaves the result empty after
        // logging.
        if(message == null)
        {
            return result;
        }

        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below is reached
            // only if that guarantee fails.
            result = URLEncoder.encode(message, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            DebugLog.logError("MzSdk:Reporting", "Problem encoding uri: " + message + " " + e.getMessage());
        }

        return result;
    }

    /**
     * Reporter for silent upgrade events; null if the SilentUpgrade library is missing.
     */
    public static com.evririo.silentupgrade.agent.UpgradeReporter getUpgradeReporter(Context context)
    {
        return getInstance(context).upgradeReporter;
    }

    /**
     * Synchronized so concurrent first calls build only one Reporter, and with it only one call
     * into EventCache.getInstance.
     */
    private static synchronized Reporter getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new Reporter(context);
        }

        return instance;
    }

    public static final class EventBuilder
    {
        private JsonObject data;
        private Context context;

        private EventBuilder(Context context, String event)
        {
            this.context = context;

            data = new JsonObject();
            // Base fields that every event carries; put can overwrite any of them, since a later
            // addProperty with the same key replaces it.
            data.addProperty("event", event);
            data.addProperty("event_time", Reporter.formatTime(System.currentTimeMillis()));
            data.addProperty("client_version", Magazine.getVersion());
            data.addProperty("sub_publisher_id", DeviceInfo.getInstance(context).getSubPublisherId());
        }

        public final EventBuilder put(String property, String value)
        {
            data.addProperty(property, value);

            return this;
        }

        public final void send()
        {
            String event = data.toString();
            // Going through Reporter.getInstance makes sure the singleton and its cache exist even
            // when send is the first reporting call.
            EventCache cache = Reporter.getInstance(context).cache;

            // Locked on the list because CacheFlushTask drains it from a background thread.
            synchronized (cache.pendingEvents)
            {
                cache.pendingEvents.add(event);
            }

            // Removing any queued MSG_FLUSH before posting a new one debounces the flush: events
            // at 0 s, 2 s and 4 s give a single flush at 9 s.
            cache.handler.removeMessages(EventCache.MSG_FLUSH);
            cache.handler.sendEmptyMessageDelayed(EventCache.MSG_FLUSH, EventCache.FLUSH_DELAY);

            DebugLog.info("MzSdk:Reporting", "New event was processed: " + event);
        }

        @Override
        public final int hashCode()
        {
            // Hash and string form both come from the JSON data, so builders holding the same
            // properties hash alike.
            return data.hashCode();
        }

        @Override
        public final String toString()
        {
            return data.toString();
        }
    }
}
