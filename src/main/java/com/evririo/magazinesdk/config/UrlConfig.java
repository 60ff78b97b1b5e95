/*
 * Resolves the magazine URL. load returns the stored URL as it is. If none is stored and a sync
 * has succeeded, it returns the sandboxed URL from customization prefs with user tokens replaced
 * and extra query parameters merged in. save runs the same token and parameter step before
 * storing, so a stored URL is already processed and load does not process it again.
 */
package com.evririo.magazinesdk.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.synchronization.SyncService;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.UserInfoTokenReplacer;
import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UrlConfig {

    @SerializedName("url")
    public String url;

    private UrlConfig() {}

    public static UrlConfig load(final Context context) {
        final UrlConfig result = new UrlConfig();
        final SharedPreferences urlSettings = context.getSharedPreferences("com.evririo.magazinesdk.URL", Context.MODE_PRIVATE);
        result.url = urlSettings.getString("url_key", null);
        // if no URL is stored, fall back to the sandboxed URL once a sync has succeeded
        if (TextUtils.isEmpty(result.url) && SyncService.hasSuccessfulSync(context)) {
            final SharedPreferences customizationPrefs = CustomizationPrefs.getPreferences(context);
            // The string resource is used only when the customization prefs hold no sandboxed URL.
            result.url = customizationPrefs.getString("sandboxed_magazine_url_key", context.getString(ResourceIds.StringResourceIds.mz_sdk_magazine_sandbox_url));
            result.applyPlaceholdersAndParams(context);
        }
        return result;
    }

    private void applyPlaceholdersAndParams(final Context context) {
        DebugLog.info("MzSdk:Sync","URL before placeholders change: " + url);
        final UserInfoTokenReplacer tokenReplacer = new UserInfoTokenReplacer(context);
        url = tokenReplacer.replaceTokens(url);
        DebugLog.info("MzSdk:Sync","URL after placeholders change: " + url);

        DebugLog.info("MzSdk:Sync","URL before additional params: " + url);
        final Map<String, String> extraParamsMap = DeviceInfo.getInstance(context).getExtraParams();
        // With no extra parameters the query stays exactly as the token step left it.
        if (extraParamsMap.size() != 0) {
            final Uri sourceUri = Uri.parse(url);
            final Uri.Builder builder = sourceUri.buildUpon();
            // Rebuilds the query. An original parameter is kept only when the extras do not name
            // it, then every extra is appended, so extras win: path?a=1&b=2 with extras {b=9, c=3}
            // gives path?a=1 followed by b=9 and c=3 in map iteration order. A repeated original
            // key keeps only its first value, since getQueryParameter returns the first.
            builder.clearQuery();
            for (final String key: sourceUri.getQueryParameterNames()) {
                if (extraParamsMap.get(key) == null) {
                    // Add parameter only if it is not present in extraParamsMap
                    builder.appendQueryParameter(key, sourceUri.getQueryParameter(key));
                }
            }
            for (final String key: extraParamsMap.keySet()) {
                builder.appendQueryParameter(key, extraParamsMap.get(key));
            }
            url = builder.build().toString();
            DebugLog.debug("MzSdk:Sync", "URL after additional params: " + url);
        }
    }

    public final void save(final Context context) {
        applyPlaceholdersAndParams(context);
        final SharedPreferences urlPrefs = context.getSharedPreferences("com.evririo.magazinesdk.URL", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = urlPrefs.edit();
        edit.putString("url_key", url);
        edit.apply();
    }
}
