/*
 * Draws a row of dots, one per entry in dotColors, centred in the view. Their shared radius pulses
 * between zero and a resource radius, driven by an endlessly reversing ValueAnimator. Each
 * animator frame stores the radius and requests a redraw, and layout computes where the first dot
 * sits. Making the view visible picks new random colours from a resource palette and starts the
 * animator. Hiding or detaching the view cancels it.
 */
package com.evririo.magazinesdk.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import com.evririo.magazinesdk.ResourceIds;
import com.evririo.magazinesdk.utils.DebugLog;

import java.util.Random;

/**
 * View of loading animation, which is shown in all UI elements
 * as a cue that they are still loading some data.
 */
public class DotsLoadingView extends View implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Animator object which powers the underlying animation.
     */
    public ValueAnimator animator;
    private static final String TAG = DotsLoadingView.class.getSimpleName();
    private float currentRadius;
    private float dotRadius;
    private int[] palette;
    /**
     * The length of this array decides how many dots are drawn and how wide the row is.
     */
    private int[] dotColors = new int[3];
    private Paint paint = new Paint();
    private PointF startPoint = new PointF();
    private PointF drawPoint = new PointF();

    public DotsLoadingView(Context context) {
        super(context);
        init();
    }

    public DotsLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DotsLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        Resources res = getResources();
        // The palette must not be empty, or nextInt in shuffleColors throws.
        palette = res.getIntArray(ResourceIds.ArrayIds.mz_sdk_animated_dots_palette);
        shuffleColors();

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        dotRadius = res.getDimension(ResourceIds.DimenIds.mz_sdk_animated_dot_radius);

        // The radius grows from 0 to dotRadius in 500 ms, then shrinks back, repeating forever.
        animator = ValueAnimator.ofFloat(0, dotRadius);
        animator.setDuration(500);
        animator.addUpdateListener(this);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
    }

    private void shuffleColors() {
        Random rnd = new Random();
        for (int i = 0; i < dotColors.length; i++) {
            int colorIx = rnd.nextInt(palette.length);
            dotColors[i] = palette[colorIx];
        }
    }

    /**
     * Start the animation manually.
     */
    public final void startAnimation() {
        // Unlike setVisibility, this keeps the current colours.
        if (getVisibility() == VISIBLE) {
            if (!animator.isRunning()) {
                animator.start();
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        currentRadius = (float) animation.getAnimatedValue();
        DebugLog.info(TAG, "onAnimationUpdate: mCurrentRadius=" + currentRadius);
        // postInvalidate works from any thread, and onDraw then uses the stored radius.
        postInvalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        DebugLog.info(TAG, "onDetachedFromWindow()");
        if (animator.isRunning()) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawPoint.set(startPoint);
        for (int i = 0; i < dotColors.length; i++) {
            paint.setColor(dotColors[i]);
            canvas.drawCircle(drawPoint.x, drawPoint.y, currentRadius, paint);
            // Centres are four radii apart: one full dot plus one dot-sized gap.
            drawPoint.x += dotRadius * 4;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Example with dotRadius 10 and three dots: the two terms are 40 and 40. The first centre
        // goes 40 left of the middle, so the centres sit at middle-40, middle and middle+40.
        float ballFullWidth = 2 * dotColors.length * dotRadius - 2 * dotRadius;
        float spacingWidth = 2 * (dotColors.length - 1) * dotRadius;
        startPoint.x = (right - left) / 2 - (ballFullWidth + spacingWidth) / 2;
        startPoint.y = (bottom - top) / 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Colours are reshuffled only when a new run starts, not on repeated VISIBLE calls.
        if (visibility == VISIBLE) {
            if (!animator.isRunning()) {
                shuffleColors();
                animator.start();
            }
        } else {
            if (animator.isRunning()) {
                animator.cancel();
            }
        }
    }
}
