package com.evririo.silentupgrade.agent;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * this class holds all the information (parsed from the json) necessary to complete a single upgrade
 * process. This information is passed between the different parts of the system to allow
 * various actions to be performed on the same upgrade.
 */
public class UpgradeInfo implements Serializable {
    /**
     * Serializable so it can be passed as an intent extra. Gson fills it by field name, so the
     * snake_case names must match the server JSON keys.
     */
    private static final String TAG = UpgradeInfo.class.getSimpleName();

    /**
     * Boxed types let a missing JSON key stay null, which isDataValid detects.
     */
    private Integer available_version;
    private String upgrade_direct_url;
    private Boolean wifi_only;
    private String version_name;
    private String app_package;

    /**
     * @throws IOException In case the json is not in a valid format.
     * @throws Exception   In case the json is missing required data or has an invalid URL.
     */
    public static UpgradeInfo fromJson(Context context, String json) throws Exception, IOException {
        Gson gson = new GsonBuilder().create();
        TypeAdapter<UpgradeInfo> adapter = gson.getAdapter(UpgradeInfo.class);
        UpgradeInfo data = adapter.fromJson(json);

        // The package is always the running app. Any app_package value in the JSON is overwritten.
        data.app_package = context.getPackageName();

        if (!data.isDataValid()) {
            throw new Exception("isDataOk failed");
        }

        return data;
    }

    /**
     * Verifies that the class was properly populated.
     *
     * @return true in case all parameters were parsed properly and are ready to be used in an app update.
     */
    public boolean isDataValid() {
        // app_package is not checked here because fromJson sets it before validation.
        Object[] toVerify = new Object[]{
                available_version,
                upgrade_direct_url,
                wifi_only,
                version_name};

        for (Object o : toVerify) {
            if (o == null) {
                return false;
            }
        }

        // verify that valid URL exists
        try {
            // Only parseability matters; the resulting URL is discarded.
            new URL(upgrade_direct_url).toString();
        } catch (MalformedURLException e) {
            return false;
        }

        return true;
    }

    public int getAvailableVersion() {
        // Unboxes, so calling it on an instance not checked by isDataValid can throw on a missing
        // version.
        return available_version;
    }

    public URL getUrl() {
        URL url;
        try {
            url = new URL(upgrade_direct_url);
        } catch (MalformedURLException e) {
            Log.e(TAG, "getUrl", e);
            url = null;
        }
        return url;
    }

    public boolean isWifiOnly() {
        // Unboxes as well; a null wifi_only throws here.
        return wifi_only.booleanValue();
    }

    public String getVersionName() {
        return version_name;
    }

    public String getAppPackage() {
        return app_package;
    }

    @Override
    public String toString() {
        return "[version_name=" + version_name +
                ", available_version=" + available_version +
                ", upgrade_direct_url=" + upgrade_direct_url +
                ", wifi_only=" + wifi_only +
                ", app_package=" + app_package +
                "]";
    }
}
