package com.evririo.silentupgrade.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.synchronization.SyncService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilentUpgradeTest {

    /**
     * J10: the sample data offers version 2 of this version-1 app; without storage permission the
     * internal downloader fetches it, the stand-in file is refused and each step is reported.
     */
    @Test
    public void upgradeOfferIsDownloadedRefusedAndReported() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            List<JsonObject> events = new ArrayList<>();
            // Each round lets the reporting period pass and runs the sync alarm, which sends the events.
            AndroidHost.runUntil(() -> {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
                AndroidHost.fireAlarms(SyncService.class.getName());
                events.clear();
                events.addAll(upgradeEvents(server));
                return events.stream().anyMatch(e -> "failed".equals(e.get("action").getAsString()));
            }, 30000);

            JsonObject download = events.get(0);
            assertEquals("download", download.get("action").getAsString());
            assertEquals("1.0 > 2.0", download.get("version").getAsString());
            assertEquals("Internal", download.get("downloader").getAsString());
            assertEquals("http_//localhost_8642/apk/update.apk", download.get("action_info").getAsString());
            JsonObject failed = events.get(1);
            assertEquals("failed", failed.get("action").getAsString());
            assertEquals("1.0 > 2.0", failed.get("version").getAsString());
            assertEquals("signature_mismatch", failed.get("action_info").getAsString());

            byte[] apk = Files.readAllBytes(new File(AndroidHost.app().getCacheDir(), "update.apk").toPath());
            assertTrue(apk.length > 4 && apk[0] == 'P' && apk[1] == 'K');
        }
    }

    /** The offer needs version, URL, wifi flag and name, a URL that parses, and names this app. */
    @Test
    public void upgradeInfoValidation() throws Exception {
        Context context = AndroidHost.app();
        UpgradeInfo info = UpgradeInfo.fromJson(context, "{\"available_version\":7,\"version_name\":\"7.0\","
                + "\"upgrade_direct_url\":\"http://localhost:8642/apk/a.apk\",\"wifi_only\":true,\"app_package\":\"other.app\"}");
        assertEquals(7, info.getAvailableVersion());
        assertEquals("7.0", info.getVersionName());
        assertTrue(info.isWifiOnly());
        assertEquals("http://localhost:8642/apk/a.apk", info.getUrl().toString());
        assertEquals(context.getPackageName(), info.getAppPackage());

        String[] refused = {
                "{\"version_name\":\"7.0\",\"upgrade_direct_url\":\"http://localhost:8642/a\",\"wifi_only\":false}",
                "{\"available_version\":7,\"version_name\":\"7.0\",\"upgrade_direct_url\":\"http://localhost:8642/a\"}",
                "{\"available_version\":7,\"upgrade_direct_url\":\"http://localhost:8642/a\",\"wifi_only\":false}",
                "{\"available_version\":7,\"version_name\":\"7.0\",\"wifi_only\":false}",
                "{\"available_version\":7,\"version_name\":\"7.0\",\"upgrade_direct_url\":\"localhost/a\",\"wifi_only\":false}",
        };
        for (String json : refused) {
            try {
                UpgradeInfo.fromJson(context, json);
                fail("accepted " + json);
            } catch (Exception expected) {
                assertFalse(expected instanceof NullPointerException);
            }
        }
    }

    /** The versionUpgrade events the server received, in the order sent. */
    private static List<JsonObject> upgradeEvents(StubServer server) {
        List<JsonObject> events = new ArrayList<>();
        try {
            for (JsonElement report : JsonParser.parseString(server.get("/report")).getAsJsonArray()) {
                JsonArray sent = report.getAsJsonObject().getAsJsonArray("events");
                for (JsonElement event : sent) {
                    JsonObject object = event.isJsonObject() ? event.getAsJsonObject()
                            : JsonParser.parseString(event.getAsString()).getAsJsonObject();
                    if ("versionUpgrade".equals(object.get("event").getAsString())) {
                        events.add(object);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return events;
    }
}
