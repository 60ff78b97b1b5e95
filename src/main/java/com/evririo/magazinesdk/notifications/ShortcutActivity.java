/*
 * Hosts the opened magazine shortcut on top of BaseAdActivity: it plays an optional open
 * animation, and on back it either lets the magazine navigate or runs an optional close animation
 * and asks for a "SHORTCUT_CLOSE" interstitial. After the first pre-draw pass it waits 300 ms and
 * then tells a container callback that the first draw is done, through a Handler message that
 * onPause cancels.
 */
package com.evririo.magazinesdk.notifications;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evririo.magazinesdk.interstitials.BaseAdActivity;

public final class ShortcutActivity extends BaseAdActivity {

    /**
     * Milliseconds between the first pre-draw pass and the callback.
     */
    private static final int FIRST_DRAW_CALLBACK_DELAY = 300;

    /**
     * Both extras hold animation resource ids; 0 or absent means no custom animation.
     */
    public static final String EXTRA_ANIMATION_IN = "extra_animation in";
    public static final String EXTRA_ANIMATION_OUT = "extra_animation out";

    /**
     * Interface to communicate with container.
     */
    public interface FirstDrawCallback {
        void onFirstDrawDone();

        void onPaused();
    }

    /**
     * Set once the close animation starts; the activity then finishes from the animation end
     * callback.
     */
    private boolean mClosingAnimationRunning = false;

    private FirstDrawCallback mFirstDrawCallback;
    private boolean mFirstDrawDone = false;
    private Handler mHandler;
    private static final int FIRE_FIRST_DRAW_WHAT = 1;

    private Animation.AnimationListener mCloseAnimationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(final Animation animation) {
        }

        @Override
        public void onAnimationRepeat(final Animation animation) {
        }

        @Override
        public void onAnimationEnd(final Animation animation) {
            mContentView.setVisibility(View.GONE);
            finish();
        }
    };

    /**
     * The handler callback which listens to messages.
     */
    private Handler.Callback mHandlerCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(final Message msg) {
            boolean result = true;
            switch (msg.what) {
                case FIRE_FIRST_DRAW_WHAT:
                    if (mFirstDrawCallback != null) {
                        mFirstDrawCallback.onFirstDrawDone();
                        mFirstDrawCallback = null;
                    }
                    break;
                default:
                    result = false;
                    break;
            }
            return result;
        }
    };

    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            mFirstDrawDone = true;
            mMagazineWebViewContainer.getView().getViewTreeObserver().removeOnPreDrawListener(this);

            mHandler.sendEmptyMessageDelayed(FIRE_FIRST_DRAW_WHAT, FIRST_DRAW_CALLBACK_DELAY);
            if (mFirstDrawCallback != null) {
                mHandler.sendEmptyMessageDelayed(FIRE_FIRST_DRAW_WHAT,
                        FIRST_DRAW_CALLBACK_DELAY);
            }

            // Returning true lets this first frame draw normally.
            return true;
        }


    };

    @Override
    public String getAdTriggerEvent() {
        return "SHORTCUT_OPEN";
    }

    @Override
    public void onBackPressed() {
        //If Magazine is on the first screen on close shortcut.
        if (!mMagazineWebViewContainer.handleBack()) {
            // With no close animation id, the default back handling closes the activity instead.
            final int closeAnimationId = getIntent().getIntExtra(EXTRA_ANIMATION_OUT, 0);
            // The flag keeps a second back press from restarting the close animation or asking for
            // the close interstitial again.
            final boolean closing = mClosingAnimationRunning;
            if (closeAnimationId != 0 && !closing) {
                final Animation closeAnimation = AnimationUtils.loadAnimation(getApplicationContext(), closeAnimationId);
                closeAnimation.setAnimationListener(mCloseAnimationListener);
                mContentView.startAnimation(closeAnimation);
                // The window transition is suppressed because the view animation is the visible
                // close.
                overridePendingTransition(0, 0);
                cancelCurrentAd();
                mClosingAnimationRunning = true;
            } else if (!closing) {
                super.onBackPressed();
            }
            if (!closing) {
                NotificationsService.showInterstitialWithListener("SHORTCUT_CLOSE", this);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extras = getIntent().getExtras();
        if (null != extras) {
            final int inAnimationId = extras.getInt(EXTRA_ANIMATION_IN, 0);
            if (inAnimationId != 0) {
                overridePendingTransition(inAnimationId, 0);
            }
        }
        mHandler = new Handler(mHandlerCallback);
        // Waits for the magazine container's first pre-draw; mHandler must exist before this,
        // because the listener posts to it.
        mMagazineWebViewContainer.getView().getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pending first-draw messages are dropped so the callback never fires after pause, and the
        // container is told about the pause instead.
        mHandler.removeMessages(FIRE_FIRST_DRAW_WHAT);
        if (mFirstDrawCallback != null) {
            mFirstDrawCallback.onPaused();
        }
        if (isFinishing()) {
            // A finishing activity plays no exit transition, so the close animation, or none, is
            // what the user sees.
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Set the listener which is fired after first draw is performed.
     * @param callback The callback.
     */
    public void setFirstDrawCallback(final FirstDrawCallback callback) {
        // If the first pre-draw has already happened, the callback runs at once without the 300 ms
        // delay; otherwise it is stored and fired by the delayed message.
        if (mFirstDrawDone) {
            callback.onFirstDrawDone();
        } else {
            mFirstDrawCallback = callback;
        }
    }
}
