/*
 * Decides which onboarding hint to show beside a shortcut view, and shows it. The constructor
 * loads the persisted flags, getState picks a state from them and from the customization
 * preferences, and setState builds, attaches, animates or removes the hint container for that
 * state. The container is inflated for hintView's side and added to the given FrameLayout. One
 * LoopingAnimator at a time drives it, and that animator is stopped whenever a new state replaces
 * it. Closing a hint stores a flag and recomputes the state, so a closed swipe hint can hand over
 * to the drag hint.
 */
package com.evririo.magazinesdk.notifications;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.prefs.CommonPrefs;
import com.evririo.magazinesdk.prefs.CustomizationPrefs;
import com.evririo.magazinesdk.reporting.Reporter;

public final class ShortcutHint {
  /**
   * Must be set before setState is given swipeHint or dragHint, because inflating and attaching
   * read its gravity, parent and visibility.
   */
  HintView hintView = null;
  Context context;

  private FrameLayout container = null;
  /**
   * Null whenever no hint is shown. The dismiss branch resets it to null, which forces a fresh
   * inflation for the current side next time.
   */
  ViewGroup hintContainer = null;
  HintView.Side hintSide;

  /**
   * Only the animator held here keeps running. Replacing or dismissing it sets running to false,
   * so its chained steps stop.
   */
  LoopingAnimator animator = null;

  /**
   * Starts at 0, which matches no HintState constant, so the constructor's setState(dismissed)
   * always takes effect.
   */
  int currentState;

  /**
   * A millisecond timestamp. The default 0 lies far in the past, so on its own it never yields
   * recentlyShown.
   */
  long firstAppearance = 0;
  boolean userSwiped = false;
  boolean swipeHintClosed = false;
  boolean userDragged = false;
  boolean dragHintClosed = false;

  public ShortcutHint(Context context, FrameLayout container) {
    this.context = context;
    this.container = container;
    firstAppearance =
        CommonPrefs.getPreferences(this.context).getLong("shortcut_first_appearance_key", 0);
    userSwiped =
        CommonPrefs.getPreferences(this.context).getBoolean("shortcut_user_swiped_key", false);
    swipeHintClosed = CommonPrefs.getPreferences(this.context).getBoolean("shortcut_swipe_hint_closed_key", false);
    userDragged = CommonPrefs.getPreferences(this.context).getBoolean("shortcut_user_dragged_key", false);
    dragHintClosed = CommonPrefs.getPreferences(this.context).getBoolean("shortcut_drag_hint_closed_key", false);

    setState(HintState.dismissed);
  }

  private void inflateHint() {
    // Inflates once per shown hint. The layout is inflated with no parent, so its layout params
    // are normally null and attachHint supplies them.
    if (hintContainer == null) {
      //Separate layouts for the left (ltr) and right (rtl) side.
      if (hintView.getGravity() == HintView.Side.LEFT) {
        hintContainer = (ViewGroup) LayoutInflater.from(context).inflate(
            ResourceIds.LayoutIds.mz_sdk_shortcut_hint_layout_ltr,
            null
        );
      } else {
        hintContainer = (ViewGroup) LayoutInflater.from(context).inflate(
            ResourceIds.LayoutIds.mz_sdk_shortcut_hint_layout_rtl,
            null
        );
      }
      hintSide = hintView.getGravity();
    }
  }

  /**
   * The order of checks matters: nothing to show comes first, then the one-day quiet period after
   * firstAppearance, then swipe before drag. Example: swipe closed, drag enabled and
   * firstAppearance two days ago gives dragHint; firstAppearance one hour ago gives recentlyShown.
   */
  final int getState() {
    final boolean canShowSwipeHint = canShowSwipeHint();
    final boolean canShowDragHint = canShowDragHint();
    if (!canShowSwipeHint && !canShowDragHint) {
      return HintState.none;
    } else if (System.currentTimeMillis() - firstAppearance < DateUtils.DAY_IN_MILLIS) {
      return HintState.recentlyShown;
    } else if (canShowSwipeHint) {
      return HintState.swipeHint;
    } else {
      return HintState.dragHint;
    }
  }

