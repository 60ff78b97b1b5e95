package com.evririo.magazinesdk.interstitials;

/**
 * Offers methods that allow web view to trigger interstitials.
 */
public interface WebViewAdMediator {
    /**
     * returns number of times any Ad was displayed
     *
     * @return number of times any Ad was displayed
     */
    public int getAdDisplayedCount();

    /**
     * Triggers an interstitial
     */
    public void triggerInterstitial();
}
