/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd of play-services-ads, which is not
 * served, and no ad service is rebuilt here. It lets the interstitial flow run without an ad
 * network: every load succeeds (onAdLoaded on the main thread), show() opens AdActivity and
 * reports onAdOpened, and finishing that AdActivity reports onAdClosed.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    private final Context context;
    /**
     * Listener callbacks are posted here, as the real SDK calls them on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loading until the posted result runs; there is no network, so the result is always an ad.
     */
    public void loadAd(AdRequest adRequest) {
        loading = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                loading = false;
                loaded = true;
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Shows the loaded ad once: starts AdActivity (in a new task when the context is not an
     * Activity) and reports it opened. Without a loaded ad nothing happens.
     */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;

        AdActivity.showingAd = this;
        final Intent intent = new Intent(context, AdActivity.class);
        intent.putExtra(AdActivity.EXTRA_AD_UNIT_ID, adUnitId);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }
        });
    }

    /**
     * Called by AdActivity when it is finished.
     */
    void notifyClosed() {
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
