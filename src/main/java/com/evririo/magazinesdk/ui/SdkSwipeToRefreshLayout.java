package com.evririo.magazinesdk.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Sdk version of SwipeRefreshLayout
 * with an ability to define by host app
 * plugged logic to understand if the content is scrolled to it's top
 * and only in that case allow refresh (swiping)
 * to prevent collision between scrolling and swiping
 */
public class SdkSwipeToRefreshLayout extends SwipeRefreshLayout {

    private CanChildScrollUpCallback callback;

    public SdkSwipeToRefreshLayout(Context context) {
        super(context);
    }

    public SdkSwipeToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // A callback set by the host overrides the default scroll check, so refresh starts only
        // when the host says content is at its top.
        if (callback != null) {
            return callback.canChildScrollUp();
        } else {
            return super.canChildScrollUp();
        }
    }

    public void setCanChildScrollUpCallback(CanChildScrollUpCallback callback) {
        // Passing null restores the default behavior.
        this.callback = callback;
    }

    /**
     * @see SwipeRefreshLayout#canChildScrollUp()
     */
    public interface CanChildScrollUpCallback {
        boolean canChildScrollUp();
    }
}
