/*
 * Tests that events queued through Reporter are stored in the EventCache table, uploaded, and
 * trimmed, using Robolectric's main looper and a local stub server. Each test queues events and
 * then advances the main looper by the cache's flush delay so the delayed flush runs. It then
 * polls the SQLite table through rows until the expected row appears. The upload test then polls
 * the server's recorded /report requests until one holds its event, checks that request's headers
 * and last event, and waits for the uploaded row to leave the table. The trim test runs without a
 * server and counts which rows survive the flush.
 */
package com.evririo.magazinesdk.reporting;

import static com.evririo.magazine.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.database.DatabaseUtils;
import android.os.Looper;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.config.EnvironmentConfig;
import com.evririo.magazinesdk.prefs.DeviceInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.time.Duration;

/** Queued events reach the server; the local table keeps the newest 499. */
@RunWith(RobolectricTestRunner.class)
public class ReporterTest {

    @Test
    public void flushedEventsReachTheServerWithTheHeadersAndLeaveTheTable() throws Exception {
        // The stub server answers with the sample data, so the SDK has an endpoint to upload the
        // queued event to.
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            Reporter.newEvent(app(), "j5_event").put("detail", "queued").send();
            // The LIKE pattern matches any row whose stored event text contains the event name.
            flushAndWaitFor("%j5_event%");

            // report returns null until the server has recorded a report that holds the event, so
            // this polls for up to 20 seconds.
            AndroidHost.runUntil(() -> report(server) != null, 20000);
            JsonObject report = report(server);
            JsonObject headers = report.getAsJsonObject("headers");
            DeviceInfo info = DeviceInfo.getInstance(app());
            // Checking that suid is non-empty keeps the next assertion from passing by comparing
            // two empty strings.
            assertFalse(EnvironmentConfig.load(app()).suid.isEmpty());
            assertEquals(EnvironmentConfig.load(app()).suid, headers.get("userId").getAsString());
            assertEquals(info.getPublisherId(), headers.get("publisherId").getAsString());
            assertEquals(info.getActivationKey(), headers.get("publisherKey").getAsString());
            JsonArray events = report.getAsJsonArray("events");
            // The queued event is not the last one in the report; the assertion requires a
            // userData event at the end of the events array.
            assertEquals("userData", events.get(events.size() - 1).getAsJsonObject().get("event").getAsString());
            // Once the upload succeeds, the stored row is deleted; this allows up to 5 seconds for
            // that.
            AndroidHost.runUntil(() -> rows("%j5_event%") == 0, 5000);
        }
    }

    @Test
    public void flushKeepsTheNewest499Events() throws Exception {
        // Each index is wrapped in '#' so that, for example, the pattern "%#2#%" cannot also match
        // "#12#" or "#20#".
        for (int i = 0; i < 520; i++) {
            Reporter.newEvent(app(), "trim").put("n", "#" + i + "#").send();
        }
        // Waiting for the newest event, #519#, shows that the flush holding all 520 events has
        // been written.
        flushAndWaitFor("%#519#%");
        // 520 queued minus 499 kept is 21 dropped, and the dropped events are the oldest ones, #0#
        // through #20#.
        assertEquals(499, rows("%"));
        assertEquals(0, rows("%#20#%"));
        // #21# is therefore the oldest row that remains.
        assertEquals(1, rows("%#21#%"));
    }

    /** Lets the flush delay pass and waits, without starting services, until the event is stored. */
    private static void flushAndWaitFor(String pattern) throws InterruptedException {
        // The flush is posted with a delay on the main looper, and idleFor advances Robolectric's
        // clock by exactly that delay so the flush runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(EventCache.FLUSH_DELAY));
        // The write can finish off the main thread, so this polls up to 250 times at 20 ms each,
        // about 5 seconds.
        for (int i = 0; i < 250 && rows(pattern) == 0; i++) {
            Thread.sleep(20);
        }
        // Requiring exactly one match also catches the same event being stored twice.
        assertEquals(1, rows(pattern));
    }

    private static long rows(String pattern) {
        // longForQuery returns the first column of the first row, which here is the count of
        // matching rows.
        return DatabaseUtils.longForQuery(EventCache.getInstance(app()).dbHelper.getReadableDatabase(),
                "SELECT count(*) FROM events WHERE event LIKE ?", new String[] {pattern});
    }

    /** The stored report that holds the test's event, or null. */
    private static JsonObject report(StubServer server) {
        try {
            // The server returns every report it received as a JSON array, and each report carries
            // an events array.
            for (JsonElement report : JsonParser.parseString(server.get("/report")).getAsJsonArray()) {
                for (JsonElement event : report.getAsJsonObject().getAsJsonArray("events")) {
                    if ("j5_event".equals(event.getAsJsonObject().get("event").getAsString())) {
                        return report.getAsJsonObject();
                    }
                }
            }
            // Returning null lets the runUntil callers keep polling.
            return null;
        } catch (IOException e) {
            // The IOException is wrapped as an AssertionError so the method fits inside runUntil's
            // lambda and still fails the test.
            throw new AssertionError(e);
        }
    }
}
