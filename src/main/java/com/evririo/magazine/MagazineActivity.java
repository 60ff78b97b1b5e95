/*
 * Hosts the magazine web view supplied by the SDK behind an animated splash screen. onCreate shows
 * the splash and asks Magazine for a web view builder. On success it builds the presenter, puts
 * its view in the content panel and hides the refresh panel; on error it shows the refresh panel,
 * whose button repeats the request. One Handler carries two delayed messages: one hides the splash
 * after a fixed delay if the feeds have not loaded first, and the other reloads the base URL once
 * the activity has stayed paused for an hour. Lifecycle, back and activity-result events go to the
 * presenter once it exists.
 */
package com.evririo.magazine;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.MagazineEventsListener;
import com.evririo.magazinesdk.MagazineWebViewPresenter;

public class MagazineActivity extends AppCompatActivity implements Handler.Callback, View.OnClickListener, Magazine.Callback<MagazineWebViewPresenter.Builder> {

    /**
     * One hour that the page state survives in the background before it is reset.
     */
    public static final long TIME_TO_MAINTAIN_STATE = DateUtils.HOUR_IN_MILLIS;

    /**
     * Both message codes go to the same Handler, so removeMessages with one code leaves the other
     * pending.
     */
    private static final int MSG_HIDE_SPLASH = 0;
    private static final int MSG_CLEAR_STATE = 1;

    private AnimationDrawable mAnimation;

    private FrameLayout mContentPanel;
    private RelativeLayout mSplashPanel;
    private ViewGroup mRefreshPanel;

    private MagazineWebViewPresenter mMagazineWebViewPresenter;

    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_magazine);

        mContentPanel = findViewById(R.id.panelContent);
        mSplashPanel = findViewById(R.id.panelSplash);
        mRefreshPanel = findViewById(R.id.panelRefresh);

        mRefreshPanel.findViewById(R.id.mz_sdk_refresh_button).setOnClickListener(this);

        ImageView splash = mSplashPanel.findViewById(R.id.art);
        // The cast requires the splash ImageView's drawable to be an AnimationDrawable;
        // showSplashScreen starts and stops it.
        mAnimation = (AnimationDrawable) splash.getDrawable();

        // The handler uses this activity as its callback and runs on the main looper, because
        // onCreate runs on the main thread.
        mHandler = new Handler(this);

        showSplashScreen(true);
        mRefreshPanel.setVisibility(View.GONE);

        // The result arrives later, through success or error, after Magazine's handler processes
        // the request; requestWebView throws if Magazine.initialize has not run.
        Magazine.requestWebView(this, Magazine.OpenMethod.CLICK);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The presenter stays null until success has run, so lifecycle events that come earlier
        // are skipped.
        if (mMagazineWebViewPresenter != null) {
            mMagazineWebViewPresenter.onResume();
            // Coming back within the hour cancels the pending reset, so the page keeps its state.
            mHandler.removeMessages(MSG_CLEAR_STATE);
        }
    }

    @Override
    protected void onPause() {
        if (mMagazineWebViewPresenter != null) {
            mMagazineWebViewPresenter.onPause();

            // Each pause schedules a reset one hour ahead; only a resume or onDestroy cancels it.
            mHandler.sendEmptyMessageDelayed(MSG_CLEAR_STATE, TIME_TO_MAINTAIN_STATE);
        }

        super.onPause();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_HIDE_SPLASH:
                showSplashScreen(false);
                return false;

            case MSG_CLEAR_STATE:
                // 3600000 = 1000 * 60 * 60 it's one hour
                if (mMagazineWebViewPresenter != null) {
                    mMagazineWebViewPresenter.loadBaseUrl();
                }
                return false;

            default:
                return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes the activity only when there is no presenter yet or the web view had
        // nothing to go back to.
        if ((mMagazineWebViewPresenter == null) || !mMagazineWebViewPresenter.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mMagazineWebViewPresenter != null) {
            mMagazineWebViewPresenter.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (mMagazineWebViewPresenter != null) {
            mMagazineWebViewPresenter.onDestroy();
        }

        mHandler.removeMessages(MSG_CLEAR_STATE);

        super.onDestroy();
    }

    /**
     * Showing restarts the splash timer: any earlier hide message is removed before a new one is
     * posted 3100 ms ahead, so at most one is pending. Hiding, whether by the timer or by
     * onInitFeedsLoaded, removes it as well, so a late timer does not hide the splash a second
     * time.
     */
    private void showSplashScreen(boolean show) {
        if (show) {
            mAnimation.start();
            mSplashPanel.setVisibility(View.VISIBLE);

            mHandler.removeMessages(MSG_HIDE_SPLASH);
            mHandler.sendEmptyMessageDelayed(MSG_HIDE_SPLASH, 3100);
        } else {
            mAnimation.stop();
            mSplashPanel.setVisibility(View.GONE);

            mHandler.removeMessages(MSG_HIDE_SPLASH);
        }
    }

    @Override
    public void success(MagazineWebViewPresenter.Builder builder) {
        builder.setMagazineEventsListener(new MagazineEventsListener() {
            @Override
            public void onInitFeedsLoaded() {
                // Hides the splash as soon as the first feeds load, which can happen before the
                // 3100 ms timer fires.
                showSplashScreen(false);
            }

            @Override
            public void onContentDisplayed() {

            }

            @Override
            public boolean onArticleClicked(String description) {
                return false;
            }
        });

        mMagazineWebViewPresenter = builder.build(this);
        // Clearing the panel first means a repeated success, for example after a refresh, replaces
        // the old view instead of stacking a second one.
        mContentPanel.removeAllViews();
        mContentPanel.addView(mMagazineWebViewPresenter.getView());

        mRefreshPanel.setVisibility(View.GONE);
    }

    @Override
    public void error(Exception exception) {
        mRefreshPanel.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.mz_sdk_refresh_button:
                // Repeats the request made in onCreate; a later success hides this panel again.
                Magazine.requestWebView(this, Magazine.OpenMethod.CLICK);
                break;
        }
    }
}
