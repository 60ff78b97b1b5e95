/*
 * Stand-in for com.google.android.gms.ads.AdListener of play-services-ads, which is not served:
 * the ad callbacks, each doing nothing unless overridden. The InterstitialAd stand-in calls them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    /**
     * The ad's AdActivity was finished.
     */
    public void onAdClosed() {
    }

    /**
     * A load ended without an ad; the stand-in never reports this.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * A click on the ad left the application; the stand-in never reports this.
     */
    public void onAdLeftApplication() {
    }

    /**
     * The ad's AdActivity was started.
     */
    public void onAdOpened() {
    }

    /**
     * A load ended with an ad ready to show.
     */
    public void onAdLoaded() {
    }
}
