package com.evririo.magazinesdk.interstitials;

import android.content.Context;
import android.text.format.DateUtils;

import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.DebugLog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.annotations.SerializedName;

/**
 * Represents ad, running on ms started by event.
 * Concreet ad has event id, advertisement id and set of parameters.
 * Can show interstitial with an unit_id code like "xxx/yyyyyyy" on event like "zzzzz"
 */
public class Interstitial extends AdListener {

    // event type (not nullable) (primary key)
    @SerializedName("event")
    String event;
    // Ad unit id
    @SerializedName("unitId")
    String unitId;
    // Autoclose timeout in seconds (for interstitials that should be auto-closed)
    @SerializedName("autocloseTime")
    long autocloseTime;
    // Whether this interstitial is preloaded
    @SerializedName("preloadEnabled")
    boolean preloadEnabled;
    // how much time (in seconds) we wait for the ad to load
    @SerializedName("loadingWaitTime")
    long loadingWaitTime;
    // setter info (not nullable)
    public transient String setterName;
    // active flag
    public transient boolean active;
    // ad flags (not stored in db)
    public transient boolean showing = false;
    /**
     * Set after a click, so the close that follows is not reported as a clear.
     */
    transient boolean leftApplication = false;
    transient InterstitialManager manager;
    Context context;
    transient com.google.android.gms.ads.InterstitialAd interstitialAd;

    /**
     * -5 is the generic result; after a load failure it holds the SDK error code.
     */
    int errorCode;

    public Interstitial(String event, String unitId, long autocloseTime, boolean preloadEnabled, long loadingWaitTime, String setterName) {
        this.event = event;
        this.unitId = unitId;
        this.autocloseTime = autocloseTime;
        this.preloadEnabled = preloadEnabled;
        this.loadingWaitTime = loadingWaitTime;
        this.setterName = setterName;
    }

    /**
     * Tries to load this interstitial ad.
     * Triggers onAdLoaded if succeeded.
     */
    final void load() {
        // Without a prior initialize there is nothing to load, and no load is started twice at the
        // same time.
        if (interstitialAd != null && !interstitialAd.isLoading()) {
            try {
                errorCode = -5;
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("969ABE143A423251D8CCBB231CE28451")
                        .build();
                interstitialAd.loadAd(adRequest);
                // Non-preloaded ads report STARTED at load time, which starts the caller's loading
                // timeout.
                if (!preloadEnabled) {
                    manager.dispatchState(this, InterstitialManager.AdState.STARTED);
                }
                DebugLog.info("MzSdk:MagazineAd", "Interstitial Ad started loading: event: " + event + ", unitId: " + unitId);
            } catch (NullPointerException ignored) {
            }
        }
    }

    /**
     * Initializes this interstitial for later use.
     * Sets ad unit id and ad listener.
     */
    public final void initialize(Context context) {
        // A new SDK object is created on each call, and any loaded ad on the old object is
        // dropped.
        this.context = context;
        this.interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(unitId);
        interstitialAd.setAdListener(this);
    }

    /**
     * True only when the SDK reports a loaded ad; an uninitialized ad is never ready.
     */
    final boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    /**
     * loadingWaitTime is not compared, so changing only the wait time keeps the existing instance
     * during a store reload.
     */
    @Override
    public boolean equals(Object that) {
        if (this == that) return true;
        if (that == null || getClass() != that.getClass()) return false;
        Interstitial interstitial = (Interstitial) that;
        return autocloseTime == interstitial.autocloseTime &&
                preloadEnabled == interstitial.preloadEnabled &&
                event.equals(interstitial.event) &&
                unitId.equals(interstitial.unitId) &&
                setterName.equals(interstitial.setterName);
    }

    @Override
    public int hashCode() {
        int result = event.hashCode();
        result = 31 * result + unitId.hashCode();
        result = 31 * result + (int) (autocloseTime ^ (autocloseTime >>> 32));
        result = 31 * result + (preloadEnabled ? 1 : 0);
        result = 31 * result + setterName.hashCode();
        return result;
    }

    @Override
    public void onAdClosed() {
        // Preloaded ads, except SHORTCUT_CLOSE, start loading their next ad as soon as this one
        // closes.
        if (preloadEnabled && !event.equals("SHORTCUT_CLOSE")) {
            load();
        }

        showing = false;

        // The autoclose timer is cancelled only when this ad is the one on screen.
        if (manager.displayedAd == this) {
            manager.displayedAd = null;
            manager.handler.removeMessages(InterstitialManager.DISCARD_AD_WHAT);
        }

        manager.clearPending(this);

        if (!leftApplication) {
            Reporter.newEvent(context, "interstitialClear")
                    .put("unit_id", unitId)
                    .put("trigger", event)
                    .put("setter_name", setterName)
                    .send();
        }
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        this.errorCode = errorCode;
        DebugLog.info("MzSdk:MagazineAd", "Interstitial Ad failed to load: event: " + event + ", unitId: " + unitId + ", errorCode: " + errorCode);
        showing = false;
        // Preloaded ads fail without telling the listener; the caller already received NOT_READY.
        if (!preloadEnabled) {
            manager.dispatchState(this, InterstitialManager.AdState.FAILED);
        }

        manager.clearPending(this);
    }

    @Override
    public void onAdLeftApplication() {
        manager.clearPending(this);

        Reporter.newEvent(context, "interstitialClick")
                .put("unit_id", unitId)
                .put("trigger", event)
                .put("setter_name", setterName)
                .send();

        leftApplication = true;
    }

    @Override
    public void onAdLoaded() {
        errorCode = -5;

        DebugLog.info("MzSdk:MagazineAd", "Interstitial Ad loaded: event: " + event + ", unitId: " + unitId);

        // A non-preloaded ad is shown as soon as it loads; if it is no longer pending, a fresh SDK
        // object replaces the loaded one.
        if (!preloadEnabled && !event.equals("SHORTCUT_CLOSE") && !manager.showAd(this)) {
            // The pending ad has changed,
            // so reinitialize this one
            initialize(manager.context);
        }

        // FINISHED comes after DISPLAYED or FAILED from showAd, so the listener gets a second end
        // state.
        if (!preloadEnabled) {
            this.manager.dispatchState(this, InterstitialManager.AdState.FINISHED);
        }
    }

    @Override
    public void onAdOpened() {
        // Start the timer for ads that should autoclose
        // autocloseTime is in seconds; for example 8 finishes the ad activity after 8000 ms.
        if (autocloseTime > 0) {
            manager.handler.sendEmptyMessageDelayed(InterstitialManager.DISCARD_AD_WHAT, autocloseTime * DateUtils.SECOND_IN_MILLIS);
        }
    }
}
