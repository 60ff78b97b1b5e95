/*
 * Gathers device, network and advertising identifiers and persisted access values for the SDK. A
 * single lazily created instance keeps the first context it was given. Identifier getters query
 * system services or Play services on each call and return empty strings or a fallback when
 * permissions or data are unavailable. Publisher, activation and uuid values are read once from a
 * private prefs file and then cached in fields. Extra query parameters live in a separate prefs
 * file whose entries UrlConfig merges into the magazine URL.
 */
package com.evririo.magazinesdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class DeviceInfo {

    /**
     * Created once by getInstance; later calls return it whatever context they pass.
     */
    private static DeviceInfo instance;

    private Context context;
    private String uuid;
    public String activationKey;
    public String publisherId;
    public String subPublisherId;

    public static final List<String> INVALID_IDS = Arrays.asList("", "0000000000000000", null);

    private DeviceInfo(final Context context) {
        this.context = context;
    }

    public static synchronized DeviceInfo getInstance(final Context context) {
        if (instance == null) {
            instance = new DeviceInfo(context);
        }
        return instance;
    }

    public enum NetworkParam {
        HOME_MCC,
        HOME_MNC,
        SERVING_MCC,
        SERVING_MNC,
        LOC_LAC,
        CELL_ID
    }

    public final String getDeviceId() {
        // Without READ_PHONE_STATE, or with no telephony service, the result is an empty string,
        // and a null id is also mapped to empty.
        if (AndroidUtils.hasPermission(context, android.Manifest.permission.READ_PHONE_STATE)) {
            final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                return telephonyManager.getDeviceId() == null ? "" : telephonyManager.getDeviceId();
            }
        }
        return "";
    }

    /**
     * Takes the first three characters only when the operator string is longer than four: 123456
     * gives 123, while 1234 gives empty.
     */
    private static String extractMcc(final String mccMncString) {
        return (mccMncString == null) || (mccMncString.length() <= 4) ? "" : mccMncString.substring(0, 3);
    }

    /**
     * Takes at most three characters after the first three, dropping commas: 123456 gives 456,
     * 12345 gives 45, and four or fewer characters give empty.
     */
    private static String extractMnc(final String mccMncString) {
        String mnc = "";
        if (mccMncString != null && mccMncString.length() > 4) {
            mnc = (mccMncString.length() > 5) ? mccMncString.substring(3, 6).replace(",", "") : mccMncString.substring(3);
        }
        return mnc;
    }

    public final String getMacAddress() {
        // Only queried below Android M; from M on the result is an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            final WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                final String macAddress = wifiManager.getConnectionInfo().getMacAddress() == null ? "" : wifiManager.getConnectionInfo().getMacAddress();
                return macAddress.replace(":", "");  // remove colon symbols from the MAC address
            }
        }
        return "";
    }

    /**
     * All six NetworkParam keys are always present, with an empty string for any value not read.
     * HOME values come from the SIM operator, SERVING values from the current network operator.
     */
    public final Map<NetworkParam, String> getNetworkParams() {
        final Map<NetworkParam, String> result = new HashMap<NetworkParam, String>();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        final String simMccMnc = telephonyManager.getSimOperator();

        result.put(NetworkParam.HOME_MCC, extractMcc(simMccMnc));
        result.put(NetworkParam.HOME_MNC, extractMnc(simMccMnc));

        final String networkMccMnc = telephonyManager.getNetworkOperator();
        result.put(NetworkParam.SERVING_MCC, extractMcc(networkMccMnc));
        result.put(NetworkParam.SERVING_MNC, extractMnc(networkMccMnc));

        // Without coarse location permission, or for a non-GSM cell location, LAC and cell id are
        // empty; a reported -1 also becomes empty.
        if (AndroidUtils.hasPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            final CellLocation cellLocation = telephonyManager.getCellLocation();
            int cellId = -1;
            int locLac = -1;
            if (cellLocation instanceof GsmCellLocation) {
                final GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                locLac = gsmCellLocation.getLac();

                if (gsmCellLocation.getCid() != -1) {
                    // Keeps only the low 16 bits, e.g. 0x12345 becomes 0x2345.
                    cellId = (gsmCellLocation.getCid() & 0xffff);
                }
            }
            result.put(NetworkParam.LOC_LAC, locLac != -1 ? String.valueOf(locLac) : "");
            result.put(NetworkParam.CELL_ID, cellId != -1 ? String.valueOf(cellId) : "");
        } else {
            result.put(NetworkParam.LOC_LAC, "");
            result.put(NetworkParam.CELL_ID, "");
        }
        return result;
    }

    public final String getAdvertisingId() {
        final AdvertisingIdClient.Info advInfo = fetchAdvertisingIdInfo();
        // Falls back to the persisted uuid when Play services returns no info.
        return advInfo != null ? advInfo.getId() : getUuid();
    }

    public final Boolean getAdTrackingLimit() {
        final AdvertisingIdClient.Info advInfo = fetchAdvertisingIdInfo();
        // Returns null rather than false when the info is unavailable, so callers can tell unknown
        // apart from not limited.
        return advInfo != null ? Boolean.valueOf(advInfo.isLimitAdTrackingEnabled()) : null;
    }

    public final String getAdvertisingIdOrOptOut() {
        final AdvertisingIdClient.Info advInfo = fetchAdvertisingIdInfo();
        // Returns OPT_OUT instead of the id when ad tracking is limited, and the uuid when no info
        // is available.
        return advInfo != null ? (advInfo.isLimitAdTrackingEnabled() ? "OPT_OUT" : advInfo.getId()) : getUuid();
    }

    /**
     * Reads the stored value once and caches it, even an empty one. Later writes to the prefs file
     * are seen only if the public field is set back to null.
     */
    public synchronized final String getPublisherId() {
        if (publisherId == null) {
            publisherId = getPreferences().getString("publisher_id", "");
        }
        DebugLog.debug("MzSdk:Sync", "getPublisherId " + publisherId);
        return publisherId;
    }

    public synchronized final String getActivationKey() {
        if (activationKey == null) {
            activationKey = getPreferences().getString("activation_key", "");
        }
        DebugLog.debug("MzSdk:Sync", "getActivationKey");
        return activationKey;
    }

    public synchronized final String getSubPublisherId() {
        if (subPublisherId == null) {
            subPublisherId = getPreferences().getString("sub_publisher_id", "");
        }
        DebugLog.debug("MzSdk:Sync", "getSubPublisherId " + subPublisherId);
        return subPublisherId;
    }

    /**
     * Synchronized so concurrent first calls cannot generate and store two different ids; after
     * that, the stored id is returned on every call.
     */
    public synchronized final String getUuid() {
        if (uuid == null) {
            final SharedPreferences preferences = getPreferences();
            uuid = preferences.getString("uuid_key", null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                preferences.edit().putString("uuid_key", uuid).apply();
            }
        }
        DebugLog.debug("MzSdk:Sync", "getUuid " + uuid);
        return uuid;
    }

    public final void saveExtraParams(Map<String, String> extraParamsMap) {
        final SharedPreferences magazinePreferences = context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_EXTRA_PARAMS_MAP_ACCESS_INFO", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = magazinePreferences.edit();
        // The file is cleared first, so the given map replaces the previous set entirely, and null
        // simply removes all entries.
        editor.clear();
        if (extraParamsMap != null) {
            for(String key : extraParamsMap.keySet()) {
                editor.putString(key, extraParamsMap.get(key));
            }
        }
        editor.apply();
    }

    public final Map<String, String> getExtraParams() {
        final SharedPreferences magazinePreferences = context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_EXTRA_PARAMS_MAP_ACCESS_INFO", Context.MODE_PRIVATE);
        final Map<String, ?> extraParamsMap = magazinePreferences.getAll();
        final Map<String, String> resultMap = new HashMap<String, String>();
        for (final String key : extraParamsMap.keySet()) {
            // Values are converted with toString, so whatever type is stored comes back as a
            // String.
            resultMap.put(key, extraParamsMap.get(key).toString());
        }
        return resultMap;
    }

    /**
     * Each call queries Play services anew. Any Throwable, including the client's rejection of
     * calls made on the main thread, is logged and yields null.
     */
    public final AdvertisingIdClient.Info fetchAdvertisingIdInfo() {
        AdvertisingIdClient.Info advInfo = null;
        try {
            advInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (Throwable t) {
            DebugLog.debugWithThrowable("MzSdk:Sync", "Ad client failure", t);
        }
        return advInfo;
    }

    public final SharedPreferences getPreferences() {
        return context.getSharedPreferences("com.evririo.magazinesdk.MAGAZINE_ACCESS_INFO", Context.MODE_PRIVATE);
    }
}
