package com.evririo.magazinesdk.ui;

import android.app.Activity;

/**
 * An object which shows Magazine content.
 *
 */
public interface MagazineHost {
    /**
     * @return Activity which shows magazine content
     */
    Activity getHostActivity();

    /**
     * @return true if "pull to refresh" option should be added on top of magazine content
     */
    boolean isPullToRefreshEnabled();
}
