/*
 * Shows a floating shortcut in its own window over other apps while the host app is in the
 * background, and opens the magazine activity when the shortcut is tapped or swiped. The
 * constructor computes the enabled flag from config and prefs and, when the screen is unlocked and
 * the host app is not in front, posts a delayed MSG_SHOW. handleMessage builds the window and view
 * on the first show and reuses them afterwards. Touches follow one of two paths: after a long
 * press the whole window is dragged, snapped to an edge in onUp and its position saved as screen
 * fractions. Otherwise gestures go to ShortcutScroller, whose SwipeHandler opens the magazine when
 * a swipe completes. Foreground changes and screen broadcasts hide the shortcut, cancel a pending
 * show or schedule a new one, and ShortcutHint state is updated along the way.
 */
package com.evririo.magazinesdk.notifications;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evririo.magazinesdk.Magazine;
import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.config.ShortcutConfig;
import com.evririo.magazinesdk.config.UrlConfig;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.reporting.Reporter;
import com.evririo.magazinesdk.synchronization.SyncService;
import com.evririo.magazinesdk.utils.AndroidUtils;
import com.evririo.magazinesdk.utils.DebugLog;

import java.lang.reflect.Field;

/**
 * Serves as both the Handler callback for delayed show messages and the gesture callback for the
 * shortcut view, so timing and touch events all reach this one object on the thread that built it.
 */
public final class ShortcutManager implements Handler.Callback, SwipeTouchListener.TouchCallback {
    private static final String TAG = "MzSdk:ShortcutManager";
    /**
     * The only message id handleMessage acts on; any other id returns false.
     */
    private static final int MSG_SHOW = 1;
    /**
     * Extra keys under which openMagazine stores the open and close animation resource ids in the
     * launch intent.
     */
    private static final String EXTRA_KEY_OPEN_ANIMATION = "extra_animation in";
    private static final String EXTRA_KEY_CLOSE_ANIMATION = "extra_animation out";
    private static final String MAGAZINE_URL_BUNDLE_KEY = "magazine_url_bundle_key";

    HintView shortcutView;
    /**
     * Filled once in the constructor from the default display. The fraction conversions, edge
     * snapping and side detection all measure against it.
     */
    Point screenSize = new Point();
    /**
     * Current x and y coordinates of the shortcut, relative to the top left corner of the screen.
     * Those coordinates can be outside of the screen.
     */
    Point shortcutPosition = new Point();
    /**
     * Window origin captured in onDown. onScroll adds the pointer's raw travel to it, so the drag
     * is relative to where the window was when the touch began.
     */
    private int windowStartX;
    private int windowStartY;
    /**
     * True from onLongPress until onUp. It decides whether scrolls move the window or are passed
     * on as a swipe.
     */
    private boolean dragging = false;
    boolean enabled = false;
    /**
     * Starts true and is set again on ACTION_USER_PRESENT, so the first show after an unlock fades
     * in once.
     */
    private boolean pendingFadeIn = true;
    /**
     * While true, MSG_SHOW returns without showing anything.
     */
    private boolean appForeground = false;

    /**
     * Flag used to temporarily suppress shortcut display.
     */
    boolean suppressed = false;

    Context context;
    private Handler handler;
    WindowManager windowManager;
    private FrameLayout container;
    ShortcutConfig settings;
    /**
     * The intent that opens the magazine, either directly or through a PendingIntent.
     */
    private Intent launchIntent;
    /**
     * Below API 18 this holds the expanded dimension, because setExpanded does nothing there and
     * the view must already have its full width.
     */
    private int collapsedWidth;
    private int expandedWidth;
    private int height;
    /**
     * Width of the edge strip in which onDown accepts touches below API 18.
     */
    private float touchLimit;
    private ShortcutScroller swipeController;
    final ShortcutHint hintController;
    boolean shortcutsOn;
    boolean enabledByUser;
    boolean allowed;

