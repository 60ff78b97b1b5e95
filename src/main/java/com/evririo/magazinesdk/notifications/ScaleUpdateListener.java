/*
 * Applies each frame of the flip as the view's horizontal scale, and from the halfway point
 * switches the drawn rotation to the new side while the shape is thinnest.
 */
package com.evririo.magazinesdk.notifications;

import android.animation.ValueAnimator;

final class ScaleUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final HintView hintView;

    ScaleUpdateListener(HintView hintView) {
        this.hintView = hintView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        hintView.scaleX = (Float) animation.getAnimatedValue();
        if (animation.getAnimatedFraction() >= 0.5f) {
            hintView.rotation = hintView.gravity.angle;
        }
        hintView.invalidate();
    }
}
