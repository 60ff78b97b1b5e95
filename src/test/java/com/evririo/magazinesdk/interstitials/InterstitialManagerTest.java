/*
 * Checks interstitial ads started from the magazine page. Each test waits for the sync with the
 * StubServer to fill the InterstitialManager that NotificationsService keeps in a static field. It
 * then opens the magazine in a ShortcutActivity and calls the page's JavaScript bridge. One test
 * checks that an AdActivity starts with the magazine's ad unit. The other serves data with a 5
 * autoclose time and checks that the ad activity finishes, and the manager's displayed ad clears,
 * once that time has run.
 */
package com.evririo.magazinesdk.interstitials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazine.StubServer;
import com.evririo.magazinesdk.BaseActivity;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.notifications.ShortcutActivity;
import com.evririo.magazinesdk.ui.MagazineSdkEventsBridge;
import com.google.android.gms.ads.AdActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InterstitialManagerTest {

    /**
     * Reads NotificationsService's static interstitialManager field by reflection, hence
     * get(null); the result stays null until the service sets it. A reflection failure is rethrown
     * as AssertionError, so the test fails rather than erroring.
     */
    private static InterstitialManager manager() {
        try {
            Field field = NotificationsService.class.getDeclaredField("interstitialManager");
            field.setAccessible(true);
            return (InterstitialManager) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the app until the interstitials of the sync are loaded, then opens the shortcut's magazine. */
    private static ShortcutActivity openMagazine() {
        // A page trigger only has an ad to show once adsByEvent holds MAGAZINE_JS_TRIGGER, so the
        // app is polled for up to 20000 ms before the magazine opens.
        AndroidHost.runUntil(() -> manager() != null
                && ((Map<?, ?>) get(manager(), "adsByEvent")).containsKey("MAGAZINE_JS_TRIGGER"), 20000);
        Intent open = new Intent(AndroidHost.app(), ShortcutActivity.class)
                .putExtra(BaseActivity.URL_BUNDLE_KEY, StubServer.BASE + "/magazine/");
        return Robolectric.buildActivity(ShortcutActivity.class, open).setup().get();
    }

    /**
     * getDeclaredField looks only at the owner's exact class, so the named field must be declared
     * there and not inherited.
     */
    private static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns the object the activity's WebView registered under the JavaScript name
     * "MagazineSdkEventsBridge", which is the object page script calls.
     */
    private static MagazineSdkEventsBridge page(ShortcutActivity activity) {
        return (MagazineSdkEventsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("MagazineSdkEventsBridge");
    }

    @Test
    public void pageTriggerShowsTheMagazineInterstitial() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            ShortcutActivity activity = openMagazine();
            page(activity).triggerInterstitial();
            // getDisplayedAds reaching 1 marks the show; only then has the ad's activity been
            // started and can be read.
            AndroidHost.runUntil(() -> page(activity).getDisplayedAds() == 1, 5000);
            Intent ad = shadowOf(AndroidHost.app()).getNextStartedActivity();
            assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
            assertEquals("stub/magazine_interstitial", ad.getStringExtra("com.google.android.gms.ads.AD_UNIT_ID"));
        }
    }

    @Test
    public void shownAdClosesItselfAfterItsAutocloseTime() throws Exception {
        try (StubServer server = StubServer.start(StubServer.SAMPLE_DATA)) {
            // The sample data has "autocloseTime": 0. Rewriting it to 5 and posting it back before
            // the sync gives the shown ad a timer, and the 5100 ms idle below lands just past it.
            server.post("/data", server.get("/data").replace("\"autocloseTime\": 0", "\"autocloseTime\": 5"));
            ShortcutActivity activity = openMagazine();
            page(activity).triggerInterstitial();
            // Runs the main thread's pending work, so the trigger is handled and displayedAd is
            // set without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(manager().displayedAd);
            // The started intent is built into a real AdActivity so that the manager's timer has
            // an activity to finish.
            AdActivity ad = Robolectric.buildActivity(AdActivity.class,
                    shadowOf(AndroidHost.app()).getNextStartedActivity()).setup().get();
            assertFalse(ad.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
            assertTrue(ad.isFinishing());
            assertNull(manager().displayedAd);
        }
    }
}
