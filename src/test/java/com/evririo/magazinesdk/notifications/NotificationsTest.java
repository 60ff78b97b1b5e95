/*
 * Checks the notification rules the SDK syncs from the server. A SCREEN_ON rule from
 * screen_on.json is followed end to end: posted, snoozed, shown again by its alarm, opened in
 * NotificationReaderActivity and taken down by its validity alarm. Other tests cover a trigger
 * sent to a new scheduler before its first load, and MagazineNotification's window and weekday
 * logic in canBeLoaded and computeNearestTime. The JSON deserializer's unit conversions are
 * checked, as is NotificationDatabase's round trip, its per-rule counters and its dropping of
 * expired and disabled rules. Helpers parse rules with the deserializer, build fixed UTC times,
 * and read notification views and actions.
 */
package com.evririo.magazinesdk.notifications;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.RemoteViews;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.BaseActivity;
import com.evririo.magazinesdk.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * The stub server serves this file as the sync data instead of the sample data.
     */
    private static final String DATA = "src/test/resources/com/evririo/magazinesdk/notifications/screen_on.json";
    private static final String RULE_ID = "screen_notice_1";

    /**
     * A synced SCREEN_ON rule posts the source's notification; snooze re-posts it, open reads it,
     * and its validity timer takes it down.
     */
    @Test
    public void screenOnPostsTheSourceNotificationWhichSnoozesOpensAndExpires() throws Exception {
        try (StubServer server = StubServer.start(DATA)) {
            Application app = AndroidHost.app();
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // The rule arrives with the start's sync; every screen-on from then on is its trigger.
            AndroidHost.runUntil(() -> {
                app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
                return shadowOf(manager).size() > 0;
            }, 20000);
            // The notification is posted with the rule's id as its tag and 0 as its id.
            Notification shown = shadowOf(manager).getNotification(RULE_ID, 0);
            assertEquals("Screen-on story", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TITLE)));
            // The view is expected to show the launcher icon; imageResource reads it from the
            // view's queued actions.
            assertEquals(R.drawable.ic_launcher, imageResource(shown.contentView, R.id.mz_sdk_app_icon));

            // The Snooze action is found by its localized title, and its PendingIntent is sent as
            // a tap would.
            action(shown, app.getString(R.string.mz_sdk_notice_snooze)).actionIntent.send();
            AndroidHost.runUntil(() -> shadowOf(manager).size() == 0, 5000);
            // fireAlarms returns how many alarms with this action it ran, so exactly one snooze
            // alarm must have been set.
            assertEquals(1, AndroidHost.fireAlarms("com.evririo.magazinesdk.notification.service.ACTION_SHOW_SNOOZED_NOTIFICATION"));
            AndroidHost.runUntil(() -> shadowOf(manager).size() == 1, 5000);
            Notification snoozed = shadowOf(manager).getNotification(RULE_ID, 0);
            assertEquals("Screen-on story", String.valueOf(snoozed.extras.getCharSequence(Notification.EXTRA_TITLE)));

            snoozed.contentIntent.send();
            AndroidHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 5000);
            Intent reader = shadowOf(app).getNextStartedActivity();
            assertEquals(NotificationReaderActivity.class.getName(), reader.getComponent().getClassName());
            String url = reader.getStringExtra(BaseActivity.URL_BUNDLE_KEY);
            // The url is the assertion message, so a failure shows it. The URL must be under
            // /magazine/screen and contain no CT_USERINFO token left unreplaced.
            assertTrue(url, url.startsWith(StubServer.BASE + "/magazine/screen?") && !url.contains("CT_USERINFO"));
            NotificationReaderActivity activity = Robolectric.buildActivity(NotificationReaderActivity.class, reader).setup().get();
            WebView web = activity.findViewById(R.id.mz_sdk_webview);
            // The reader loads the URL exactly as the notification passed it.
            assertEquals(url, shadowOf(web).getLastLoadedUrl());

            // The validity alarm is the one that takes the posted notification down.
            assertEquals(1, AndroidHost.fireAlarms("com.evririo.magazinesdk.notification.service.ACTION_NOTIFICATION_TIMER_DISMISS"));
            AndroidHost.runUntil(() -> shadowOf(manager).size() == 0, 5000);
        }
    }

    /** A trigger that comes before the scheduler's first load of the stored rules waits for it. */
    @Test
    public void triggerBeforeTheFirstLoadWaitsForIt() throws Exception {
        try (StubServer server = StubServer.start(DATA)) {
            Application app = AndroidHost.app();
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            // Waits until the sync has stored the rules, then builds a new scheduler and triggers
            // it at once, before its own load of the stored rules has run.
            AndroidHost.runUntil(() -> !NotificationDatabase.getInstance(app).getNotifications().isEmpty(), 20000);
            NotificationScheduler scheduler = new NotificationScheduler(app);
            scheduler.onTrigger(MagazineNotification.Trigger.SCREEN_ON);
            AndroidHost.runUntil(() -> shadowOf(manager).size() > 0, 20000);
        }
    }

    /** The daily window, the recurrent days and the show already made in this window. */
    @Test
    public void windowAndRecurrentDaysGateLoadingAndTheNextTime() {
        // 2024-01-01 is a Monday (2); the rule runs on Mondays and Wednesdays from 08:00 to 22:00.
        MagazineNotification rule = parse("{'id':'n','trigger':'TIMER','recurrentDays':[2,4],"
                + "'startTime':'08:00','endTime':'22:00'}");
        rule.enabled = true;
        MagazineNotification.Trigger timer = MagazineNotification.Trigger.TIMER;
        // recurrentDays use Calendar.DAY_OF_WEEK numbers, where Sunday is 1: the rule runs on
        // Monday (2) and Wednesday (4), and January 1, 2024 is a Monday.
        assertTrue(rule.canBeLoaded(timer, at(1, 10, 0)));
        // The window start is inclusive: 08:00 loads.
        assertTrue(rule.canBeLoaded(timer, at(1, 8, 0)));
        assertFalse(rule.canBeLoaded(MagazineNotification.Trigger.SCREEN_ON, at(1, 10, 0)));
        // One minute before the window, and 22:00 on the next line, do not load, so the window end
        // is exclusive.
        assertFalse(rule.canBeLoaded(timer, at(1, 7, 59)));
        assertFalse(rule.canBeLoaded(timer, at(1, 22, 0)));
        // January 2 is a Tuesday (3), which is not in [2, 4].
        assertFalse(rule.canBeLoaded(timer, at(2, 10, 0)));
        // A show at 08:30 on the 1st blocks that day's window, while Wednesday the 3rd opens a new
        // one.
        rule.lastShown = at(1, 8, 30).getTimeInMillis();
        assertFalse(rule.canBeLoaded(timer, at(1, 10, 0)));
        assertTrue(rule.canBeLoaded(timer, at(3, 10, 0)));
        // Both enabled and enabledByUser must be true for a rule to load.
        rule.enabledByUser = false;
        assertFalse(rule.canBeLoaded(timer, at(3, 10, 0)));
        rule.enabledByUser = true;
        rule.enabled = false;
        assertFalse(rule.canBeLoaded(timer, at(3, 10, 0)));

        // At 07:00 the next time is the same day's 08:00. At exactly 08:00 the start counts as
        // passed, so it is Wednesday the 3rd at 08:00. From Wednesday 09:00 the next day in [2, 4]
        // is Monday the 8th.
        assertEquals(at(1, 8, 0).getTimeInMillis(), rule.computeNearestTime(at(1, 7, 0)));
        assertEquals(at(3, 8, 0).getTimeInMillis(), rule.computeNearestTime(at(1, 8, 0)));
        assertEquals(at(8, 8, 0).getTimeInMillis(), rule.computeNearestTime(at(3, 9, 0)));
        // With Mondays only, Monday 09:00 moves a full week ahead to the 8th. With no days at all,
        // the next line shows that Long.MAX_VALUE stands for no next time.
        rule.days = new int[]{2};
        assertEquals(at(8, 8, 0).getTimeInMillis(), rule.computeNearestTime(at(1, 9, 0)));
        rule.days = null;
        assertEquals(Long.MAX_VALUE, rule.computeNearestTime(at(1, 9, 0)));
    }

    /** Minutes, days and HH:MM as the server sends them; other keys are kept as string extras. */
    @Test
    public void deserializerConvertsMinutesDaysAndTimes() {
        // duration is given in days and becomes 2 × 86400000 ms. validityTime and snoozeTime are
        // given in minutes (5 gives 300000 ms). startTime "07:30" becomes 7 × 3600000 + 30 × 60000
        // = 27000000 ms from midnight. Keys the deserializer does not map, here sourceUrl and
        // weight, land in extras as strings, so the number 4 becomes "4".
        MagazineNotification rule = parse("{'id':'n1','trigger':'CLIENT_EVENT','recurrentDays':[1,7],'duration':2,"
                + "'sourceType':'MAGAZINE','validityTime':5,'template':'LAYOUT_E','startTime':'07:30',"
                + "'endTime':'23:59','snoozeTime':3,'sourceUrl':'http://localhost:8642/n','weight':4}");
        assertEquals("n1", rule.getId());
        assertEquals(MagazineNotification.Trigger.CLIENT_EVENT, rule.trigger);
        assertArrayEquals(new int[]{1, 7}, rule.days);
        assertEquals(2 * 86400000L, rule.duration);
        assertEquals(5 * 60000L, rule.validityTime);
        assertEquals(3 * 60000L, rule.snoozeTime);
        assertEquals(7 * 3600000L + 30 * 60000L, rule.windowStart);
        assertEquals(23 * 3600000L + 59 * 60000L, rule.windowEnd);
        assertEquals(NotificationBuilder.Template.LAYOUT_E, rule.template);
        assertEquals("http://localhost:8642/n", rule.extras.get("sourceUrl"));
        assertEquals("4", rule.extras.get("weight"));
        // Exactly two extras, so no mapped key, sourceType included, is also copied into extras.
        assertEquals(2, rule.extras.size());
        try {
            // "0730" has no colon and must throw JsonParseException, not yield some number.
            parse("{'id':'n2','startTime':'0730'}");
            fail("a time without a colon is not a time");
        } catch (JsonParseException expected) {
        }
    }

    /** Rules keep every field through the database; counters are their own; old and disabled rules drop out. */
    @Test
    public void databaseRoundTripAndExpiry() {
        // Three rules share every field except id, duration and enabled, so the stored rules can
        // be checked against one another.
        NotificationDatabase db = NotificationDatabase.getInstance(AndroidHost.app());
        MagazineNotification kept = stored("kept", 2, true);
        MagazineNotification old = stored("old", 1, true);
        MagazineNotification off = stored("off", 2, false);
        // saveNotifications returns true when it has stored the whole list.
        assertTrue(db.saveNotifications(Arrays.asList(kept, old, off)));
        // "old" was created two days ago and lives one day.
        db.dbHelper.getWritableDatabase().execSQL("UPDATE com_evririo_magazinesdk_notifications SET created=created-? WHERE notification_id=?",
                new Object[]{2 * 86400000L, "old"});

        MagazineNotification.LoadInfo info = new MagazineNotification.LoadInfo();
        info.notificationId = "kept";
        info.lastRequested = 111;
        info.lastShown = 222;
        info.shownCount = 3;
        // updateMetadata writes the load counters for the id in the LoadInfo, and returns false
        // when no stored rule has that id.
        assertTrue(db.updateMetadata(info));
        info.notificationId = "missing";
        assertFalse(db.updateMetadata(info));
        // Saving the rule again (the next sync) leaves the counters alone.
        assertTrue(db.saveNotifications(Collections.singletonList(kept)));

        List<MagazineNotification> rules = db.getNotifications();
        // Only "kept" is returned: "old" has expired and "off" is disabled.
        assertEquals(1, rules.size());
        MagazineNotification read = rules.get(0);
        assertEquals("kept", read.getId());
        assertEquals(MagazineNotification.Trigger.SCREEN_ON, read.trigger);
        assertEquals(kept.windowStart, read.windowStart);
        assertEquals(kept.windowEnd, read.windowEnd);
        assertArrayEquals(kept.days, read.days);
        assertEquals(kept.duration, read.duration);
        // The extras survive storage, including the URL with its '&' and ',' characters.
        assertEquals(kept.extras, read.extras);
        assertEquals(kept.validityTime, read.validityTime);
        assertEquals(kept.template, read.template);
        assertEquals(kept.snoozeTime, read.snoozeTime);
        // The name, set on the object rather than parsed from JSON, is stored as well.
        assertEquals("setter_kept", read.name);
        assertTrue(read.enabled && read.enabledByUser);
        // The counters are those from updateMetadata, even though the rule was saved again after
        // they were written.
        assertEquals(111, read.lastRequested);
        assertEquals(222, read.lastShown);
        assertEquals(3, read.shownCount);
    }

    /**
     * Builds a SCREEN_ON rule with the given id, duration in days and enabled flag. Its name is
     * "setter_" plus the id, so a name read back can be traced to this setter.
     */
    private static MagazineNotification stored(String id, int durationDays, boolean enabled) {
        MagazineNotification rule = parse("{'id':'" + id + "','trigger':'SCREEN_ON','recurrentDays':[3,5],"
                + "'duration':" + durationDays + ",'sourceType':'MAGAZINE','validityTime':5,'template':'LAYOUT_C',"
                + "'startTime':'06:15','endTime':'20:45','snoozeTime':10,"
                + "'sourceUrl':'http://localhost:8642/n?a=1&b=x,y','note':''}");
        rule.enabled = enabled;
        rule.name = "setter_" + id;
        return rule;
    }

    /** Parses a rule as SyncTask does. */
    private static MagazineNotification parse(String json) {
        Gson gson = new GsonBuilder().registerTypeAdapter(MagazineNotification.class, new NotificationJsonDeserializer()).create();
        // Every single quote becomes a double quote, so the test JSON can hold no apostrophe
        // inside a value.
        return gson.fromJson(json.replace('\'', '"'), MagazineNotification.class);
    }

    /** January 2024, UTC, so no daylight-saving change moves midnight. */
    private static Calendar at(int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the seconds and milliseconds that getInstance would keep, so these times
        // compare exactly with computeNearestTime's millisecond results.
        calendar.clear();
        calendar.set(2024, Calendar.JANUARY, day, hour, minute);
        return calendar;
    }

    /**
     * The resource a notification view sets on an ImageView. Robolectric can't apply the whole
     * view (it decodes no content Uri), so the view's own actions are read.
     */
    private static Object imageResource(RemoteViews views, int viewId) throws Exception {
        // mActions holds the view's queued actions, and mViewId the view each action targets. The
        // value of the first ReflectionAction on viewId is returned, or null if there is none.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Field id = Class.forName("android.widget.RemoteViews$Action").getDeclaredField("mViewId");
        id.setAccessible(true);
        for (Object action : (List<?>) actions.get(views)) {
            if (id.getInt(action) == viewId && "ReflectionAction".equals(action.getClass().getSimpleName())) {
                Field value = action.getClass().getDeclaredField("mValue");
                value.setAccessible(true);
                return value.get(action);
            }
        }
        return null;
    }

    /**
     * action.title is a CharSequence, so it is compared through String.valueOf. A missing title
     * fails the test with its name.
     */
    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.equals(String.valueOf(action.title))) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }
}
