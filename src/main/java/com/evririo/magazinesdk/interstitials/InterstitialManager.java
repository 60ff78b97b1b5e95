package com.evririo.magazinesdk.interstitials;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;

import com.evririo.magazinesdk.async.Task;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.utils.DebugLog;
import com.evririo.magazinesdk.utils.KeepClass;
import com.google.android.gms.ads.AdActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DataSetObserver that dispatches internal (AdActivity) to external (AdStateListener) associated with it
 */
public final class InterstitialManager extends DataSetObserver implements Handler.Callback {

    public enum AdState implements KeepClass {
        NONE,
        STARTED,
        FINISHED,
        FAILED,
        DISPLAYED,
        NOT_READY
    }

    /**
     * Listener of all kinds of ad state changes
     */
    public interface AdStateListener {
        void onInterstitialStateChange(Interstitial ad, AdState state);
    }

    /**
     * This message is posted on the manager's handler by Interstitial.onAdOpened to finish the
     * AdActivity after autocloseTime.
     */
    static final int DISCARD_AD_WHAT = 1;

    public Interstitial displayedAd;

    public WeakReference<AdActivity> activityRef;
    private WeakReference<AdStateListener> listenerRef;

    Context context;
    Handler handler;

    /**
     * Replaced as a whole by LoadAdsTask.onSuccess after every store change, so it always mirrors
     * the stored rows.
     */
    private Map<String, Interstitial> adsByEvent = new HashMap<>(4);
    private Interstitial pendingAd;

    public InterstitialManager(Context context) {
        this.context = context;
        handler = new Handler(this);
        final InterstitialStore store = InterstitialStore.getInstance(context);
        // The manager registers itself by weak reference, and notifyChanged starts the first load
        // of ads from the database.
        store.registerObserver(new WeakReference<>(this));
        store.notifyChanged();
    }

    /**
     * Go ad state change to external listener
     * @param ad event interstitial
     * @param state new ad state
     */
    public final void dispatchState (Interstitial ad, AdState state) {
        // Only the ad that is pending right now reaches the listener; state changes from any other
        // ad are dropped.
        if (pendingAd == ad && listenerRef != null) {
            AdStateListener listener = listenerRef.get();
            if (listener != null) {
                listener.onInterstitialStateChange(ad, state);
            }
        }
    }

    /**
     * Make ad as available and handle it if it is pending
     * @param ad event interstitial to make available
     * @return status as boolean whether event is success handled as was pending ad
     */
    final boolean showAd(Interstitial ad) {
        // if there's no pending ad with this event we don't do anything, just drop this one
        boolean isConsumed = false;
        // An ad that is not pending is ignored and false is returned, so callers can tell the
        // pending ad has changed.
        if (pendingAd == ad) {
            isConsumed = true;

            // Clears any autoclose timer left from an earlier display before this one starts.
            handler.removeMessages(DISCARD_AD_WHAT);
            ad.showing = false;
            ad.leftApplication = false;

            if (ad.interstitialAd != null) {
                ad.showing = true;
                ad.interstitialAd.show();

                Reporter.newEvent(ad.context, "interstitialImpression")
                        .put("unit_id", ad.unitId)
                        .put("trigger", ad.event)
                        .put("setter_name", ad.setterName)
                        .send();

                DebugLog.info("MzSdk:MagazineAd", "Interstitial Ad displayed: event: " + ad.event + ", unitId: " + ad.unitId);
            }

            // FAILED here means there was no SDK ad object to show, so the listener receives the
            // generic -5 and not a network error code.
            ad.errorCode = -5;
            ad.manager.dispatchState(ad, ad.showing ? InterstitialManager.AdState.DISPLAYED : InterstitialManager.AdState.FAILED);
            if (ad.showing) {
                displayedAd = ad;
            }
        }
        return isConsumed;
    }

