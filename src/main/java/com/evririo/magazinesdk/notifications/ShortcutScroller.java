package com.evririo.magazinesdk.notifications;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.ui.DotsLoadingView;

/**
 * Drives a loader view across the container by posting message 1 until the Scroller finishes.
 */
public final class ShortcutScroller implements Handler.Callback {
  Scroller scroller = null;
  boolean dragging = false;
  boolean visible = false;
  ScrollCallback callback = null;
  FrameLayout container;
  DotsLoadingView loader = null;
  Handler handler = null;
  Rect padding = new Rect();
  /**
   * Decides whether the end of the scroll reports onDismiss, with the loader removed, or
   * onSwipeEnd.
   */
  boolean dismissing = false;
  int animTime;
  int touchSlop;

  /**
   * onSwipeEnd is invoked when the scroll has ended without dismissing.
   * onDismiss is invoked when the scroll has ended while dismissing, after the loader is removed.
   */
  public static interface ScrollCallback {
    public void onStart();
    public void onSwipeEnd();
    public void onDismiss();
    public int getHintWidth();
    public int getHintHeight();
    public HintView.Side getSide();
  }

  public ShortcutScroller(Context context, FrameLayout container, ScrollCallback callback) {
    this.container = container;
    this.callback = callback;
    loader = new DotsLoadingView(context);
    final Drawable bg;
    // Context.getDrawable exists from API 21. Older versions use the Resources call.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      bg = context.getDrawable(ResourceIds.DrawableIds.mz_sdk_shortcut_scroller_bg);
    } else {
      bg = context.getResources().getDrawable(ResourceIds.DrawableIds.mz_sdk_shortcut_scroller_bg);
    }
    // Copies the background's padding into padding for later size calculations.
    bg.getPadding(padding);
    loader.setBackground(bg);
    scroller = new Scroller(context);
    handler = new Handler(this);
    animTime = container.getResources().getInteger(ResourceIds.IntegerIds.mz_sdk_shortcut_in_anim_time);
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
  }

  /**
   * Starts the swipe once the finger has moved past the touch slop from the shortcut's edge toward
   * the screen, by showing the loader in the container, and then moves the loader with the finger.
   * Returns true only for the move that starts the swipe.
   */
  public final boolean onScroll(MotionEvent downEvent, MotionEvent event) {
    final boolean leftSide = callback.getSide() == HintView.Side.LEFT;
    final float distanceX = event.getRawX() - downEvent.getRawX();
    boolean started = false;
    if (!dragging) {
      // A move toward the edge, or one within the slop, does not start a swipe.
      if ((leftSide ? distanceX : -distanceX) <= touchSlop) {
        return false;
      }
      cancelAnimation();
      if (loader.getParent() == null) {
        // The loader's content covers the hint area; the background's padding lies around it.
        container.addView(loader, new FrameLayout.LayoutParams(
            callback.getHintWidth() + padding.left + padding.right,
            callback.getHintHeight() + padding.top + padding.bottom));
      }
      loader.startAnimation();
      visible = true;
      dragging = true;
      started = true;
    }
    // The loader's inner edge follows the finger up to the rest position, where its content covers
    // the hint area (x = -padding.left, where ShortcutManager.onUp scrolls it to open).
    final float x = event.getRawX();
    loader.setX(leftSide ? Math.min(x - callback.getHintWidth() - padding.left, -padding.left)
        : Math.max(x - padding.left, -padding.left));
    return started;
  }

  @Override
  public final boolean handleMessage(Message msg) {
    switch (msg.what) {
    case 1:
      boolean computed = scroller.computeScrollOffset();
      final int x = scroller.getCurrX();
      // Posts the next frame only while the scroll is still moving, so the loop ends by itself.
      if (computed) {
        handler.sendEmptyMessage(1);
        loader.setX(x);
      } else if (dismissing) {
        removeLoader();
        callback.onDismiss();
      } else {
        callback.onSwipeEnd();
      }
      return true;

    }
    return false;
  }

  /**
   * Safe to call twice: it does nothing once the loader is detached.
   */
  private void removeLoader() {
    if (loader.getParent() != null) {
      loader.animator.cancel();
      container.removeView(loader);
      visible = false;
    }
  }

  /**
   * Removes pending frames first, so no queued message can move or end the scroll after stopping.
   */
  public final void cancelAnimation() {
    if (!visible) {
      return;
    }
    handler.removeMessages(1);
    scroller.abortAnimation();
    removeLoader();
  }
}
