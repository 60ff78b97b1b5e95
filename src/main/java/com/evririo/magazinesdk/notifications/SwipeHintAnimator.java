/*
 * Loops a one-second swipe motion on the swipe-hint icon. Each step jumps the view back to its
 * start translation and rotation, then animates to the end values, and LoopingAnimator chains the
 * steps.
 */
package com.evririo.magazinesdk.notifications;

import android.view.View;
import android.view.ViewPropertyAnimator;

/** Animator for swipe hint in notifications shortcut */
final class SwipeHintAnimator extends ShortcutHint.LoopingAnimator {
  final View animatedView;
  final float startX, endX;
  final float startRotation, endRotation;
  final ShortcutHint shortcutHint;

  SwipeHintAnimator(ShortcutHint shortcutHint, View view, View animatedView, float startX, float startRotation, float endX,
      float endRotation) {
    super(view);
    this.shortcutHint = shortcutHint;
    this.animatedView = animatedView;
    this.startX = startX;
    this.startRotation = startRotation;
    this.endX = endX;
    this.endRotation = endRotation;
  }

  @Override
  void animateStep(final ViewPropertyAnimator animator) {
    // Resetting first makes every loop sweep in one direction only, with no return trip.
    animatedView.setTranslationX(startX);
    animatedView.setRotation(startRotation);
    animator.setDuration(1000)
        .translationX(endX)
        .rotation(endRotation)
        .start();
  }

}
