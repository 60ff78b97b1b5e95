/*
 * Tests SyncService runs against a local server on port 8642, either StubServer with its sample
 * data or a MockWebServer. The tests only wait for the sync; they then check what it persisted,
 * such as the magazine URL, shortcut settings, notification rules, interstitial units, retry
 * intervals, alarms and the connectivity receiver's enabled state. postSampleData rewrites the
 * sample JSON before a run, for example turning statuses into 500 to drive the failure backoff
 * paths. syncAlarm finds the AlarmManager alarm whose PendingIntent targets SyncService, so tests
 * can read when the next run is scheduled.
 */
package com.evririo.magazinesdk.synchronization;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.MagazineTest.Reply;
import com.evririo.magazinesdk.MagazineUrl;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.config.ShortcutConfig;
import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.notifications.MagazineNotification;
import com.evririo.magazinesdk.notifications.NotificationDatabase;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** One sync run against the server, its failure backoff, offline wait, reboot and cookies. */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

    @Test
    public void oneRunStoresWhatTheServerAnswers() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // Nothing in the test starts the sync; it only waits up to 20 seconds for one to
            // succeed.
            AndroidHost.runUntil(() -> SyncService.hasSuccessfulSync(app()), 20000);

            String url = UrlConfig.load(app()).url;
            Uri uri = Uri.parse(url);
            // The stored URL must point at the stub server with every CT_ marker resolved, while
            // the sandboxed URL checked below keeps its marker.
            assertTrue(url, url.startsWith(StubServer.BASE + "/magazine/?") && !url.contains("CT_"));
            assertEquals(DeviceInfo.getInstance(app()).getPublisherId(), uri.getQueryParameter("partner"));
            assertEquals(app().getPackageName(), uri.getQueryParameter("source"));
            assertEquals("stub_group", uri.getQueryParameter("group"));
            assertEquals(EnvironmentConfig.load(app()).suid, uri.getQueryParameter("suid"));
            assertTrue(EnvironmentConfig.load(app()).isSuidSet());
            assertEquals(app().getPackageName(), uri.getQueryParameter("host_package_name"));
            // The server records each sync request, and the first request's params must carry the
            // host package.
            String sent = JsonParser.parseString(server.get("/sync/")).getAsJsonArray().get(0).getAsJsonObject()
                    .getAsJsonObject("params").get("host_package_name").getAsString();
            assertEquals(app().getPackageName(), sent);

            ShortcutConfig shortcut = ShortcutConfig.load(app());
            assertTrue(shortcut.available);
            // The sample data sets a 120 interval; when the data is removed, the default of 200
            // appears in the next test.
            assertEquals(120, shortcut.animationHintInterval);
            assertEquals("http://localhost:8642/magazine/?sandbox=true&CT_USERINFO_STANDARD_REQ",
                    CustomizationPrefs.getPreferences(app()).getString("sandboxed_magazine_url_key", null));
            boolean ruleStored = false;
            for (MagazineNotification rule : NotificationDatabase.getInstance(app()).getNotifications()) {
                ruleStored |= "daily_notice_1".equals(rule.getId());
            }
            assertTrue(ruleStored);
            // The interstitials database is opened read-only by path, and try-with-resources
            // closes it.
            try (SQLiteDatabase ads = SQLiteDatabase.openDatabase(
                    app().getDatabasePath("com_evririo_magazinesdk_interstitials.db").getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
                assertEquals("stub/magazine_interstitial", DatabaseUtils.stringForQuery(ads,
                        "SELECT unit_id FROM com_evririo_magazinesdk_interstitials WHERE event=?", new String[] {"MAGAZINE_JS_TRIGGER"}));
            }
        }
    }

    @Test
    public void shortcutOfferWithoutDataTakesItsFlagAndTheDefaults() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // The regex flips enable to false, keeps the MAGAZINE_SHORTCUT dataType line through
            // $1, and drops the data object that follows it.
            server.postSampleData(data -> data.replaceFirst("\"enable\": true,(\\s*\"dataType\": \"MAGAZINE_SHORTCUT\"),\\s*\"data\": \\{[^}]*}",
                    "\"enable\": false,$1"));
            AndroidHost.runUntil(() -> SyncService.hasSuccessfulSync(app()), 20000);
            ShortcutConfig shortcut = ShortcutConfig.load(app());
            assertFalse(shortcut.available);
            assertEquals(200, shortcut.animationHintInterval);
        }
    }

    @Test
    public void failedSyncBacksOffFivefoldUpToTheRefreshIntervalUntilReboot() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // A sync status of 500 makes every sync run fail.
            server.postSampleData(data -> data.replace("\"sync_status\": 200", "\"sync_status\": 500"));
            EnvironmentConfig env = EnvironmentConfig.load(app());
            // envRefresh is 150 minutes and caps the backoff: 25, then 25 × 5 = 125, then 125 × 5
            // = 625, which is capped to 150.
            env.envRefresh = 150;
            env.save(app());
            SharedPreferences prefs = SyncService.getPreferences(app());
            for (long minutes : new long[] {25, 125, 150}) {
                Reply<MagazineUrl> reply = new Reply<>();
                // Each URL request triggers a sync run, and reply.error is set once that run
                // fails.
                Magazine.requestUrl(reply, null);
                AndroidHost.runUntil(() -> reply.error != null, 20000);
                // The interval is stored in milliseconds; for example, 25 minutes is 1,500,000.
                assertEquals(minutes * 60000L, prefs.getLong("sync_retry_interval", -1));
            }
            assertFalse(SyncService.hasSuccessfulSync(app()));

            // The boot broadcast clears the stored backoff and schedules the next sync.
            app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            // idle runs the boot receiver, which is dispatched on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(prefs.contains("sync_retry_interval"));
            long delay = syncAlarm().triggerAtTime - SystemClock.elapsedRealtime();
            // The upper bound of 5 minutes is the scheduled delay; the lower bound of 4 minutes
            // leaves room for time that passed since scheduling.
            assertTrue("next sync in " + delay, delay > 4 * 60000L && delay <= 5 * 60000L);
        }
    }

    @Test
    public void failedReportIsRetriedAfterTheStoredRetryInterval() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // Only the report upload fails; the sync itself still succeeds.
            server.postSampleData(data -> data.replace("\"report_status\": 200", "\"report_status\": 500"));
            SharedPreferences prefs = SyncService.getPreferences(app());
            // The run stores the retry interval, then sets the next alarm.
            AndroidHost.runUntil(() -> prefs.contains("reporting_sync_retry_interval") && syncAlarm() != null, 20000);

            // The first retry, 25 min, comes before the 30 min reporting interval of the data.
            assertEquals(25 * 60000L, prefs.getLong("reporting_sync_retry_interval", -1));
            // The retry time is the elapsed-since-boot time of the last reporting sync plus 25
            // minutes, and both the worker and the alarm must agree on it.
            long retryAt = prefs.getLong("last_performed_reporting_sync_since_boot", -1) + 25 * 60000L;
            assertEquals(retryAt, ReportingSyncWorker.getNextSyncTime(app()));
            assertEquals(retryAt, syncAlarm().triggerAtTime);
        }
    }

    @Test
    @SuppressWarnings("deprecation")
    public void offlineSyncWaitsForTheNetwork() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
            NetworkInfo online = connectivity.getActiveNetworkInfo();
            // A null active network makes the device look offline.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            PackageManager packages = app().getPackageManager();
            ComponentName receiver = new ComponentName(app(), ConnectivityReciever.class);
            // While offline, the sync enables ConnectivityReciever so it can be woken when the
            // network returns.
            AndroidHost.runUntil(() -> packages.getComponentEnabledSetting(receiver)
                    == PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 20000);

            // A connectivity broadcast while still offline must leave the receiver enabled.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AndroidHost.runFor(300);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, packages.getComponentEnabledSetting(receiver));
            // Restoring the saved network before the next broadcast lets the sync succeed, after
            // which the receiver is disabled again.
            shadowOf(connectivity).setActiveNetworkInfo(online);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            AndroidHost.runUntil(() -> SyncService.hasSuccessfulSync(app()), 20000);
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, packages.getComponentEnabledSetting(receiver));
        }
    }

    @Test
    public void syncCookieGoesWithTheNextRequest() throws Exception {
        // MockWebServer takes the same port, 8642, that the SDK calls, so each response can be
        // scripted.
        MockWebServer server = new MockWebServer();
        // The first reply answers the sync with a session cookie and a minimal body holding just
        // an suid and no recommendations.
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=abc; Path=/")
                .setBody("{\"environment\":{\"suid\":\"s1\"},\"recommendations\":[]}"));
        // An empty 200 reply answers whichever request follows the sync.
        server.enqueue(new MockResponse());
        server.start(8642);
        try {
            AndroidHost.runUntil(() -> server.getRequestCount() >= 2, 20000);
            RecordedRequest sync = server.takeRequest();
            assertEquals("/sync/true/", sync.getPath());
            // The sync is the first request, so no cookie has been set yet.
            assertNull(sync.getHeader("Cookie"));
            // Only the name=value pair is sent back; the Path attribute is not.
            assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
        } finally {
            // Shutting down in finally frees port 8642 even when an assertion fails.
            server.shutdown();
        }
    }

    /** The alarm set for the next sync, or null. */
    private static ShadowAlarmManager.ScheduledAlarm syncAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf(app().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // getSavedIntent recovers the Intent that the PendingIntent wraps.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Intents without an explicit component are skipped, which also avoids the null
            // dereference.
            if (intent.getComponent() != null && SyncService.class.getName().equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        // Returning null lets runUntil keep polling until the alarm is set.
        return null;
    }
}
