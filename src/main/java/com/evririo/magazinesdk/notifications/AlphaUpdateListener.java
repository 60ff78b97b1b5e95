/*
 * Drives the hint shape's fade: each frame of an integer animator becomes the alpha of the view's
 * shared paint, then the view is redrawn.
 */
package com.evririo.magazinesdk.notifications;

import android.animation.ValueAnimator;

final class AlphaUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    final HintView hintView;

    AlphaUpdateListener(HintView hintView) {
        this.hintView = hintView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        hintView.paint.setAlpha((Integer) animation.getAnimatedValue());
        hintView.invalidate();
    }
}
