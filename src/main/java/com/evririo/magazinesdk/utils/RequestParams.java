/*
 * Builds the flat string map of parameters sent with network requests. It holds identifiers from
 * the environment config and DeviceInfo, build and locale details, the host app version and a
 * permission flag. Cell network and location fields are added only when both the host and the
 * customization preferences allow location reporting. Some absent values are turned into empty
 * strings, while the rest are stored as the getters return them.
 */
package com.evririo.magazinesdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.config.EnvironmentConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to prepare parameters for network requests
 */
public final class RequestParams {
    private Context context;

    public RequestParams(Context context) {
        this.context = context;
    }

    /**
     * Builds a fresh HashMap on each call, and the set of keys depends on the location-reporting
     * check below.
     */
    public final Map<String, String> buildRequestParams(EnvironmentConfig envConfig) {

        Map<String, String> map = new HashMap<>();

        map.put("suid", envConfig.suid);

        map.put("partner_id", DeviceInfo.getInstance(context).getPublisherId());

        map.put("activation_key", DeviceInfo.getInstance(context).getActivationKey());

        map.put("sub_partner_id", DeviceInfo.getInstance(context).getSubPublisherId());

        map.put("version", Magazine.getVersion());

        map.put("type", "magazine_sdk");

        map.put("aid", DeviceInfo.getInstance(context).getAdvertisingId());

        Boolean adTrackingLimit = DeviceInfo.getInstance(context).getAdTrackingLimit();
        // A null limit is stored as an empty string, so the key is always present, and otherwise
        // the value is "true" or "false".
        map.put("oof", adTrackingLimit != null ? adTrackingLimit.toString() : "");

        map.put("manufact", Build.MANUFACTURER);

        map.put("model", Build.MODEL);

        map.put("os", Build.VERSION.RELEASE);

        map.put("locale", AndroidUtils.getDeviceLocale().toString());

        // Both preferences must allow reporting, and if either refuses, none of the cell or
        // coordinate keys appear in the map.
        if (CommonPrefs.isLocationReportingAllowedByHost(context) && CustomizationPrefs.isLocationReportingAllowed(context)) {

            Map<DeviceInfo.NetworkParam, String> networkParams = DeviceInfo.getInstance(context).getNetworkParams();

            map.put("home_mcc", networkParams.get(DeviceInfo.NetworkParam.HOME_MCC));

            map.put("home_mnc", networkParams.get(DeviceInfo.NetworkParam.HOME_MNC));

            map.put("serving_mcc", networkParams.get(DeviceInfo.NetworkParam.SERVING_MCC));

            map.put("serving_mnc", networkParams.get(DeviceInfo.NetworkParam.SERVING_MNC));

            map.put("host_app_id", context.getPackageName());

            map.put("serving_ci", networkParams.get(DeviceInfo.NetworkParam.CELL_ID));

            map.put("serving_lac", networkParams.get(DeviceInfo.NetworkParam.LOC_LAC));

            // Starting from empty strings keeps both coordinate keys present even when no last
            // known location exists.
            String latitude = "";

            String longitude = "";

            Location location = AndroidUtils.findLastKnownLocation(context);

            if (location != null) {
                latitude = String.valueOf(location.getLatitude()); // returns the latitude in degrees
                longitude = String.valueOf(location.getLongitude()); // returns the longitude in degrees
            }

            map.put("coordinates_latitude", latitude);

            map.put("coordinates_longitude", longitude);
        }

        int hostVersion;

        try {
            // If the host package is found with versionCode 42, this yields 42.
            hostVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // -1 marks a failed lookup here and is turned into an empty value below.
            hostVersion = -1;
        }

        // So 42 becomes "42", while a failed lookup becomes "".
        map.put("host_version", hostVersion != -1 ? String.valueOf(hostVersion) : "");

        // The preference is stored as the string "true" or "false".
        map.put("notifications_enabled", String.valueOf(CommonPrefs.areNotificationsEnabled(context)));

        // Records, as "true" or "false", whether the host app holds this permission according to
        // AndroidUtils.
        map.put("perm_dialog_os_changes_available", String.valueOf(AndroidUtils
                .hasPermission(context, "android.packageinstaller.permission.TRACK_PERMISSION_DIALOG_VISIBILITY")));

        return map;
    }

}
