/*
 * Checks how saving a URL config rewrites the URL's query. CT_USERINFO_SOURCE becomes the host
 * package name and MZ_USER_GROUP becomes the saved user group, form-encoded. DeviceInfo's extra
 * params replace URL parameters of the same name, and other parameters are kept.
 */
package com.evririo.magazinesdk.config;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class UrlConfigTest {

    /**
     * The template holds both tokens, a host parameter with a value meant to be replaced, and the
     * unrelated "keep" parameter.
     */
    private static final String TEMPLATE =
            "http://localhost:8642/m/?src=CT_USERINFO_SOURCE&grp=MZ_USER_GROUP&host_package_name=old&keep=1";

    @Test
    public void saveReplacesTokensEncodedAndPutsTheHostParamsOverTheUrlOnes() {
        EnvironmentConfig env = EnvironmentConfig.load(app());
        // The space is there to show the encoding: getQueryParameter decodes "g 1" back, while the
        // raw string checked below holds "g+1".
        env.userGroup = "g 1";
        env.save(app());
        String pkg = app().getPackageName();

        Uri uri = Uri.parse(saved(TEMPLATE));
        assertEquals(pkg, uri.getQueryParameter("src"));
        assertEquals("g 1", uri.getQueryParameter("grp"));
        assertEquals("1", uri.getQueryParameter("keep"));
        assertEquals(Collections.singletonList(pkg), uri.getQueryParameters("host_package_name"));
        assertEquals(DeviceInfo.getInstance(app()).getExtraParams().get("host_release_date"),
                uri.getQueryParameter("host_release_date"));

        // With no extra params saved, host_package_name keeps its URL value "old" and no
        // host_release_date is added; only the two tokens change.
        DeviceInfo.getInstance(app()).saveExtraParams(null);
        assertEquals("http://localhost:8642/m/?src=" + pkg + "&grp=g+1&host_package_name=old&keep=1", saved(TEMPLATE));
    }

    /** Saves the URL as the sync does (parsed from the server's data) and loads it back. */
    private static String saved(String url) {
        new Gson().fromJson("{\"url\":\"" + url + "\"}", UrlConfig.class).save(app());
        return UrlConfig.load(app()).url;
    }
}
