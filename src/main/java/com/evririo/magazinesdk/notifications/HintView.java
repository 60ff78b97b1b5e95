/*
 * Draws a filled, shadowed outline built from one of three point sets, and animates it by morphing
 * between outlines, fading its alpha and flipping it to face left or right. Every morph edits
 * currentPoints in place through PathMorphUpdater, and updatePath rebuilds the path from those
 * points and requests a redraw. The morph, alpha and scale animators live in separate fields, and
 * starting one cancels only a running animator of the same kind. The ShortcutManager is told
 * through setExpanded when a morph expands or collapses the shape.
 */
package com.evririo.magazinesdk.notifications;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.TypedValue;
import android.view.View;

import com.evririo.magazinesdk.ResourceIds;

import java.util.Arrays;

public final class HintView extends View {

    /**
     * Running morph, either a single ValueAnimator or the AnimatorSet from showAnimation; kept so
     * the next morph or a detach can cancel it.
     */
    Animator      animator;
    ValueAnimator alphaAnimator;
    ValueAnimator scaleAnimator;
    private Path       path = new Path();
    /**
     * Side the shape faces or is flipping toward; during a flip rotation still shows the old side
     * until the midpoint.
     */
    Side gravity = Side.RIGHT;
    /**
     * Degrees onDraw turns the canvas: LEFT gives 0 and RIGHT 180.
     */
    int     rotation = gravity.angle;
    float         scaleX = 1;
    /**
     * Each outline holds twelve x,y pairs in pixels: pairs 0 to 10 trace the path, and the last y
     * serves as the shape's height for vertical centering.
     */
    float[]       wideShapePoints;
    float[]       mediumShapePoints;
    float[]       narrowShapePoints;
    /**
     * A copy, never one of the outline arrays, because morphs write into it in place.
     */
    float[]       currentPoints;
    Paint         paint  = new Paint();
    ShortcutManager listener;
    private float shadowRadius;

    public HintView(Context context, ShortcutManager listener) {
        super(context);

        // initialize paint for the background
        paint.setAntiAlias(true);
        paint.setColor(android.support.v4.content.ContextCompat.getColor(getContext(), ResourceIds.ColorIds.mz_sdk_shortcut_bg_color));
        paint.setAlpha(216);
        shadowRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2.5f, getResources().getDisplayMetrics());
        paint.setShadowLayer(shadowRadius, 0, 0, Color.BLACK);
        paint.setStyle(Paint.Style.FILL);

        wideShapePoints = new float[] {
                0,
                0,
                toPixels(0.33f),
                0,
                toPixels(2),
                0,
                toPixels(2.13f),
                toPixels(1.67f),
                toPixels(4.53f),
                toPixels(50.83f),
                toPixels(4.67f),
                toPixels(52.5f),
                toPixels(4.53f),
                toPixels(54.17f),
                toPixels(2.13f),
                toPixels(103.33f),
                toPixels(2),
                toPixels(105),
                toPixels(0.33f),
                toPixels(105),
                0,
                toPixels(105),
                toPixels(4.67f),
                toPixels(105)
        };

        mediumShapePoints = new float[] {
                0,
                0,
                toPixels(9.67f),
                0,
                toPixels(13),
                0,
                toPixels(14.4f),
                toPixels(3),
                toPixels(20.93f),
                toPixels(17),
                toPixels(22.33f),
                toPixels(20),
                toPixels(20.93f),
                toPixels(23),
                toPixels(14.4f),
                toPixels(37),
                toPixels(13),
                toPixels(40),
                toPixels(9.67f),
                toPixels(40),
                0,
                toPixels(40),
                toPixels(22.33f),
                toPixels(40)
        };

        narrowShapePoints = new float[] {
                0,
                0,
                toPixels(25.33f),
                0,
                toPixels(28.67f),
                0,
                toPixels(30.07f),
                toPixels(3),
                toPixels(36.6f),
                toPixels(17),
                toPixels(38),
                toPixels(20),
                toPixels(36.6f),
                toPixels(23),
                toPixels(30.07f),
                toPixels(37),
                toPixels(28.67f),
                toPixels(40),
                toPixels(25.33f),
                toPixels(40),
                0,
                toPixels(40),
                toPixels(38),
                toPixels(40)
        };


