package com.evririo.magazinesdk.ui;

/**
 * Told when the page opens a video in full screen and when it closes it.
 */
public interface FullScreenVideoCallback {
    void onFullScreenOpened();

    void onFullScreenClosed();
}
