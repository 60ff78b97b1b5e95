package com.evririo.magazinesdk.ui;

public interface LoadingIndicator {

    /**
     * Delegate the loading indicator hiding to the implementing view when there is any.
     */
    public void hideLoading();
}
