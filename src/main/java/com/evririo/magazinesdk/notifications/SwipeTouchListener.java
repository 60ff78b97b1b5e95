/*
 * Turns raw touch events on a view into tap, long-press, scroll and fling callbacks. A down
 * accepted by onDown is copied and arms a delayed handler message that reports a long press.
 * Moving beyond the slop cancels that message and switches to scrolling. On up or cancel, a scroll
 * whose horizontal velocity is high enough reports a fling; a tracked gesture then ends with onUp
 * and its state is reset. The callback's onDown decides whether a gesture is tracked at all.
 */
package com.evririo.magazinesdk.notifications;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public final class SwipeTouchListener implements Handler.Callback, View.OnTouchListener {

  private static final int longPressTimeout = ViewConfiguration.getLongPressTimeout();
  private static final int tapTimeout = ViewConfiguration.getTapTimeout();

  private VelocityTracker velocityTracker;
  private TouchCallback callback;
  private int minFlingVelocity;
  private int maxFlingVelocity;
  private Handler handler = new Handler(this);
  private MotionEvent downEvent; //Copy of the ACTION_DOWN event
  private boolean pressed = false;
  private float lastX;
  private float lastY;
  private boolean longPressed = false;
  private boolean dragging = false;
  private Context context;
  private int touchSlopSquared;

  public interface TouchCallback {
    /**
     * @param event MotionEvent.ACTION_DOWN event
     */
    public boolean onDown(MotionEvent event);
    public void onSingleTap();
    public void onLongPress();
    public void onScroll(MotionEvent downEvent, MotionEvent event);
    public void onFling(float xVelocity);
    public void onUp();
  }

  @Override
  public final boolean handleMessage(Message msg) {
    // Message 1 is the long-press timer. Once it fires, the later up reports no tap.
    if (msg.what == 1) {
      longPressed = true;
      callback.onLongPress();
      return true;
    }
    return false;
  }

  public SwipeTouchListener(Context context, TouchCallback callback) {
    this.context = context;
    this.callback = callback;
    final ViewConfiguration config = ViewConfiguration.get(this.context);
    final int touchSlop = config.getScaledTouchSlop();
    // Compared against the squared distance, which avoids a square root. The factor 2 widens it:
    // slop 8 gives 128, so about 11.3 px of movement starts a scroll.
    touchSlopSquared = touchSlop * touchSlop * 2;
    minFlingVelocity = config.getScaledMinimumFlingVelocity();
    maxFlingVelocity = config.getScaledMaximumFlingVelocity();
  }

  @Override
  public final boolean onTouch(View v, MotionEvent event) {
    float x = event.getRawX();
    float y = event.getRawY();
    if (velocityTracker == null) {
      velocityTracker = VelocityTracker.obtain();
    }
    velocityTracker.addMovement(event);
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (callback.onDown(event)) {
          // Copied because the system may reuse the passed event after this call. The copy is
          // recycled on up or cancel.
          downEvent = MotionEvent.obtain(event);
          longPressed = false;
          lastX = x;
          lastY = y;
          pressed = true;
          handler.removeMessages(1);
          //Long press fires after tap and long-press timeouts counted from the down time
          handler.sendEmptyMessageAtTime(1, event.getDownTime() + tapTimeout + longPressTimeout);
          return true;
        }
        return false;
      case MotionEvent.ACTION_MOVE:
        // Ignores moves of a gesture whose down was declined.
        if (downEvent == null) {
          return false;
        }
        float dx = lastX - x;
        float dy = lastY - y;
        if (pressed) {
          float tapXOffset = x - downEvent.getRawX();
          float tapYOffset = y - downEvent.getRawY();
          if ((int) (tapXOffset * tapXOffset + tapYOffset * tapYOffset) > touchSlopSquared) {
            handler.removeMessages(1);
            dragging = true;
            callback.onScroll(downEvent, event);
            lastX = x;
            lastY = y;
            pressed = false;
          }
        } else if (Math.abs(dx) >= 1f || Math.abs(dy) >= 1f) {
          callback.onScroll(downEvent, event);
          lastX = x;
          lastY = y;
        }
        return true;
      case MotionEvent.ACTION_CANCEL:
      // Cancel ends the gesture like up, but never reports a tap.
      case MotionEvent.ACTION_UP:
        handler.removeMessages(1);
        final boolean handled;
        if (downEvent != null) {
          // A tap needs neither a fired long press nor a scroll.
          if (!longPressed && !dragging && event.getAction() == MotionEvent.ACTION_UP) {
            callback.onSingleTap();
          } else if (dragging) {
            final int pointerId = event.getPointerId(0);
            // Units of 1000 give pixels per second, capped at the maximum fling velocity. A fling
            // is reported only above the minimum.
            velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
            float velocityX = velocityTracker.getXVelocity(pointerId);
            if (Math.abs(velocityX) > minFlingVelocity) {
              callback.onFling(velocityX);
            }
          }
          callback.onUp();
          downEvent.recycle();
          downEvent = null;
          handled = true;
        } else {
          handled = false;
        }
        // The next event obtains a new tracker, so each gesture measures velocity from scratch.
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        longPressed = false;
        pressed = false;
        dragging = false;
        return handled;
      default:
        //Not dealing with this event
        return false;
    }
  }
}