    /**
     * Initializes the shortcut.
     */
    public ShortcutManager(Context context, boolean allowed) {
        this.context = context;
        // A Handler built without a looper binds to this thread's looper, so MSG_SHOW is handled
        // on this thread and never while the constructor is still running.
        handler = new Handler(this);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getSize(screenSize);
        container = new ShortcutContainer(context, windowManager);
        // Turning clipping off lets the shortcut and hint views draw beyond the container's
        // bounds.
        container.setClipChildren(false);
        container.setClipToPadding(false);
        settings = ShortcutConfig.load(context);
        shortcutsOn = CommonPrefs.isShortcutEnabled(context);
        enabledByUser = CommonPrefs.isShortcutEnabledByUser(context);
        this.allowed = allowed;
        // All four conditions must hold. updateShortcutState recomputes the same conjunction
        // whenever one of them changes.
        enabled = settings.available && shortcutsOn && enabledByUser && this.allowed;

        {
            // On API 18 and newer the narrow width is used, and setExpanded widens the view on
            // demand.
            int collapsedWidthId = isApi18OrNewer() ? ResourceIds.DimenIds.mz_sdk_shortcut_container_width :
                ResourceIds.DimenIds.mz_sdk_shortcut_container_expanded_width;
            collapsedWidth = (int) context.getResources().getDimension(collapsedWidthId);
        }
        expandedWidth = (int) context.getResources()
                                     .getDimension(ResourceIds.DimenIds.mz_sdk_shortcut_container_expanded_width);
        height = (int) context.getResources().getDimension(ResourceIds.DimenIds.mz_sdk_shortcut_container_height);
        touchLimit = context.getResources()
                            .getDimension(ResourceIds.DimenIds.mz_sdk_shortcut_container_touch_limit_v18);
        // Restores the saved position. For example, fraction (1.0, 0.5) on a 1080x1920 screen
        // gives (1080, 960), the right edge halfway down.
        fractionToPoint(CommonPrefs.getShortcutPosition(context), shortcutPosition);

        if (enabled) {
            launchIntent = createLaunchIntent();
            KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // inKeyguardRestrictedInputMode is true while the lock screen is blocking input.
            boolean isKeyguardNotBlocking = !keyguardManager.inKeyguardRestrictedInputMode();
            boolean isHostAppNotInFocus = !AndroidUtils.isAppInForeground(context);
            DebugLog.info(TAG, "Try to display shortcut, keyguard not blocking: " + isKeyguardNotBlocking
                                       + ", host app not in foreground: " + isHostAppNotInFocus);
            if (isKeyguardNotBlocking && isHostAppNotInFocus) {
                // The 300 ms delay defers the show. handleMessage checks the foreground, intent
                // and enabled state again when the message arrives.
                handler.sendEmptyMessageDelayed(MSG_SHOW, 300);
            }
        }
        // hintController is assigned after the show is posted, but the message runs on this thread
        // only after the constructor returns, so both controllers exist by then.
        hintController = new ShortcutHint(context, container);

        swipeController = new ShortcutScroller(context, container, new SwipeHandler());
    }

    /**
     * Converts an absolute point to fractions of the screen size.
     */
    private void pointToFraction(Point point, PointF fraction) {
        // Inverse of fractionToPoint. For example, x 1080 on a 1080-wide screen gives 1.0 and x 0
        // gives 0.0.
        fraction.x = (float) point.x / screenSize.x;
        fraction.y = (float) point.y / screenSize.y;
    }

