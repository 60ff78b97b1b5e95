/*
 * Stand-in for com.google.android.gms.ads.AdActivity of play-services-ads, which is not served:
 * the screen an InterstitialAd stand-in shows (just its ad unit id). Finishing it, by the user or
 * by InterstitialManager's autoclose, reports onAdClosed to the ad that showed it.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public final class AdActivity extends Activity {

    static final String EXTRA_AD_UNIT_ID = "com.google.android.gms.ads.AD_UNIT_ID";

    /**
     * Handed over by InterstitialAd.show() and taken by the activity it starts.
     */
    static InterstitialAd showingAd;

    private InterstitialAd ad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ad = showingAd;
        showingAd = null;

        final TextView view = new TextView(this);
        view.setText(getIntent().getStringExtra(EXTRA_AD_UNIT_ID));
        setContentView(view);
    }

    /**
     * Reports the close once, to the ad that opened this activity.
     */
    @Override
    public void finish() {
        super.finish();
        final InterstitialAd closed = ad;
        ad = null;
        if (closed != null) {
            closed.notifyClosed();
        }
    }
}
