/*
 * Short-lived activity that waits for the screen to turn on and then finishes every activity in
 * its task affinity. On creation it checks whether the screen is interactive. If it is, the
 * activity finishes at once; if not, it registers a receiver for screen-on broadcasts that does
 * the finishing. The receiver is unregistered in onDestroy.
 */
package com.evririo.magazinesdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import com.evririo.magazinesdk.utils.DebugLog;

public class KeepAliveActivity extends Activity {

    private BroadcastReceiver screenOnReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugLog.info("MzSdk:KeepActivity", "KeepActivityAliveAllowed started on screen off");
        final boolean isScreenOn;
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // isInteractive is available from API 20; older releases use isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            // KITKAT_WATCH and up
            isScreenOn = powerManager.isInteractive();
        } else {
            isScreenOn = powerManager.isScreenOn();
        }

        if(isScreenOn) {
            finishAffinity();
            DebugLog.info("MzSdk:KeepActivity", "KeepActivityAliveAllowed dismissed on screen on");
        } else {
            screenOnReceiver = new ScreenOnReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenOnReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is null when the screen was already on at creation, and unregistering a
        // receiver that was never registered would throw.
        if (screenOnReceiver != null) {
            unregisterReceiver(screenOnReceiver);
        }
    }

    private final class ScreenOnReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            finishAffinity();
            DebugLog.info("MzSdk:KeepActivity", "KeepActivityAliveAllowed dismissed on screen on");
        }
    }
}
