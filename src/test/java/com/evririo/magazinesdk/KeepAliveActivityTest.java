package com.evririo.magazinesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.evririo.magazine.AndroidHost;
import com.evririo.magazinesdk.notifications.NotificationsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveActivityTest {

    @Test
    public void screenOffStartsKeepAliveActivityUntilTheScreenIsOn() {
        AndroidHost.runUntil(() -> AndroidHost.service(NotificationsService.class) != null, 5000);
        AndroidHost.runFor(50);
        PowerManager power = AndroidHost.app().getSystemService(PowerManager.class);
        shadowOf(power).turnScreenOn(false);
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(KeepAliveActivity.class.getName(), started.getComponent().getClassName());
        KeepAliveActivity activity = Robolectric.buildActivity(KeepAliveActivity.class, started).setup().get();
        assertFalse(activity.isFinishing());
        shadowOf(power).turnScreenOn(true);
        AndroidHost.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void keepAliveActivityEndsAtOnceWithTheScreenOn() {
        assertTrue(Robolectric.buildActivity(KeepAliveActivity.class).setup().get().isFinishing());
    }
}