    /**
     * Initialize setting of event if it is exists in active events
     * @param event event name to be set
     * @param listener InerstitialManager listener
     * @return whether an ad is configured for the event
     */
    public final boolean startEvent(String event, AdStateListener listener) {
        boolean result = false;
        // Each call replaces the listener and pending ad, so only the last caller receives state
        // changes.
        if (adsByEvent.containsKey(event)) {
            result = true;
            Interstitial ad = adsByEvent.get(event);
            listenerRef = new WeakReference<>(listener);
            pendingAd = ad;
            displayedAd = null;

            // A loaded ad is shown at once when preloading is on; SHORTCUT_CLOSE is always shown
            // at once when it is ready.
            if (ad.isReady() && (ad.preloadEnabled || "SHORTCUT_CLOSE".equals(event))) {
                dispatchState(ad, AdState.STARTED);
                showAd(ad);
            } else if (!"SHORTCUT_CLOSE".equals(event)) {
                // If a load is already running, its onAdLoaded callback will handle the ad, so no
                // new load is started.
                boolean isLoading = ad.interstitialAd != null && ad.interstitialAd.isLoading();
                if (!isLoading) {
                    // Non-preloaded ads, and ads whose loaded ad was already used, get a fresh SDK
                    // object; preloaded ads still loading keep theirs.
                    if (ad.isReady() || !ad.preloadEnabled) {
                        ad.initialize(context);
                    }
                    ad.load();
                }
                // For preloaded ads, NOT_READY lets the caller stop waiting; this result is not
                // held for a later show.
                if (ad.preloadEnabled && !"SHORTCUT_CLOSE".equals(event)) {
                    dispatchState(ad, AdState.NOT_READY);
                }
            }
        }
        // load the close shortcut when the open becomes pending
        if ("SHORTCUT_OPEN".equals(event) && adsByEvent.containsKey("SHORTCUT_CLOSE")) {
            Interstitial ad = adsByEvent.get("SHORTCUT_CLOSE");
            if (!ad.isReady()) {
                ad.initialize(context);
                ad.load();
            }
        }
        return result;
    }

    /**
     * Clears ad from PendingAds if it exists, or do nothing
     * @param ad to be removed if is exited in pending ads
     * @return whether the ad was pending and has been cleared
     */
    public final boolean clearPending(Interstitial ad) {
        boolean isConsumed = false;
        if (pendingAd == ad) {
            isConsumed = true;
            pendingAd = null;
        }
        return isConsumed;
    }

    @Override
    public final boolean handleMessage(Message message) {
        boolean result = false;
        switch (message.what) {
            case DISCARD_AD_WHAT:
                // Autoclose: if the AdActivity is still alive it is finished, which closes the
                // interstitial.
                if (activityRef != null) {
                    AdActivity activity = activityRef.get();
                    if (activity != null) {
                        activity.finish();
                    }
                }
                result = true;
                break;
        }
        return result;
    }

    /**
     * Whenever the data set changes reload the ad list
     */
    @Override
    public final void onChanged() {
        // Runs asynchronously; the manager keeps its previous map until onSuccess replaces it.
        new LoadAdsTask().executeAsync();
    }


    private final class LoadAdsTask extends Task implements Task.TaskListener<Map<String, Interstitial>> {

        public LoadAdsTask() {
            setListener(this, handler);
        }

        @Override
        public final Object doInBackground() throws Exception {
            final InterstitialStore store = InterstitialStore.getInstance(context);
            Map<String, Interstitial> dbAdsByEvent = new HashMap<>();

            // The column order in COLUMNS must match the getString and getInt indexes 0 to 5
            // below.
            Cursor cursor = store.helper.getReadableDatabase()
                    .query(InterstitialStore.StoreHelper.AD_TABLE_NAME, InterstitialStore.StoreHelper.COLUMNS, null, null, null, null, null);
            String event;
            while (cursor.moveToNext()) {
                event = cursor.getString(0);
                dbAdsByEvent.put(event, new Interstitial(
                        event,
                        cursor.getString(1),
                        cursor.getInt(2),
                        cursor.getInt(3) > 0,
                        cursor.getInt(4),
                        cursor.getString(5)
                ));
            }
            cursor.close();

            // Keep the existing Interstitial when it equals the newly loaded one
            Map<String, Interstitial> resultAdsByEvent = new HashMap<String, Interstitial>();
            Interstitial ad, dbAd;
            Iterator<String> iterator = dbAdsByEvent.keySet().iterator();
            while (iterator.hasNext()) {
                event = iterator.next();
                ad = adsByEvent.get(event);
                dbAd = dbAdsByEvent.get(event);
                // Keeping an equal existing instance keeps its loaded SDK ad, so a store refresh
                // does not drop a preloaded ad.
                if (ad != null && ad.equals(dbAd)) {
                    resultAdsByEvent.put(event, ad);
                } else {
                    resultAdsByEvent.put(event, dbAd);
                }
            }

            return resultAdsByEvent;
        }

        @Override
        public final void onSuccess(Task<Map<String, Interstitial>> task) {
            adsByEvent = task.result;
            Interstitial ad;
            Iterator<Interstitial> iterator = adsByEvent.values().iterator();
            while (iterator.hasNext()) {
                ad = iterator.next();
                ad.manager = InterstitialManager.this;
                // Every ad gets this manager before any load, because the load callbacks use the
                // manager without a null check.
                if (!ad.isReady() && ad.preloadEnabled && !ad.event.equals("SHORTCUT_CLOSE")) {
                    ad.initialize(context);
                    ad.load();
                }
            }
        }

        @Override
        public final void onFailure(Task<Map<String, Interstitial>> task) {
            // Nothing to do there
        }
    }
}
