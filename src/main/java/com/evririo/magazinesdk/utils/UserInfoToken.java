/*
 * Placeholder keys that may appear in request strings, each constant computing its replacement
 * text from the Context. valueFor returns the raw value and encodedValue URL-encodes it in UTF-8,
 * the form UserInfoTokenReplacer substitutes. Values are read on every call from DeviceInfo,
 * EnvironmentConfig, preferences, system properties or the library version, and nothing is cached
 * here. The cell network tokens yield an empty string unless both the host preference and the
 * customization preference allow location reporting. STANDART_REQ builds a whole query string, so
 * it overrides encodedValue to encode each field on its own.
 */
package com.evririo.magazinesdk.utils;

import android.content.Context;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.facebook.device.yearclass.YearClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import static com.evririo.magazinesdk.prefs.DeviceInfo.getInstance;

/**
 * List of tokens for replacement within magazine requests.
 */
public enum UserInfoToken
{
    MCC("CT_USERINFO_MCC")
    {
        @Override
        public final String valueFor(final Context context) {
            // Both location flags must be true; otherwise the empty string erases the placeholder
            // instead of leaving it in the request.
            return CommonPrefs.isLocationReportingAllowedByHost(context) && CustomizationPrefs.isLocationReportingAllowed(context) ?
                    getInstance(context).getNetworkParams().get(DeviceInfo.NetworkParam.SERVING_MCC) : "";
        }
    },
    MNC("CT_USERINFO_MNC")
    {
        @Override
        public final String valueFor(final Context context) {
            return CommonPrefs.isLocationReportingAllowedByHost(context) && CustomizationPrefs.isLocationReportingAllowed(context) ?
                    getInstance(context).getNetworkParams().get(DeviceInfo.NetworkParam.SERVING_MNC) : "";
        }
    },
    CELL_ID("CT_USERINFO_CELL_ID")
    {
        @Override
        public final String valueFor(final Context context) {
            return CommonPrefs.isLocationReportingAllowedByHost(context) && CustomizationPrefs.isLocationReportingAllowed(context) ?
                    getInstance(context).getNetworkParams().get(DeviceInfo.NetworkParam.CELL_ID) : "";
        }
    },
    UA("CT_USERINFO_UA")
    {
        @Override
        public final String valueFor(final Context context) {
            // Reads the JVM http.agent system property.
            return System.getProperty("http.agent");
        }
    },
    IMEI("CT_USERINFO_IMEI")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getDeviceId();
        }
    },
    SOURCE("CT_USERINFO_SOURCE")
    {
        @Override
        public final String valueFor(final Context context) {
            return context.getPackageName();
        }
    },
    ANDROID_ADVERTISER_ID("CT_USERINFO_AID")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getAdvertisingId();
        }
    },
    EAID("CT_USERINFO_EAID")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getAdvertisingIdOrOptOut();
        }
    },
    ECAID("CT_USERINFO_ECAID")
    {
        @Override
        public final String valueFor(final Context context) {
            // When the id returned equals the device UUID, a hardware-based id is tried instead:
            // the device id, or the MAC address if the device id is listed in INVALID_IDS.
            final DeviceInfo deviceInfo = getInstance(context);
            String id = deviceInfo.getAdvertisingIdOrOptOut();
            if (id.equals(deviceInfo.getUuid())) {
                String fallbackId = deviceInfo.getDeviceId();
                if (DeviceInfo.INVALID_IDS.contains(fallbackId)) {
                    fallbackId = deviceInfo.getMacAddress();
                }
                // An empty fallback keeps the original id.
                if (!fallbackId.equals("")) {
                    return fallbackId;
                }
            }
            return id;
        }
    },
    MAC("CT_USERINFO_MAC")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getMacAddress();
        }
    },
    OOF("CT_USERINFO_OOF")
    {
        @Override
        public final String valueFor(final Context context) {
            final Boolean trackingLimit = getInstance(context).getAdTrackingLimit();
            // Gives "true" or "false", or an empty string when the tracking-limit state is
            // unknown.
            return trackingLimit != null ? trackingLimit.toString() : "";
        }
    },
    SUID("CT_USERINFO_SUID")
    {
        @Override
        public final String valueFor(final Context context) {
            return EnvironmentConfig.load(context).suid;
        }
    },
    STANDART_REQ("CT_USERINFO_STANDARD_REQ")
    {
        // Builds suid=...&aid=...&oof=...&imei=...&mac=... in this fixed order; with encoded true
        // each value is encoded on its own, so the & and = separators stay literal, e.g. a suid of
        // "a b" gives "suid=a+b&...".
        private String buildStandardRequest(final Context context, final boolean encoded) {
            final StringBuilder reqBuilder = new StringBuilder();
            // Add SUID
            EnvironmentConfig environment = EnvironmentConfig.load(context);
            String suid = environment.suid;
            reqBuilder.append("suid").append("=").append(encodeIfNeeded(suid, encoded)).append("&");
            // Add AID
            String aid = getInstance(context).getAdvertisingId();
            reqBuilder.append("aid").append("=").append(encodeIfNeeded(aid, encoded)).append("&");
            // Add OOF
            Boolean trackingLimit = getInstance(context).getAdTrackingLimit();
            String oof = trackingLimit != null ? trackingLimit.toString() : "";
            reqBuilder.append("oof").append("=").append(encodeIfNeeded(oof, encoded)).append("&");
            // Add IMEI
            String imei = getInstance(context).getDeviceId();
            reqBuilder.append("imei").append("=").append(encodeIfNeeded(imei, encoded)).append("&");
            // Add MAC
            String mac = getInstance(context).getMacAddress();
            reqBuilder.append("mac").append("=").append(encodeIfNeeded(mac, encoded));
            return reqBuilder.toString();
        }

        // On UnsupportedEncodingException the raw value is returned unchanged.
        private String encodeIfNeeded(final String data, final boolean encode) {
            String encodedString = data;
            if (encode) {
                try {
                    encodedString = URLEncoder.encode(data, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                    // keep not encoded
                }
            }
            return encodedString;
        }

        @Override
        public final String valueFor(final Context context) {
            return buildStandardRequest(context, false);
        }

        // The base method would encode the whole string, turning "suid=x&aid=y" into
        // "suid%3Dx%26aid%3Dy" and breaking the separators.
        @Override
        public final String encodedValue(final Context context) {
            return buildStandardRequest(context, true);
        }
    },
    VERSION("CT_USERINFO_VERSION")
    {
        @Override
        public final String valueFor(final Context context) {
            return Magazine.getVersion();
        }
    },
    TYPE("CT_USERINFO_TYPE")
    {
        @Override
        public final String valueFor(final Context context) {
            return "magazine_sdk";
        }
    },
    DEVICE_YEARCLASS("CT_DEVICE_YEARCLASS")
    {
        @Override
        public final String valueFor(final Context context) {
            // The device year class as a decimal string.
            return String.valueOf(YearClass.get(context));
        }
    },
    DEVICE_LOCALE("CT_DEVICE_LOCALE")
    {
        @Override
        public final String valueFor(final Context context) {
            // Locale.toString gives forms such as "en_US".
            return AndroidUtils.getDeviceLocale().toString();
        }
    },
    PUBLISHER_ID("CT_INTERNAL_PUBLISHER_ID")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getPublisherId();
        }
    },
    SUBPUBLISHER_ID("CT_INTERNAL_SUBPUBLISHER_ID")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getSubPublisherId();
        }
    },
    ACTIVATION_KEY("CT_INTERNAL_ACTIVATION_KEY")
    {
        @Override
        public final String valueFor(final Context context) {
            return getInstance(context).getActivationKey();
        }
    },
    USER_GROUP("MZ_USER_GROUP")
    {
        @Override
        public final String valueFor(final Context context) {
            return EnvironmentConfig.load(context).userGroup;
        }
    };
    /**
     * Package-private; every constant supplies its own body.
     */
    abstract String valueFor(Context context);

    /**
     * The literal placeholder text that UserInfoTokenReplacer searches for and replaces.
     */
    String key;

    UserInfoToken(final String key) {
        this.key = key;
    }

    /**
     * If encoding fails the empty string is returned, so the placeholder is erased.
     */
    public String encodedValue(final Context context) {
        String encoded = "";
        try {
            encoded = URLEncoder.encode(valueFor(context), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encoded;
    }

}
