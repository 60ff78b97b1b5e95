package com.evririo.magazinesdk.ui;

import android.content.Intent;
import android.view.View;

/**
 * A view which contains and displays magazine contents.
 */
public interface MagazineView {

	/**
	 * Handles Back: leaves full screen or steps back to the previous internal url.
	 * @return true if it did so (without closing the host activity)
	 */
	public boolean handleBack();

    /**
     * The view is about to be shown (visible)
     */
	public void onResume();

    /**
     * The view was hidden (invisible)
     */
	public void onPause();

    /**
     * The view is no longer used
     */
	public void onDestroy();


    /**
     * @param url final url will be constructed from it
     */
    void loadUrl(String url);


    /**
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    void onActivityResult(int requestCode, int resultCode, Intent intent);

    /**
     * Get the actual view. There are no guaranties it is a WebView.
     *
     * @return
     */
    View getView();
}