        // set the initial shape
        currentPoints = Arrays.copyOf(wideShapePoints, wideShapePoints.length);
        updatePath();
        this.listener = listener;
    }

    /**
     * Narrows the outline at a lighter alpha when highlight is true, otherwise widens it back at
     * the resting alpha. Expansion is reported at once, but collapse only when the widening morph
     * ends uncancelled.
     */
    public final void animateHighlight(final boolean highlight) {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        // Falls from 1 to 0, the direction PathMorphUpdater measures progress in.
        ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0.0f);
        animator.setDuration(300);
        // Starting from a copy of the live points lets a morph cut short continue from where it
        // stopped.
        final float[] from = Arrays.copyOf(currentPoints, currentPoints.length);

        float[] to;
        if (highlight) {
            paint.setAlpha(178);
            to = narrowShapePoints;
            listener.setExpanded(true);
        } else {
            paint.setAlpha(216);
            to = wideShapePoints;
        }

        animator.addUpdateListener(new PathMorphUpdater(from, to));
        animator.addListener(new CancelTrackingListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // onAnimationEnd also fires after a cancel, so the flag is checked.
                if (!highlight && !cancelled) {
                    listener.setExpanded(false);
                }
            }
        });
        this.animator = animator;
        this.animator.start();
    }

    /**
     * Fades the shape in from transparent to the resting alpha.
     */
    public final void fadeIn() {
        if (alphaAnimator != null && alphaAnimator.isRunning()) {
            alphaAnimator.cancel();
        }
        // Integer values, as AlphaUpdateListener expects; 216 is the resting alpha.
        alphaAnimator = ValueAnimator.ofInt(0, 216);
        alphaAnimator.setDuration(300);
        alphaAnimator.addUpdateListener(new AlphaUpdateListener(this));
        alphaAnimator.start();
    }

    /**
     * Flips the shape to face the given side: it is scaled away horizontally and back, and
     * ScaleUpdateListener turns it at the midpoint. Does nothing when it already faces that side.
     */
    public final void animateHintSide(final Side side) {
        if (side == gravity) {
            return;
        }
        if (scaleAnimator != null && scaleAnimator.isRunning()) {
            scaleAnimator.cancel();
        }
        // Set before animating, so getGravity and a repeated call already see the target side
        // while rotation still shows the old one.
        gravity = side;
        // Keyframes at 0, 0.5 and 1 put scale 0 at the midpoint, where the rotation changes;
        // starting from the current scale continues a flip that was cut short.
        scaleAnimator = ValueAnimator.ofFloat(scaleX, 0.0f, 1.0f);
        scaleAnimator.setDuration(300);
        scaleAnimator.addUpdateListener(new ScaleUpdateListener(this));
        scaleAnimator.start();
    }

    /**
     * Attention animation: the shortcut widens, the shape swells to the medium outline and back,
     * and the shortcut narrows again only if the animation ran to its end.
     */
    public final void showAnimation() {
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        listener.setExpanded(true);
        ValueAnimator swell = ValueAnimator.ofFloat(1.0f, 0.0f);
        swell.setDuration(300);
        // The swell starts from the live points; the settle can start from mediumShapePoints
        // because an uncancelled swell leaves the live points equal to that outline.
        swell.addUpdateListener(new PathMorphUpdater(Arrays.copyOf(currentPoints, currentPoints.length), mediumShapePoints));
        ValueAnimator settle = ValueAnimator.ofFloat(1.0f, 0.0f);
        settle.setDuration(300);
        settle.addUpdateListener(new PathMorphUpdater(mediumShapePoints, wideShapePoints));
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playSequentially(swell, settle);
        animatorSet.addListener(new CollapseEndListener(this));
        this.animator = animatorSet;
        this.animator.start();
    }

    public final Side getGravity() {
        return gravity;
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the morph so it no longer edits points or reports to the listener once the view is
        // detached.
        if (animator != null && animator.isStarted()) {
            animator.cancel();
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2;
        float centerY = getHeight() / 2;
        // Scaling about the centre squeezes the shape to a line and back during a flip; rotating
        // 180 degrees about the centre turns it to face the other edge.
        canvas.scale(scaleX, 1, centerX, centerY);
        canvas.rotate(rotation, centerX, centerY);
        // Centres the shape vertically by its last y; for a 105dp outline in a 145dp view this
        // shifts it 20dp down.
        canvas.translate(0, (getHeight() - currentPoints[23]) / 2);
        canvas.drawPath(path, paint);
    }

    /**
     * Switches side at once, rotation included, without the flip animation.
     */
    public final void setGravity(Side gravity) {
        this.gravity = gravity;
        rotation = this.gravity.angle;
    }

    private float toPixels(float dpValue) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }

    /**
     * Closes the outline from currentPoints as straight edges joined by three quadratic curves,
     * one point per pair of entries; the twelfth pair is not part of the path.
     */
    final void updatePath() {
        path.reset();
        path.moveTo(currentPoints[0], currentPoints[1]);
        path.lineTo(currentPoints[2], currentPoints[3]);
        path.quadTo(currentPoints[4], currentPoints[5], currentPoints[6], currentPoints[7]);
        path.lineTo(currentPoints[8], currentPoints[9]);
        path.quadTo(currentPoints[10], currentPoints[11], currentPoints[12], currentPoints[13]);
        path.lineTo(currentPoints[14], currentPoints[15]);
        path.quadTo(currentPoints[16], currentPoints[17], currentPoints[18], currentPoints[19]);
        path.lineTo(currentPoints[20], currentPoints[21]);
        path.lineTo(currentPoints[0], currentPoints[1]);
        invalidate();
    }

    public enum Side {
        LEFT(0),
        RIGHT(180);

        int angle;

        Side(int angle) {
            this.angle = angle;
        }
    }

    /**
     * Moves currentPoints from fromPoints toward toPoints as the animator value falls from 1 to 0,
     * applying only the change since the last frame. Example: from 10, to 4, values 1, 0.6, 0: the
     * first step subtracts 6 × 0.4 = 2.4 giving 7.6, the second subtracts 3.6 giving 4.
     */
    final class PathMorphUpdater implements ValueAnimator.AnimatorUpdateListener {
        /**
         * Matches the animator's first value; an instance serves only one run.
         */
        private float   lastFraction = 1.0f;
        private float[] fromPoints;
        private float[] toPoints;

        public PathMorphUpdater(float[] fromPoints, float[] toPoints) {
            this.fromPoints = fromPoints;
            this.toPoints = toPoints;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator animation) {
            float fraction = (Float) animation.getAnimatedValue();
            for (int i = 0; i < currentPoints.length; i++) {
                currentPoints[i] -= (fromPoints[i] - toPoints[i]) * (lastFraction - fraction);
            }
            lastFraction = fraction;
            updatePath();
        }
    }

    /**
     * Records a cancel, because Android calls onAnimationEnd after onAnimationCancel as well;
     * subclasses check cancelled in onAnimationEnd to act only on a natural end. The flag is never
     * reset, so each run needs a new listener.
     */
    static class CancelTrackingListener implements Animator.AnimatorListener {
        boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
