package com.evririo.magazinesdk.ui;

import android.net.Uri;
import android.webkit.ValueCallback;

/**
 * POJO holding callback objects which need to be kept
 * so they can be called when results
 * from activity for file selection arrive.
 */
final class FileChooserCallbacks {
    ValueCallback<Uri> fileCallback;
    ValueCallback<Uri[]> filePathsCallback;

    public FileChooserCallbacks(ValueCallback<Uri[]> callback) {
        // Only the array-based callback is filled by this constructor; the single-file one stays
        // null.
        this.fileCallback = null;
        this.filePathsCallback = callback;
    }
}