    /**
     * Does nothing while launchIntent is null. A tap passes true for a slide-in from the
     * shortcut's side, and a swipe passes false for a fade-in. The close animation always slides
     * out toward the side the shortcut is on.
     */
    private void openMagazine(boolean slideIn) {
        if (launchIntent != null) {
            final boolean shortcutOnLeftSide = shortcutView.getGravity() == HintView.Side.LEFT;
            int openAnimationId = slideIn
                                          ? (shortcutOnLeftSide ? ResourceIds.AnimIds.mz_sdk_shortcut_slide_in_left
                                                     : ResourceIds.AnimIds.mz_sdk_shortcut_slide_in_right)
                                          : ResourceIds.AnimIds.mz_sdk_fade_in;
            int closeAnimationId = shortcutOnLeftSide ? ResourceIds.AnimIds.mz_sdk_shortcut_slide_out_left :
                    ResourceIds.AnimIds.mz_sdk_shortcut_slide_out_right;
            launchIntent.putExtra(EXTRA_KEY_OPEN_ANIMATION, openAnimationId);
            launchIntent.putExtra(EXTRA_KEY_CLOSE_ANIMATION, closeAnimationId);
            // From Lollipop on the intent is sent through a PendingIntent, and a direct start is
            // the fallback if it was cancelled. FLAG_CANCEL_CURRENT replaces any earlier
            // PendingIntent, so the animation extras just set are the ones delivered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                try {
                    pendingIntent.send();
                }
                catch (PendingIntent.CanceledException e) {
                    context.startActivity(launchIntent);
                }
            }
            else {
                context.startActivity(launchIntent);
            }
        }
    }

    /**
     * Visually hides the shortcut without removing the shortcut view.
     */
    private void hideShortcut() {
        // Drops any queued show so that an earlier MSG_SHOW cannot make the hidden shortcut
        // visible again.
        handler.removeMessages(MSG_SHOW);
        if (container != null) {
            container.setVisibility(View.GONE);
        }
        // The hint bubble is hidden only in the two states in which handleMessage made it visible.
        if (hintController.currentState == ShortcutHint.HintState.swipeHint
                    || hintController.currentState == ShortcutHint.HintState.dragHint) {
            hintController.hintContainer.setVisibility(View.GONE);
        }
        if (hintController.animator != null) {
            // Stops the hint animator through its running flag but keeps it, so later shows and
            // ACTION_SCREEN_ON can start it again.
            hintController.animator.running = false;
        }
    }

    /**
     * Creates an intent that would launch the magazine.
     */
    private Intent createLaunchIntent() {
        // Returns null until a sync has succeeded. MSG_SHOW then returns early, so nothing is
        // shown until updateShortcutState or ACTION_USER_PRESENT builds the intent again.
        if (!SyncService.hasSuccessfulSync(context)) {
            return null;
        }
        UrlConfig urlConfig = UrlConfig.load(context);
        String magazineUrl = urlConfig.url;
        Intent launchIntent = null;

        if (!TextUtils.isEmpty(magazineUrl)) {
            launchIntent = new Intent(context, ShortcutActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context.
            // The other flags start a separate task, clear activities above the target and keep it
            // out of recents.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                          | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            launchIntent.putExtra(MAGAZINE_URL_BUNDLE_KEY, magazineUrl);
        }
        return launchIntent;
    }

    private static boolean isApi18OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Verify internal flag states to set correct enabled flag for initial shortcut creation and observers.
     */
    final void updateShortcutState() {
        // Remembering the previous value means the intent is rebuilt only on a change from
        // disabled to enabled. A disable removes the views completely instead of only hiding them.
        final boolean wasEnabled = enabled;
        enabled = shortcutsOn && enabledByUser && settings.available && allowed;
        if (!enabled) {
            removeShortcut();
        } else if (!wasEnabled) {
            launchIntent = createLaunchIntent();
        }
    }

    /**
     * The return value reports whether this touch is accepted. The window origin is recorded
     * either way, so a later drag starts from the current position.
     */
    @Override
    public final boolean onDown(MotionEvent e) {
        /* Below API 18 touch is only allowed within the touch limit at the screen edge. */
        final boolean touchAllowed;
        if (isApi18OrNewer()) {
            touchAllowed = true;
        }
        else {
            // Example below API 18: on the right side, with width 1080 and touchLimit 40, only raw
            // x from 1040 to 1080 is accepted. On the left side the range is 0 to 40.
            float touchAreaLeftEdge = shortcutView.getGravity() == HintView.Side.RIGHT
                                              ? screenSize.x - touchLimit : 0f;
            float touchAreaRightEdge = shortcutView.getGravity() == HintView.Side.RIGHT
                                               ? screenSize.x : touchLimit;
            final float x = e.getRawX();
            touchAllowed = x >= touchAreaLeftEdge && x <= touchAreaRightEdge;
        }

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        windowStartX = params.x;
        windowStartY = params.y;
        return touchAllowed;
    }

    /**
     * Removes the shortcut view completely.
     */
    final void removeShortcut() {
        // Cancels a pending show first so the shortcut is not re-added right after removal.
        handler.removeMessages(MSG_SHOW);
        // The parent check makes repeat calls and calls before any show harmless.
        if (shortcutView != null && shortcutView.getParent() == container) {
            container.removeView(shortcutView);
        }
        // The container has a parent only after windowManager.addView. Removing a view that was
        // never added to a WindowManager throws.
        if (container != null && container.getParent() != null) {
            windowManager.removeView(container);
        }
        // The hint is marked dismissed and its animator dropped, so later shows do not restart the
        // old animation.
        hintController.setState(ShortcutHint.HintState.dismissed);
        if (hintController.animator != null) {
            hintController.animator.running = false;
            hintController.animator = null;
        }
    }

    @Override
    public final void onLongPress() {
        // From here on, onScroll moves the whole window instead of starting a swipe.
        dragging = true;
        shortcutView.animateHighlight(true);
        if (hintController.hintContainer != null) {
            hintController.hintContainer.setVisibility(View.GONE);
        }
        // A drag made while the drag hint is showing counts as after the hint. A drag from
        // recentlyShown counts as before the hint only while the drag hint could still be shown.
        if (hintController.currentState == ShortcutHint.HintState.dragHint) {
            Reporter.newEvent(hintController.context, "shortcutDragAfterHint").send();
        }
        else if (hintController.currentState == ShortcutHint.HintState.recentlyShown) {
            if (hintController.canShowDragHint()) {
                Reporter.newEvent(hintController.context, "shortcutDragBeforeHint").send();
            }
        }
        // Vibrates for 50 ms, and only when the VIBRATE permission is held.
        if (AndroidUtils.hasPermission(context, Manifest.permission.VIBRATE)) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(50);
        }
    }

    @Override
    public final void onSingleTap() {
        openMagazine(true);
        Reporter.newEvent(context, "shortcutOpenMagazine")
                .put("open_method", Magazine.OpenMethod.CLICK.getOpenMethod()).send();
    }

    @Override
    public final void onUp() {
        if (dragging) {
            // Duration scales with the distance to the nearer edge, up to 300 ms at the centre.
            // For example, on a 1080-wide screen, x 200 gives 300 × 200/540 ≈ 111 ms and x 900
            // gives 300 × 180/540 = 100 ms.
            int halfScreenWidth = screenSize.x / 2;
            float duration = 300f * ((float) Math.abs(shortcutPosition.x > halfScreenWidth
                                                              ? screenSize.x - shortcutPosition.x
                                                              : shortcutPosition.x) / halfScreenWidth);
            // The target edge comes from the gravity that onScroll last set, not from the release
            // point directly.
            int targetX = shortcutView.getGravity() == HintView.Side.RIGHT ? screenSize.x : 0;
            ValueAnimator animator = ValueAnimator.ofInt(shortcutPosition.x, targetX);
            animator.setDuration((int) duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each frame writes the animated x and moves the window, so position and
                    // window stay in step.
                    shortcutPosition.x = (Integer) animation.getAnimatedValue();
                    updateWindowPosition();
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    shortcutView.animateHighlight(false);
                    // Sets the exact edge value, which also covers an animation that ended through
                    // cancel.
                    shortcutPosition.x = shortcutView.getGravity() == HintView.Side.RIGHT ? screenSize.x : 0;
                    updateWindowPosition();
                    // The first completed drag is remembered in memory and in prefs so that the
                    // drag hint is retired.
                    if (!hintController.userDragged) {
                        hintController.userDragged = true;
                        CommonPrefs.getPreferences(hintController.context).edit()
                                .putBoolean("shortcut_user_dragged_key", true).apply();
                    }
                    // After a drag the hint is shown again if it still sits on the shortcut's
                    // side. Otherwise it is dismissed and the next hint state is computed fresh.
                    if (hintController.currentState != ShortcutHint.HintState.none) {
                        if (hintController.currentState == ShortcutHint.HintState.dragHint) {
                            hintController.setState(hintController.getState());
                        }
                        if (hintController.hintContainer != null) {
                            if (hintController.hintView.getGravity() == hintController.hintSide) {
                                hintController.hintContainer.setVisibility(View.VISIBLE);
                            }
                            else {
                                hintController.setState(ShortcutHint.HintState.dismissed);
                                hintController.setState(hintController.getState());
                            }
                        }
                    }
                    // Saves the snapped position as fractions so it survives restarts and
                    // different screen sizes. The right edge stores x 1.0 and the left edge stores
                    // 0.0.
                    PointF fraction = new PointF();
                    pointToFraction(shortcutPosition, fraction);
                    SharedPreferences.Editor editor = CommonPrefs.getPreferences(context).edit();
                    editor.putFloat("shortcut_position_x_key", fraction.x);
                    editor.putFloat("shortcut_position_y_key", fraction.y);
                    editor.apply();
                    // After snapping, x is either 0 or the full width, so any positive fraction
                    // means the right side.
                    String newPosition = fraction.x > 0 ? "Right" : "Left";
                    Reporter.newEvent(context, "changeMagazinePosition").put("new_position", newPosition).send();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });
            animator.start();
        }
        else {
            // Releasing a swipe: startScroll with zero travel fixes the start point, setFinalX
            // sets the target, and message 1 is posted to the scroller's handler. For example, a
            // dismissed swipe of an 800-wide view on the right side ends at 800.
            if (swipeController.dragging) {
                int startX = (int) swipeController.loader.getX();
                int width = swipeController.loader.getWidth();
                // A dismissed swipe scrolls fully off toward the shortcut's side. Otherwise the
                // view returns to its padded rest position.
                int finalX = swipeController.dismissing
                                     ? (swipeController.callback.getSide() != HintView.Side.RIGHT ? -width : width)
                                     : -swipeController.padding.left;
                swipeController.scroller.startScroll(startX, 0, 0, 0, swipeController.animTime);
                swipeController.scroller.setFinalX(finalX);
                swipeController.handler.sendEmptyMessage(1);
            }
            // Both drag flags are cleared on every release, whichever mode was active.
            swipeController.dragging = false;
        }
        dragging = false;
    }

    /**
     * The window gravity is LEFT|TOP, so params.x and params.y are offsets from the screen's
     * top-left corner.
     */
    final void updateWindowPosition() {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
        params.x = shortcutPosition.x;
        params.y = shortcutPosition.y;
        windowManager.updateViewLayout(container, params);
    }

    /**
     * The cast truncates. For example, 0.5 × 1921 gives 960.
     */
    final void fractionToPoint(PointF fraction, Point point) {
        point.x = (int) (fraction.x * screenSize.x);
        point.y = (int) (fraction.y * screenSize.y);
    }

    @Override
    public final void onScroll(MotionEvent downEvent, MotionEvent event) {
        // Raw coordinates are screen-based, so moving the window under the finger does not distort
        // the measured distance.
        float distanceX = event.getRawX() - downEvent.getRawX();
        float distanceY = event.getRawY() - downEvent.getRawY();
        if (dragging) {
            // Compares the centre of the collapsed shortcut with the screen centre. On a 1080-wide
            // screen with collapsedWidth 100, x 460 gives 510 and LEFT, while x 500 gives 550 and
            // RIGHT.
            HintView.Side touchSide = shortcutPosition.x + collapsedWidth / 2 > screenSize.x / 2
                                              ? HintView.Side.RIGHT : HintView.Side.LEFT;
            // The view is re-laid out only when the side changes, to avoid a layout pass on every
            // scroll event.
            if (touchSide != shortcutView.getGravity()) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shortcutView.getLayoutParams();
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
                layoutParams.gravity |= touchSide == HintView.Side.LEFT ? Gravity.LEFT : Gravity.RIGHT;
                container.updateViewLayout(shortcutView, layoutParams);
            }
            shortcutView.animateHintSide(touchSide);
            shortcutPosition.x = (int) (windowStartX + distanceX);
            shortcutPosition.y = (int) (windowStartY + distanceY);
            updateWindowPosition();
        }
        else {
            // Outside drag mode the scroller decides whether a swipe has begun. A new swipe clears
            // any earlier dismissal and notifies SwipeHandler.onStart.
            boolean swipeStarted = swipeController.onScroll(downEvent, event);
            if (swipeStarted) {
                swipeController.dismissing = false;
                swipeController.callback.onStart();
            }
        }
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_SHOW: {
                // All three conditions are checked again at delivery, because the app may have
                // come to the front or the intent may have been cleared during the delay.
                if (appForeground || launchIntent == null || !enabled) {
                    return true;
                }
                // The view is created once and reused for every later show.
                if (shortcutView == null) {
                    shortcutView = new HintView(context, this);
                    shortcutView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    shortcutView.setOnTouchListener(new SwipeTouchListener(context, this));
                }
                if (shortcutView.getParent() == null) {
                    FrameLayout.LayoutParams lp = null;
                    int windowX = shortcutPosition.x;
                    int windowY = shortcutPosition.y;

                    if (shortcutView != null && shortcutView.getParent() == null) {
                        // Window type depends on API level: TYPE_TOAST from KITKAT on, as toast
                        // windows take no touches before it; TYPE_SYSTEM_ALERT below it.
                        int windowType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                                                 ? WindowManager.LayoutParams.TYPE_TOAST
                                                 : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

                        // The window is added at size 0x0. ShortcutContainer.onLayout then sets
                        // its real size from measurement. FLAG_NOT_FOCUSABLE keeps key input with
                        // the app underneath.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                                windowX,
                                windowY,
                                windowType,
                                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                PixelFormat.TRANSLUCENT);
                        params.gravity = Gravity.LEFT | Gravity.TOP;

                        // Uses reflection to set the platform's hidden privateFlags bit named
                        // PRIVATE_FLAG_NO_MOVE_ANIMATION. If reflection fails, the labelled break
                        // skips it and the window is added with the params unchanged.
                        hide_animation:
                        if (isApi18OrNewer()) {
                            try {
                                Field privateFlagField = WindowManager.LayoutParams.class.getField("privateFlags");
                                Field noMoveAnimationField = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_NO_MOVE_ANIMATION");
                                int privateFlags = privateFlagField.getInt(params);
                                privateFlags |= noMoveAnimationField.getInt(params);
                                privateFlagField.setInt(params, privateFlags);
                            }
                            catch (IllegalAccessException e) {
                                DebugLog.error(TAG, "Shortcut failure: ", e);
                                break hide_animation;
                            }
                            catch (NoSuchFieldException e) {
                                DebugLog.error(TAG, "Shortcut failure: ", e);
                                break hide_animation;
                            }
                        }
                        if (container.getParent() == null) {
                            windowManager.addView(container, params);
                        }
                        if (shortcutView.getParent() == null) {
                            // The starting side comes from the saved x: any positive value places
                            // the shortcut on the right edge.
                            lp = new FrameLayout.LayoutParams(collapsedWidth, height, Gravity.CENTER_VERTICAL | (windowX > 0 ? Gravity.RIGHT : Gravity.LEFT));
                            container.addView(shortcutView, lp);
                        }
                    }
                    // Snapped positions are always 0 or the screen width, so x > 0 selects the
                    // right side.
                    if (shortcutPosition.x > 0) {
                        shortcutView.setGravity(HintView.Side.RIGHT);
                    }
                    else {
                        shortcutView.setGravity(HintView.Side.LEFT);
                    }
                    hintController.hintView = shortcutView;
                }
                shortcutView.setVisibility(View.VISIBLE);
                container.setVisibility(View.VISIBLE);

                if (hintController.currentState != ShortcutHint.HintState.none) {
                    // Zero means the shortcut has never been shown. The first timestamp is saved
                    // once and kept after that.
                    if (hintController.firstAppearance == 0) {
                        hintController.firstAppearance = System.currentTimeMillis();
                        CommonPrefs.getPreferences(hintController.context).edit()
                                .putLong("shortcut_first_appearance_key", hintController.firstAppearance).apply();
                    }
                    // Passing getState() back to setState recomputes the hint state for the
                    // current time and preferences.
                    hintController.setState(hintController.getState());
                    if (hintController.currentState == ShortcutHint.HintState.swipeHint
                                || hintController.currentState == ShortcutHint.HintState.dragHint) {
                        hintController.hintContainer.setVisibility(View.VISIBLE);
                    }
                    if (hintController.animator != null)
                        hintController.animator.start();
                }

                if (pendingFadeIn) {
                    shortcutView.fadeIn();
                    pendingFadeIn = false;
                }

                // A countdown that ACTION_SCREEN_ON decrements controls the attention animation.
                // When the countdown reaches zero or less, the animation plays and the countdown
                // is reset to the interval. An interval of 0 turns the animation off.
                if (settings.animationHintInterval > 0
                            && 0 >= CommonPrefs.getShortcutHintCountdown(context)) {
                    shortcutView.showAnimation();
                    CommonPrefs.setShortcutHintCountdown(context, settings.animationHintInterval);
                    Reporter.newEvent(context, "magazineAnimation").send();
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Receives swipe callbacks from ShortcutScroller. The shortcut is hidden while the swipe runs
     * and made visible again when it ends or is dismissed.
     */
    private final class SwipeHandler implements ShortcutScroller.ScrollCallback {
        @Override
        public final void onSwipeEnd() {
            // A completed swipe opens the magazine with the fade-in animation.
            openMagazine(false);
            Reporter.newEvent(context, "shortcutOpenMagazine")
                    .put("open_method", Magazine.OpenMethod.SWIPE.getOpenMethod()).send();
            shortcutView.setVisibility(View.VISIBLE);
        }

        @Override
        public final void onStart() {
            // The first swipe is recorded in memory and in prefs. It is reported as before the
            // hint only while the swipe hint could still be shown.
            if (!hintController.userSwiped) {
                if (hintController.canShowSwipeHint()) {
                    Reporter.newEvent(hintController.context, "shortcutSwipeBeforeHint").send();
                }
                hintController.userSwiped = true;
                CommonPrefs.getPreferences(hintController.context).edit()
                        .putBoolean("shortcut_user_swiped_key", true).apply();
            }
            if (hintController.currentState != ShortcutHint.HintState.none) {
                if (hintController.currentState == ShortcutHint.HintState.swipeHint) {
                    Reporter.newEvent(hintController.context, "shortcutSwipeAfterHint").send();
                    hintController.setState(hintController.getState());
                }
                if (hintController.hintContainer != null) {
                    hintController.hintContainer.setVisibility(View.GONE);
                }
            }
            shortcutView.setVisibility(View.INVISIBLE);
        }

        @Override
        public final void onDismiss() {
            shortcutView.setVisibility(View.VISIBLE);
        }

        @Override
        public final int getHintWidth() {
            // The swipe area is given the full screen size.
            return screenSize.x;
        }

        @Override
        public final int getHintHeight() {
            return screenSize.y;
        }

        @Override
        public final HintView.Side getSide() {
            return shortcutView.getGravity();
        }
    }

    /**
     * Installed when ShortcutActivity comes to the front, so the shortcut is hidden only after
     * that activity's first draw instead of at once. A pause only stops the swipe animation.
     */
    private final class FirstDrawHandler implements ShortcutActivity.FirstDrawCallback {
        @Override
        public final void onFirstDrawDone() {
            swipeController.cancelAnimation();
            hideShortcut();
        }

        @Override
        public final void onPaused() {
            swipeController.cancelAnimation();
        }
    }

    @Override
    public final void onFling(float speedX) {
        // A fling only dismisses a swipe, not a long-press drag, and only when it moves back
        // toward the shortcut's edge.
        if (dragging || !swipeController.dragging) {
            return;
        }
        final HintView.Side swipeSide = swipeController.callback.getSide();
        // For example, with the shortcut on the right, a positive speed toward the right edge
        // marks the swipe as dismissed, and onUp then scrolls it fully off to +width.
        if (swipeSide == HintView.Side.RIGHT && speedX > 0
                    || swipeSide == HintView.Side.LEFT && speedX < 0) {
            swipeController.dismissing = true;
        }
    }

    public final void onForegroundChanged(boolean currentAppForeground, Activity activity) {
        // Calls that repeat the current state do nothing. appForeground is updated before the
        // enabled check, so it stays accurate even while the shortcut is disabled.
        if (currentAppForeground == appForeground) {
            // nothing changed
            return;
        }
        appForeground = currentAppForeground;
        if (!enabled || suppressed) {
            return;
        }
        // Any pending show is cancelled first, so a quick switch into the app cannot be followed
        // by a stale show.
        handler.removeMessages(MSG_SHOW);
        if (appForeground) {
            if (activity instanceof ShortcutActivity) {
                ((ShortcutActivity) activity).setFirstDrawCallback(new FirstDrawHandler());
            }
            else {
                swipeController.cancelAnimation();
                hideShortcut();
            }
        }
        else if (!suppressed) {
            // Going to the background schedules a show after the same 300 ms delay as the
            // constructor.
            handler.sendEmptyMessageDelayed(MSG_SHOW, 300);
        }
    }

    /**
     * @param expanded We need to expand or collapse container in dependence of touches
     * pointer location to provide access to all screen
     */
    public final void setExpanded(boolean expanded) {
        // Below API 18 the width stays fixed, because collapsedWidth already equals the expanded
        // width there.
        if (isApi18OrNewer()) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) shortcutView
                                                                                       .getLayoutParams();
            if (expanded) {
                layoutParams.width = expandedWidth;
            }
            else {
                layoutParams.width = collapsedWidth;
            }
            container.updateViewLayout(shortcutView, layoutParams);
        }
    }

    public final void onSystemBroadcast(String action) {
        if (!enabled || suppressed) {
            return;
        }
        switch (action) {
            case Intent.ACTION_SCREEN_ON: {
                // Each screen-on moves the animation countdown one step closer to zero.
                // handleMessage checks it on the next show.
                int hintCount = CommonPrefs.getShortcutHintCountdown(context);
                CommonPrefs.setShortcutHintCountdown(context, hintCount - 1);
                if (hintController.animator != null) {
                    hintController.animator.start();
                }
                break;
            }
            case Intent.ACTION_SCREEN_OFF: {
                // Clearing the intent makes any show before unlock return early.
                // ACTION_USER_PRESENT builds the intent again.
                launchIntent = null;
                swipeController.cancelAnimation();
                hideShortcut();
                if (hintController.animator != null) {
                    hintController.animator.running = false;
                }
                break;
            }
            case Intent.ACTION_USER_PRESENT: {
                // After an unlock the shortcut fades in again and the intent is rebuilt, so a sync
                // that finished while the screen was locked takes effect.
                pendingFadeIn = true;
                launchIntent = createLaunchIntent();
                handler.removeMessages(MSG_SHOW);
                handler.sendEmptyMessageDelayed(MSG_SHOW, 300);
                break;
            }
        }
    }

    /**
     * Container whose window always takes the size of its measured content.
     */
    private static final class ShortcutContainer extends FrameLayout {
        private WindowManager windowManager;

        public ShortcutContainer(Context context, WindowManager windowManager) {
            super(context);
            this.windowManager = windowManager;
        }

        @Override
        protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            // The window was added at 0x0, so after each layout the measured size is copied back
            // into the window params.
            layoutParams.width = getMeasuredWidth();
            layoutParams.height = getMeasuredHeight();
            windowManager.updateViewLayout(this, layoutParams);
        }

        @Override
        protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Measuring the children with UNSPECIFIED gives them their natural size. Without it,
            // the 0x0 window would limit them to zero.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            super.onMeasure(widthSpec, heightSpec);
        }
    }
}
