/*
 * Tests the upgrade agent end to end against StubServer under Robolectric. The server's data
 * offers version 2 of the app. The agent downloads it into the cache directory, compares its
 * signatures with the installed package's, and opens the installer through a FileProvider content
 * Uri. It reports each step as a versionUpgrade event that reaches the server with the reporting
 * sync. reportedUntil drives that sync by advancing the main looper and firing SyncService alarms,
 * re-reading /report until the wanted actions appear. Other tests cover a signature refusal, a
 * stalled download and UpgradeInfo.fromJson validation.
 */
package com.evririo.silentupgrade.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.FreshProcessApp;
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
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SilentUpgradeTest {

    /**
     * The sample data offers version 2 of this version-1 app, here the app's own package;
     * without storage permission the internal downloader fetches it, the installer is opened on it,
     * and a new process started by the package-replaced broadcast reports the result and cleans up.
     */
    @Test
    public void upgradeOfferIsDownloadedInstalledAndItsResultReported() throws Exception {
        Context app = AndroidHost.app();
        // The upgrade archive and the rewritten data file are kept together under target/upgrade.
        Path dir = Files.createDirectories(Paths.get("target/upgrade"));
        // The build's resources.ap_ is copied as update.apk so that Robolectric has a package of
        // this app to parse.
        Files.copy(Paths.get("target/resources.ap_"), dir.resolve("update.apk"), StandardCopyOption.REPLACE_EXISTING);
        JsonObject sample = JsonParser.parseString(Files.readString(Paths.get(StubServer.SAMPLE_DATA))).getAsJsonObject();
        // The added apk entry names update.apk, and the data file is written next to it.
        sample.add("apk", JsonParser.parseString("{\"update.apk\": \"update.apk\"}"));
        // writeString returns the Path it wrote, and its string form is given to StubServer.start.
        String data = Files.writeString(dir.resolve("data.json"), sample.toString()).toString();
        // Robolectric parses a package but lacks the natives that verify its signing: the host
        // gives the download the installed app's certificate, as an upgrade signed with the app's key has.
        PackageManager packages = app.getPackageManager();
        PackageInfo installed = shadowOf(packages).getInternalMutablePackageInfo(app.getPackageName());
        // Any signature works as long as the installed package and the archive carry the same one.
        installed.signatures = new Signature[] {new Signature("3082010a")};
        PackageInfo archive = packages.getPackageArchiveInfo(dir.resolve("update.apk").toAbsolutePath().toString(), 0);
        archive.signatures = installed.signatures;
        // The info is registered under the cache path where the downloader saves the file, so the
        // signature check there finds matching signatures.
        shadowOf(packages).setPackageArchiveInfo(new File(app.getCacheDir(), "update.apk").getAbsolutePath(), archive);
        try (StubServer server = StubServer.start(data)) {
            // A one-element array lets the polling lambda hand back the intent it found.
            Intent[] install = new Intent[1];
            AndroidHost.runUntil(() -> {
                // getNextStartedActivity removes each started intent from the queue, so
                // non-install activities are skipped and not seen again.
                Intent started = shadowOf((Application) app).getNextStartedActivity();
                if (started != null && Intent.ACTION_INSTALL_PACKAGE.equals(started.getAction())) {
                    install[0] = started;
                }
                return install[0] != null;
            }, 30000);
            Uri apk = install[0].getData();
            assertEquals("content", apk.getScheme());
            assertEquals("com.evririo.magazine.silentupgrade.fileprovider", apk.getAuthority());
            // The read grant lets the installer open the content Uri.
            assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
            assertTrue("the installer opens from a service", (install[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            // Reading through the content resolver shows that the provider serves exactly the
            // downloaded bytes.
            try (InputStream in = app.getContentResolver().openInputStream(apk)) {
                assertArrayEquals(Files.readAllBytes(dir.resolve("update.apk")), in.readAllBytes());
            }

            // The installer replaced the package; Android hands the broadcast to a new process.
            installed.versionName = "2.0";
            // Changing the mutable package info makes the installed version read as 2.0 / 2, as it
            // would after the replacement.
            installed.setLongVersionCode(2);
            ((FreshProcessApp) app).onCreate();
            AndroidHost.broadcastToManifest(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
            // Each process sends its own events: the old one's may arrive after the new one's.
            List<JsonObject> sent = reportedUntil(server, "download", "install", "success");
            List<String> actions = actions(sent);
            // The actions are compared after sorting, because the order of arrival between the two
            // processes is not fixed.
            assertEquals(Arrays.asList("download", "install", "success"), actions.stream().sorted().collect(Collectors.toList()));
            assertEquals("intent", sent.get(actions.indexOf("install")).get("action_info").getAsString());
            // The version field reads old version > new version.
            assertEquals("1.0 > 2.0", sent.get(actions.indexOf("success")).get("version").getAsString());
            // The cache copy is deleted after the result is reported.
            AndroidHost.runUntil(() -> !new File(app.getCacheDir(), "update.apk").exists(), 5000);
            assertFalse(AppUtils.getPreferences(app).contains(UpgradeService.EXTRA_UPGRADED_APP_PACKAGE));
        }
    }

    /** The sample data's stand-in file, no signed package of the app's, is refused, and the refusal reported. */
    @Test
    public void upgradeOfferIsDownloadedRefusedAndReported() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            List<JsonObject> events = reportedUntil(server, "failed");

            // In this case the events arrive in order: download first, then failed.
            JsonObject download = events.get(0);
            assertEquals("download", download.get("action").getAsString());
            assertEquals("1.0 > 2.0", download.get("version").getAsString());
            assertEquals("Internal", download.get("downloader").getAsString());
            assertEquals("http_//localhost_8642/apk/update.apk", download.get("action_info").getAsString());
            JsonObject failed = events.get(1);
            assertEquals("failed", failed.get("action").getAsString());
            assertEquals("1.0 > 2.0", failed.get("version").getAsString());
            assertEquals("signature_mismatch", failed.get("action_info").getAsString());

            // The downloaded file stays in the cache after the refusal.
            byte[] apk = Files.readAllBytes(new File(AndroidHost.app().getCacheDir(), "update.apk").toPath());
            // A ZIP archive begins with the bytes 'P' 'K', so this shows a real archive was saved.
            assertTrue(apk.length > 4 && apk[0] == 'P' && apk[1] == 'K');
        }
    }

    /** A download server that takes the connection and then sends nothing fails the download after its read timeout. */
    @Test
    public void stalledDownloadTimesOutAndIsReported() throws Exception {
        // Port 0 gives a free port; the socket accepts connections through its backlog but never
        // reads or writes, so the client's read times out.
        try (ServerSocket stalled = new ServerSocket(0); StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // Only the APK URL is pointed at the stalled port; sync and reporting still use the
            // stub server.
            server.postSampleData(data -> data.replace("localhost:8642/apk/", "localhost:" + stalled.getLocalPort() + "/"));
            List<JsonObject> events = reportedUntil(server, "failed");
            // The failure is reported as the exception's simple name, then '=', then its message.
            assertEquals("SocketTimeoutException=Read timed out", events.get(actions(events).indexOf("failed")).get("action_info").getAsString());
        }
    }

    /** The offer needs version, URL, wifi flag and name, a URL that parses, and names this app. */
    @Test
    public void upgradeInfoValidation() throws Exception {
        Context context = AndroidHost.app();
        // The JSON names other.app, but getAppPackage below still returns this app's package.
        UpgradeInfo info = UpgradeInfo.fromJson(context, "{\"available_version\":7,\"version_name\":\"7.0\","
                + "\"upgrade_direct_url\":\"http://localhost:8642/apk/a.apk\",\"wifi_only\":true,\"app_package\":\"other.app\"}");
        assertEquals(7, info.getAvailableVersion());
        assertEquals("7.0", info.getVersionName());
        assertTrue(info.isWifiOnly());
        assertEquals("http://localhost:8642/apk/a.apk", info.getUrl().toString());
        assertEquals(context.getPackageName(), info.getAppPackage());

        // In order, these entries lack available_version, wifi_only, version_name and the URL, and
        // the last has a URL with no scheme.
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
                // Each refusal must be a deliberate exception, not a NullPointerException from
                // reading a missing field.
                assertFalse(expected instanceof NullPointerException);
            }
        }
    }

    /** Lets reporting periods pass, each running the sync alarm that sends the events, until all {@code actions} came. */
    private static List<JsonObject> reportedUntil(StubServer server, String... actions) {
        List<JsonObject> events = new ArrayList<>();
        AndroidHost.runUntil(() -> {
            // 31 minutes is longer than the 30-minute reporting interval of the data, so each pass
            // is due for a report.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(31));
            // Firing the SyncService alarms runs the sync that uploads the stored events.
            AndroidHost.fireAlarms(SyncService.class.getName());
            // upgradeEvents returns every event received so far, so the list is rebuilt on each
            // pass instead of appended to.
            events.clear();
            events.addAll(upgradeEvents(server));
            return actions(events).containsAll(Arrays.asList(actions));
        }, 30000);
        return events;
    }

    private static List<String> actions(List<JsonObject> events) {
        return events.stream().map(e -> e.get("action").getAsString()).collect(Collectors.toList());
    }

    /** The versionUpgrade events the server received, in the order sent. */
    private static List<JsonObject> upgradeEvents(StubServer server) {
        List<JsonObject> events = new ArrayList<>();
        try {
            for (JsonElement report : JsonParser.parseString(server.get("/report")).getAsJsonArray()) {
                JsonArray sent = report.getAsJsonObject().getAsJsonArray("events");
                for (JsonElement event : sent) {
                    // Events arrive either as JSON objects or as strings holding JSON, and both
                    // are parsed into objects.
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
