/*
 * Holds a base URL and a map of named string parameters that the nested Builder fills in.
 */
package com.evririo.magazinesdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public final class MagazineUrlParams {

    String baseUrl;
    Map<String, String> params = new HashMap<>();

    private MagazineUrlParams() {
        // Disable constructor
    }

    public static final class Builder {
        MagazineUrlParams urlParams = new MagazineUrlParams();

        /**
         * A key or value that is null or empty is dropped without notice, and a repeated key
         * replaces the earlier value because the map is a HashMap.
         */
        public final Builder addParam(final String key, final String value) {
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                urlParams.params.put(key, value);
            }
            return this;
        }
    }
}