  private void attachHint() {
    // Leaves an already attached container where it is, since adding a view that has a parent
    // would throw.
    if (hintContainer.getParent() != null) {
      return;
    }
    // If hintView has no parent yet, the container is left detached while setState still fills it
    // in.
    if (hintView.getParent() == null) {
      return;
    }
    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) hintContainer.getLayoutParams();
    if (layoutParams == null) {
      int width = (int) context.getResources().getDimension(
          ResourceIds.DimenIds.mz_sdk_shortcut_hint_container_width);
      int height = (int) context.getResources().getDimension(
          ResourceIds.DimenIds.mz_sdk_shortcut_hint_container_height);
      layoutParams = new FrameLayout.LayoutParams(width, height);
    }
    layoutParams.gravity = Gravity.CENTER_VERTICAL;
    layoutParams.gravity |= (hintView.getGravity() == HintView.Side.LEFT) ? Gravity.LEFT : Gravity.RIGHT;
    // Index 0 places the hint beneath the container's other children in drawing order.
    container.addView(hintContainer, 0, layoutParams);
  }

  final void setState(int newState) {
    // Repeating the current state does nothing, so impressions are reported once per state change.
    if (newState != currentState) {
      switch (newState) {
      case HintState.swipeHint: {
        inflateHint();
        attachHint();

        //Setting title based on hint position
        if (hintSide == HintView.Side.RIGHT) {
          ((TextView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_title)).setText(ResourceIds.StringResourceIds.mz_sdk_shortcut_swipe_hint_rtl);
          ((ImageView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_icon)).setImageResource(ResourceIds.DrawableIds.mz_sdk_shortcut_tutorial_ic_swipe_rtl);
        } else {
          ((TextView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_title)).setText(ResourceIds.StringResourceIds.mz_sdk_shortcut_swipe_hint_ltr);
          ((ImageView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_icon)).setImageResource(ResourceIds.DrawableIds.mz_sdk_shortcut_tutorial_ic_swipe_ltr);
        }

        final View animatedView = hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_icon);

        //Animating icon itself
        animatedView.animate().cancel();
        // The motion is mirrored per side. On the left the icon sweeps from −10 dp to +10 dp while
        // tilting from −5° to +5°; on the right both run the other way. With density 2, the left
        // sweep is −20 px to 20 px.
        float startX, startRotation, endX, endRotation;
        final float density = context.getResources().getDisplayMetrics().density;
        if (hintSide == HintView.Side.LEFT) {
          startX = -10f * density;
          endX = 10f * density;
          startRotation = -5f;
          endRotation = 5f;
        } else {
          startX = 10f * density;
          endX = -10f * density;
          startRotation = 5f;
          endRotation = -5f;
        }
        final LoopingAnimator loopingAnimator =
            new SwipeHintAnimator(this, animatedView, animatedView, startX, startRotation, endX,
                endRotation);
        // Stops the previous loop before replacing it; when its pending step ends, it finds
        // running false and does not continue.
        if (animator != null) {
          animator.running = false;
        }
        animator = loopingAnimator;
        loopingAnimator.start();

        //Setting up close button
        ((ImageView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_button)).setImageResource(ResourceIds.DrawableIds.mz_sdk_shortcut_tutorial_btn_ok);
        hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Guards against repeated clicks, so the flag is written and the close event reported
            // only once.
            if (!swipeHintClosed) {
              swipeHintClosed = true;
              //storing state of hint, so it won't reappear again
              CommonPrefs.getPreferences(context).edit().putBoolean("shortcut_swipe_hint_closed_key", true).apply();
              Reporter.newEvent(context, "shortcutSwipeHintClose").send();
              // With swipeHintClosed now true, getState can no longer return swipeHint; it moves
              // on to dragHint, recentlyShown or none.
              setState(getState());
            }
          }
        });

        // The hint copies hintView's visibility at the moment of the change.
        hintContainer.setVisibility(hintView.getVisibility());
        Reporter.newEvent(context, "shortcutSwipeHintImpression").send();
        break;
      }
      case HintState.dragHint: {
        inflateHint();
        attachHint();

        ((ImageView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_icon)).setImageResource(ResourceIds.DrawableIds.mz_sdk_shortcut_tutorial_ic_drag);

        ((TextView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_title)).setText(ResourceIds.StringResourceIds.mz_sdk_shortcut_drag_hint);

        //Setting up close button
        ((ImageView)hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_button)).setImageResource(ResourceIds.DrawableIds.mz_sdk_shortcut_tutorial_btn_ok);
        hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_button).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // The same guard as the swipe button. Afterwards getState cannot return dragHint.
            if (!dragHintClosed) {
              dragHintClosed = true;
              //storing state of hint, so it won't reappear again
              CommonPrefs.getPreferences(context).edit().putBoolean("shortcut_drag_hint_closed_key", true).apply();
              Reporter.newEvent(context, "shortcutDragHintClose").send();
              setState(getState());
            }
          }
        });

        final View dragAnimatedView = hintContainer.findViewById(ResourceIds.IdIds.mz_sdk_icon);
        // Clears any animation still running on the icon before the drag loop starts.
        dragAnimatedView.animate().cancel();
        final LoopingAnimator dragLoopingAnimator = new DragHintAnimator(this, dragAnimatedView);
        if (animator != null) {
          animator.running = false;
        }
        animator = dragLoopingAnimator;
        dragLoopingAnimator.start();

        hintContainer.setVisibility(hintView.getVisibility());
        Reporter.newEvent(context, "shortcutDragHintImpression").send();
        break;
      }
      case HintState.recentlyShown:
      case HintState.dismissed:
      case HintState.none:
        // Removal and animator shutdown happen only when a container exists. On the constructor's
        // first call nothing is shown, so this branch does nothing.
        if (hintContainer != null) {
          if (hintContainer.getParent() != null) {
            container.removeView(hintContainer);
          }
          hintContainer = null;
          if (animator != null) {
            animator.running = false;
            animator = null;
          }
        }
        break;
      }
      currentState = newState;
    }
  }

  final boolean canShowSwipeHint() {
    if (userSwiped || swipeHintClosed) {
      return false;
    } else {
      // Persisted user flags veto first; otherwise the customization preference decides, falling
      // back to a boolean resource.
      return CustomizationPrefs.getPreferences(context).getBoolean(
          "sdk_shortcut_hint_swipe_enabled_key",
          context.getResources().getBoolean(ResourceIds.BoolIds.mz_sdk_shortcut_swipe_hint_enabled_def_value)
      );
    }
  }

  final boolean canShowDragHint() {
    if (userDragged || dragHintClosed) {
      return false;
    }
    return CustomizationPrefs.getPreferences(context).getBoolean(
        "sdk_shortcut_hint_drag_enabled_key",
        context.getResources().getBoolean(ResourceIds.BoolIds.mz_sdk_shortcut_swipe_hint_enabled_def_value)
    );
  }

  /**
   * Repeats animateStep indefinitely by passing itself as each step's end action. The loop pauses
   * while the view is detached and resumes on reattach if running is still true; setting running
   * to false ends it for good.
   */
  static abstract class LoopingAnimator implements View.OnAttachStateChangeListener, Runnable {
    private final View view;
    boolean running = false;

    public LoopingAnimator(final View view) {
      this.view = view;
      // Registered so that attach and detach can pause and resume the loop.
      view.addOnAttachStateChangeListener(this);
    }

    public final void start() {
      running = true;
      run();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
      if (running) {
        run();
      }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
      // Cancelling on detach stops the current step; onViewAttachedToWindow restarts the chain
      // later.
      view.animate().cancel();
    }

    @Override
    public void run() {
      // The attachment check means start() on a detached view does nothing until the attach
      // callback runs.
      if (running && ViewCompat.isAttachedToWindow(view)) {
        //We want this animator to loop forever: we restart it in the end this way.
        animateStep(view.animate()
            .withEndAction(this));
      }
    }

    abstract void animateStep(ViewPropertyAnimator animator);
  }

  // Hint states as int constants
  static final class HintState {
    public static final int recentlyShown = 1;
    public static final int swipeHint = 2;
    public static final int dragHint = 3;
    public static final int none = 4;
    public static final int dismissed = 5;

    protected HintState() {
    }

    /**
     * copyStates hands out a clone, so callers cannot change this array.
     */
    private static final int[] states = {recentlyShown, swipeHint, dragHint, none, dismissed};

    /**
     * @return a copy of the values.
     */
    public static int[] copyStates() {
      return states.clone();
    }
  }
}
