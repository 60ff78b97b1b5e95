package com.evririo.magazinesdk;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.evririo.magazinesdk.synchronization.SyncService;
import com.evririo.magazinesdk.ui.MagazineWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Initialize and settings, and the three magazine requests. */
@RunWith(RobolectricTestRunner.class)
public class MagazineTest {

    /** A Magazine callback that keeps what it was handed (the SDK holds callbacks weakly). */
    public static final class Reply<T> implements Magazine.Callback<T> {
        public volatile T value;
        public volatile Exception error;

        @Override
        public void success(T value) {
            this.value = value;
        }

        @Override
        public void error(Exception exception) {
            error = exception;
        }
    }

    @Test
    public void initializeRefusesEmptyAccessAndForcesSyncOnlyWhenAccessChanges() {
        DeviceInfo info = DeviceInfo.getInstance(app());
        String id = info.getPublisherId();
        String key = info.getActivationKey();
        assertEquals(app().getPackageName(), info.getExtraParams().get("host_package_name"));
        assertThrows(IllegalArgumentException.class, () -> Magazine.initialize(app(), "", key, null));
        assertThrows(IllegalArgumentException.class, () -> Magazine.initialize(app(), id, null, null));

        // The app's own access info again, with empty pairs that the builder drops: no forced sync.
        assertFalse(initForcesSync(id, key, storedParams()));
        assertTrue(initForcesSync(id, key + "2", storedParams()));
        assertEquals(key + "2", info.getActivationKey());
        assertFalse(initForcesSync(id, key + "2", storedParams()));
        assertTrue(initForcesSync(id, key + "2", storedParams().addParam("extra", "1")));
        assertEquals("1", info.getExtraParams().get("extra"));
        MagazineUrlParams.Builder withSub = storedParams();
        withSub.urlParams.baseUrl = "sub";
        assertTrue(initForcesSync(id, key + "2", withSub));
        assertEquals("sub", info.getSubPublisherId());
        assertTrue(initForcesSync("other", key + "2", withSub));
        assertEquals("other", info.getPublisherId());
    }

    @Test
    public void settingsAreStored() {
        assertTrue(CommonPrefs.isShortcutEnabled(app()));
        Magazine.setNotificationsEnabled(app(), false);
        assertFalse(CommonPrefs.isShortcutEnabled(app()));
        assertTrue(Magazine.isEnabled(app()));
        Magazine.setShortcutEnabled(app(), false);
        assertFalse(CommonPrefs.isShortcutEnabledByUser(app()));
        assertFalse(Magazine.isEnabled(app()));
    }

    @Test
    public void requestsAfterSyncDeliverTheConfiguredUrl() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            AndroidHost.runUntil(() -> SyncService.hasSuccessfulSync(app()), 20000);
            String url = UrlConfig.load(app()).url;
            assertTrue(url, url.startsWith(StubServer.BASE + "/magazine/?"));

            Reply<MagazineUrl> magazineUrl = new Reply<>();
            Magazine.requestUrl(magazineUrl, Magazine.OpenMethod.CLICK);
            Reply<IntentBuilder> intent = new Reply<>();
            Magazine.requestIntent(intent, Magazine.OpenMethod.SWIPE);
            Reply<MagazineWebViewPresenter.Builder> webView = new Reply<>();
            Magazine.requestWebView(webView, null);
            AndroidHost.runUntil(() -> magazineUrl.value != null && intent.value != null && webView.value != null, 5000);

            assertEquals(url, magazineUrl.value.getUrl());
            Intent built = intent.value.build(app());
            assertEquals("com.evririo.magazinesdk.MagazineActivity", built.getComponent().getClassName());
            assertEquals(url, built.getStringExtra(BaseActivity.URL_BUNDLE_KEY));
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            MagazineWebViewPresenter presenter = webView.value.build(host);
            WebView web = ((MagazineWebView) presenter.getView()).getWebView();
            assertEquals(url, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void requestsFailWhenSyncIsOffAndNeverSucceeded() {
        app().getSharedPreferences(SyncService.PREFERENCES, 0).edit().putBoolean("customization_sync_enabled", false).apply();
        Reply<MagazineUrl> magazineUrl = new Reply<>();
        Magazine.requestUrl(magazineUrl, null);
        Reply<IntentBuilder> intent = new Reply<>();
        Magazine.requestIntent(intent, null);
        Reply<MagazineWebViewPresenter.Builder> webView = new Reply<>();
        Magazine.requestWebView(webView, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (Reply<?> reply : new Reply<?>[] {magazineUrl, intent, webView}) {
            assertNull(reply.value);
            assertTrue(String.valueOf(reply.error), reply.error.getMessage().contains("server sync is enabled"));
        }
    }

    /** The app's stored extra params, plus pairs with an empty key or value. */
    private static MagazineUrlParams.Builder storedParams() {
        MagazineUrlParams.Builder builder = new MagazineUrlParams.Builder();
        DeviceInfo.getInstance(app()).getExtraParams().forEach(builder::addParam);
        return builder.addParam("", "x").addParam(null, "x").addParam("empty", "").addParam("none", null);
    }

    /** Calls initialize and tells whether it started SyncService with the force extra. */
    @SuppressWarnings("deprecation")
    private static boolean initForcesSync(String id, String key, MagazineUrlParams.Builder params) {
        while (shadowOf(app()).getNextStartedService() != null) {
            // drop earlier starts
        }
        Magazine.initialize(app(), id, key, params);
        boolean forced = false;
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (SyncService.class.getName().equals(started.getComponent().getClassName())) {
                forced |= started.getBooleanExtra("com.evririo.magazinesdk.extra.EXTRA_FORCE_MAIN_SYNC", false);
            }
        }
        return forced;
    }
}
