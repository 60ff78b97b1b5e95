/*
 * Hosts the magazine web view under a full-screen loading overlay and links it to interstitial
 * ads. On creation it asks NotificationsService for the subclass's trigger event, and the page can
 * request more through triggerInterstitial. InterstitialManager reports back through
 * onInterstitialStateChange, which shows or hides the overlay, counts displayed ads and reports
 * the first outcome to the page once. A Handler runs two delayed actions: discarding an ad that
 * loads too long and hiding the overlay after an ad settles.
 */
package com.evririo.magazinesdk.interstitials;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.evririo.magazinesdk.BaseActivity;
import com.evririo.magazinesdk.notifications.NotificationsService;
import com.evririo.magazinesdk.ui.DotsLoadingView;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Contains basic routines for displaying fullscreen web-based ads.
 */
public abstract class BaseAdActivity extends BaseActivity implements InterstitialManager.AdStateListener, WebViewAdMediator
{
	/**
	 * Message codes for mHandler; every state change removes both before posting one, so at most
	 * one of each is queued.
	 */
	private static final int DISCARD_AD_LOADING_WHAT = 1;
	private static final int HIDE_AD_LOADING_ANIMATION_WHAT = 2;

	private AtomicInteger mDisplayedAdCount = new AtomicInteger(0);
	/**
	 * If true, notify JS about the first interstitial status change.
	 * Once such status is received, set this flag to false.
	 */
	private boolean mWaitForAd = true;
	/**
	 * Weak, so holding it never keeps an ad alive; set on STARTED and read by cancelCurrentAd.
	 */
	private WeakReference<Interstitial> mAdWeakReference;
	private Handler mHandler;
	private MessageCallback mHandlerCallback;

	protected DotsLoadingView mLoadingView;

	/**
	 * Passes the last started ad back to
	 * NotificationsService.clearPendingInterstitial; it does nothing if no ad has started or the ad was
	 * already collected.
	 */
	protected void cancelCurrentAd()
	{
		if (mAdWeakReference != null)
		{
			Interstitial interstitial = mAdWeakReference.get();
			if (interstitial != null)
			{
				NotificationsService.clearPendingInterstitial(interstitial);
			}
		}
	}

	/**
	 * Returns the trigger event name to be called when initialing this activity.
	 *
	 * @return the trigger event name or null
	 * @see com.evririo.magazinesdk.interstitials.InterstitialManager
	 **/
	public abstract String getAdTriggerEvent();

	@Override
	public int getAdDisplayedCount()
	{
		return mDisplayedAdCount.get();
	}

	@Override
	public View initializeView()
	{
		View webView = super.initializeView();
		FrameLayout frameLayout = new FrameLayout(this);
		mLoadingView = new DotsLoadingView(this);
		mLoadingView.setBackgroundColor(Color.WHITE);
		mLoadingView.setVisibility(View.GONE);
		// Added after the web view so the overlay draws above it; it stays GONE until an ad
		// starts.
		frameLayout.addView(webView);
		frameLayout.addView(mLoadingView);
		return frameLayout;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mHandlerCallback = new MessageCallback();
		// Built before any ad is requested, since the state callbacks post to this handler.
		mHandler = new Handler(mHandlerCallback);

		mMagazineWebViewContainer.setWebViewAdMediator(this);

		String triggerEvent = getAdTriggerEvent();
		if (triggerEvent != null)
		{
			boolean adCalled = NotificationsService.showInterstitialWithListener(triggerEvent, this);
			// When the request is not taken up, the page gets -5 at once and no later status is
			// forwarded to it.
			if (!adCalled)
			{
				mMagazineWebViewContainer.notifyAdResult(-5);
				mWaitForAd = false;
			}
		}
	}

	@Override
	public void onInterstitialStateChange(Interstitial interstitial, InterstitialManager.AdState adState)
	{
		switch (adState)
		{
			case STARTED:
				mLoadingView.setVisibility(View.VISIBLE);
				mAdWeakReference = new WeakReference<>(interstitial);
				mHandler.removeMessages(DISCARD_AD_LOADING_WHAT);
				mHandler.removeMessages(HIDE_AD_LOADING_ANIMATION_WHAT);

				// get the time
				long waitTime = 5;
				if (interstitial.loadingWaitTime > 0)
				{ // if we have the time we get it
					waitTime = interstitial.loadingWaitTime;
				}

				// and set it in the handler
				mHandler.sendEmptyMessageDelayed(DISCARD_AD_LOADING_WHAT, waitTime * DateUtils.SECOND_IN_MILLIS);
				break;
			case DISPLAYED:
				// Falls through to the shared path below; with the count now at least 1 the page
				// is not notified and mWaitForAd stays true.
				mDisplayedAdCount.incrementAndGet();
			case FINISHED:
			case FAILED:
			case NOT_READY:
				mHandler.removeMessages(DISCARD_AD_LOADING_WHAT);
				mHandler.removeMessages(HIDE_AD_LOADING_ANIMATION_WHAT);
				// The overlay stays visible 400 ms after the ad settles.
				mHandler.sendEmptyMessageDelayed(HIDE_AD_LOADING_ANIMATION_WHAT, 400);
				if (mWaitForAd)
				{
					if (mDisplayedAdCount.get() <= 0)
					{
						mMagazineWebViewContainer.notifyAdResult(interstitial.errorCode);
						mWaitForAd = false;
					}
				}
				break;
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mLoadingView.animator.cancel();
		// The pending ad and its discard timer are dropped only when the activity is finishing,
		// not on an ordinary pause.
		if (isFinishing())
		{
			cancelCurrentAd();
			mHandler.removeMessages(DISCARD_AD_LOADING_WHAT);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mLoadingView.startAnimation();
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		cancelCurrentAd();
	}

	@Override
	public void triggerInterstitial()
	{
		NotificationsService.showInterstitialWithListener("MAGAZINE_JS_TRIGGER", this);
	}

	private final class MessageCallback implements Handler.Callback
	{
		@Override
		public final boolean handleMessage(Message message)
		{
			switch (message.what)
			{
				// Load timeout: hides the overlay, releases the pending ad and tells the page -5.
				case DISCARD_AD_LOADING_WHAT:
					mLoadingView.setVisibility(View.GONE);
					cancelCurrentAd();
					mMagazineWebViewContainer.notifyAdResult(-5);
					return true;
				case HIDE_AD_LOADING_ANIMATION_WHAT:
					mLoadingView.setVisibility(View.GONE);
					return true;
				default:
					return false;
			}
		}
	}
}
