/*
 * Checks the floating shortcut that NotificationsService's ShortcutManager adds as a window. The
 * tests cover when it shows: after a sync, and only once the app is left. They cover how a tap, a
 * cancelled gesture, a long-press drag and a swipe from the edge act on it. They also cover how it
 * steps aside for the screen going off, for any activity in front and for the magazine opened from
 * it. showShortcut, windowAdded and idle are shared with DuplicationResolverServiceTest. Time
 * moves only through the main looper's clock, and touches are synthesized and dispatched straight
 * to the HintView.
 */
package com.evririo.magazinesdk.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.MagazineActivity;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.prefs.CommonPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShortcutManagerTest {

    /** After a successful sync the user unlocks the device with the app in the background. */
    static ShortcutManager showShortcut() {
        // The manager becoming enabled is taken as the sign that the sync is done; the poll gives
        // up after 20000 ms.
        AndroidHost.runUntil(() -> {
            NotificationsService service = AndroidHost.service(NotificationsService.class);
            return service != null && service.shortcutManager.enabled;
        }, 20000);
        // USER_PRESENT is the unlock broadcast. The 400 ms idle lets the show's posted work and
        // animations run before shortcutView is checked.
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idle(400);
        ShortcutManager manager = AndroidHost.service(NotificationsService.class).shortcutManager;
        assertNotNull("shortcut not shown", manager.shortcutView);
        return manager;
    }

    static boolean windowAdded(ShortcutManager manager) {
        // The shortcut is attached through a parent container, so the container is looked up among
        // the views the window manager holds. A view with no parent was never added or has been
        // removed.
        ShadowWindowManagerImpl windows = Shadow.extract(manager.windowManager);
        View container = (View) manager.shortcutView.getParent();
        return container != null && windows.getViews().contains(container);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * downTime must be the same for every event of one gesture. The event time is the current
     * uptime and metaState is 0. The event is recycled after dispatch because obtain takes it from
     * a pool.
     */
    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** From the app's start, the first sync's shortcut shows once the app is left, never over it. */
    @Test
    public void firstSyncShowsTheShortcutWhenTheAppIsLeftAndNeverOverIt() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // MagazineActivity is set up, so it is resumed and in front while the sync runs and
            // the shortcut gets enabled.
            ActivityController<MagazineActivity> app = Robolectric.buildActivity(MagazineActivity.class).setup();
            AndroidHost.runUntil(() -> {
                NotificationsService service = AndroidHost.service(NotificationsService.class);
                return service != null && service.shortcutManager.enabled;
            }, 20000);
            ShortcutManager manager = AndroidHost.service(NotificationsService.class).shortcutManager;
            // Only leaving the app brings the shortcut out.
            app.pause();
            idle(400);
            assertTrue("shortcut not shown", manager.shortcutView != null && windowAdded(manager));
            View container = (View) manager.shortcutView.getParent();

            // With the app in front again, an unlock tries to show the shortcut, but the container
            // stays GONE. It comes back only after the next pause.
            app.resume();
            AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            idle(400);
            assertEquals(View.GONE, container.getVisibility());
            app.pause();
            idle(400);
            assertEquals(View.VISIBLE, container.getVisibility());
        }
    }

    @Test
    public void shortcutOpensTheMagazineAndSnapsToTheNearerEdge() throws Exception {
        // The user left the shortcut at the right edge.
        CommonPrefs.getPreferences(AndroidHost.app()).edit().putFloat("shortcut_position_x_key", 1f).apply();
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutManager manager = showShortcut();
            assertTrue(windowAdded(manager));
            HintView shortcut = manager.shortcutView;
            int width = manager.screenSize.x;
            assertEquals(HintView.Side.RIGHT, shortcut.getGravity());
            // The resting outline bulges out at half its height.
            float[] wide = shortcut.wideShapePoints;
            assertEquals(wide[wide.length - 1] / 2, wide[11], 0.01f);

            // A gesture taken over by the system is no tap.
            long down = SystemClock.uptimeMillis();
            // width - 5 is 5 px inside the right edge, where the shortcut sits. A DOWN followed by
            // CANCEL must start nothing.
            touch(shortcut, down, MotionEvent.ACTION_DOWN, width - 5, 200);
            touch(shortcut, down, MotionEvent.ACTION_CANCEL, width - 5, 200);
            idle(100);
            assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());

            down = SystemClock.uptimeMillis();
            // A DOWN and UP at the same spot count as a tap, which starts ShortcutActivity with
            // the magazine URL.
            touch(shortcut, down, MotionEvent.ACTION_DOWN, width - 5, 200);
            touch(shortcut, down, MotionEvent.ACTION_UP, width - 5, 200);
            idle(100);
            Intent open = shadowOf(AndroidHost.app()).getNextStartedActivity();
            assertEquals(ShortcutActivity.class.getName(), open.getComponent().getClassName());
            String url = open.getStringExtra("magazine_url_bundle_key");
            assertTrue(url, url.startsWith(StubServer.BASE + "/magazine/"));

            // Long press, then drag into the left half and let go.
            down = SystemClock.uptimeMillis();
            // Holding for 1000 ms makes the press a long press before the moves. The drag ends 10
            // px to the left of width / 4, inside the left half, so on release the shortcut snaps
            // left: layout x becomes 0 and the stored x becomes 0f.
            touch(shortcut, down, MotionEvent.ACTION_DOWN, width - 5, 200);
            idle(1000);
            touch(shortcut, down, MotionEvent.ACTION_MOVE, width / 4f, 210);
            touch(shortcut, down, MotionEvent.ACTION_MOVE, width / 4f - 10, 210);
            touch(shortcut, down, MotionEvent.ACTION_UP, width / 4f - 10, 210);
            idle(1000);
            assertEquals(HintView.Side.LEFT, shortcut.getGravity());
            assertEquals(0, ((WindowManager.LayoutParams) ((View) shortcut.getParent()).getLayoutParams()).x);
            assertEquals(0f, CommonPrefs.getShortcutPosition(AndroidHost.app()).x, 0f);
        }
    }

    @Test
    public void swipeFromTheEdgeOpensTheMagazineFadingIn() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutManager manager = showShortcut();
            HintView shortcut = manager.shortcutView;
            long down = SystemClock.uptimeMillis();
            // The swipe starts 2 px from the left edge. Once it has moved to 60 px the shortcut is
            // already INVISIBLE while the swipe is being tracked.
            touch(shortcut, down, MotionEvent.ACTION_DOWN, 2, 200);
            idle(50);
            touch(shortcut, down, MotionEvent.ACTION_MOVE, 60, 200);
            assertEquals(View.INVISIBLE, shortcut.getVisibility());
            idle(500);
            touch(shortcut, down, MotionEvent.ACTION_MOVE, 100, 200);
            idle(500);
            touch(shortcut, down, MotionEvent.ACTION_UP, 100, 200);
            // The scroller posts its steps without delay: run them as time goes by.
            Intent open = null;
            // Runs at most 500 steps of 5 ms, or 2500 ms of clock time, with one task per step,
            // and stops as soon as an activity has started.
            for (int i = 0; i < 500 && open == null; i++) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
                shadowOf(Looper.getMainLooper()).runOneTask();
                open = shadowOf(AndroidHost.app()).getNextStartedActivity();
            }
            assertEquals(ShortcutActivity.class.getName(), open.getComponent().getClassName());
            // The opened activity is asked to fade in, 0 meaning the extra is absent, and the
            // shortcut is shown again once the swipe is over.
            assertEquals(ResourceIds.AnimIds.mz_sdk_fade_in, open.getIntExtra(ShortcutActivity.EXTRA_ANIMATION_IN, 0));
            assertEquals(View.VISIBLE, shortcut.getVisibility());
        }
    }

    @Test
    public void shortcutStepsAsideForTheAppAndTheScreenAndCountsScreenOns() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutManager manager = showShortcut();
            View container = (View) manager.shortcutView.getParent();
            // The first show played the attention animation and restarted its countdown.
            int interval = manager.settings.animationHintInterval;
            // Right after the first show the countdown equals the interval. Each screen-on then
            // takes one off, so one screen-on leaves interval - 1.
            assertEquals(interval, CommonPrefs.getShortcutHintCountdown(AndroidHost.app()));

            AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            idle(400);
            assertEquals(View.GONE, container.getVisibility());
            AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            idle(400);
            assertEquals(View.VISIBLE, container.getVisibility());
            assertEquals(interval - 1, CommonPrefs.getShortcutHintCountdown(AndroidHost.app()));

            // Any resumed activity hides the shortcut at once; after its pause, 400 ms are enough
            // to show it again.
            ActivityController<Activity> app = Robolectric.buildActivity(Activity.class).setup();
            assertEquals(View.GONE, container.getVisibility());
            app.pause();
            idle(400);
            assertEquals(View.VISIBLE, container.getVisibility());

            // The magazine opened from the shortcut hides it only once it has drawn.
            Intent open = new Intent(AndroidHost.app(), ShortcutActivity.class)
                    .putExtra("magazine_url_bundle_key", StubServer.BASE + "/magazine/");
            // Without visible() the magazine has not drawn yet, so the shortcut stays up. It is
            // hidden only once visible() has run and the 400 ms idle has passed.
            ActivityController<ShortcutActivity> magazine = Robolectric.buildActivity(ShortcutActivity.class, open)
                    .create().start().resume();
            assertEquals(View.VISIBLE, container.getVisibility());
            magazine.visible();
            idle(400);
            assertEquals(View.GONE, container.getVisibility());

            // Turned off and on again, the shortcut waits for its next show; a turn of the screen
            // meanwhile has no window to move.
            NotificationsService.setShortcutEnabled(AndroidHost.app(), false);
            AndroidHost.runFor(100);
            NotificationsService.setShortcutEnabled(AndroidHost.app(), true);
            AndroidHost.runFor(100);
            // No assertion follows: the test passes as long as a configuration change, arriving
            // while the shortcut has no window, throws nothing.
            AndroidHost.service(NotificationsService.class).onConfigurationChanged(new Configuration());
        }
    }
}
