/*
 * Collapses the shortcut when the attention animation finishes, telling the manager it is no
 * longer expanded unless the run was cancelled first.
 */
package com.evririo.magazinesdk.notifications;

import android.animation.Animator;

final class CollapseEndListener extends HintView.CancelTrackingListener {

    final HintView hintView;

    CollapseEndListener(HintView hintView) {
        this.hintView = hintView;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        if (!cancelled) {
            hintView.listener.setExpanded(false);
        }
    }
}
