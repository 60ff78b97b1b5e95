/*
 * Loops a small cross-shaped nudge on the drag-hint icon. Each step animates the view to the next
 * offset in a fixed path, scaled from dp to pixels, and LoopingAnimator chains the steps.
 */
package com.evririo.magazinesdk.notifications;

import android.graphics.Point;
import android.view.View;
import android.view.ViewPropertyAnimator;

/** Animator for drag hint in notifications shortcut */
final class DragHintAnimator extends ShortcutHint.LoopingAnimator {
  final float density;
  final ShortcutHint shortcutHint;

  Point[] path = {
      new Point(0, 0),
      new Point(5, 0),
      new Point(0, 0),
      new Point(-5, 0),
      new Point(0, 0),
      new Point(0, -5),
      new Point(0, 0),
      new Point(0, 5),
  };
  /**
   * Starts at 1 because the view begins at (0, 0). It wraps to 0 after the eighth point, so one
   * loop takes 8 × 375 ms = 3 s.
   */
  int pathIndex = 1;

  DragHintAnimator(ShortcutHint shortcutHint, View view) {
    super(view);
    this.shortcutHint = shortcutHint;
    density = shortcutHint.context.getResources().getDisplayMetrics().density;
  }

  @Override
  void animateStep(final ViewPropertyAnimator animator) {
    final Point nextPoint = path[pathIndex++];
    if (pathIndex >= path.length) {
      pathIndex = 0;
    }
    animator.setDuration(375)
        .translationX(nextPoint.x * density)
        .translationY(nextPoint.y * density)
        .start();
  }

}
