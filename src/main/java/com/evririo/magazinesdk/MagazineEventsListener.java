package com.evririo.magazinesdk;

import com.evririo.magazinesdk.utils.KeepClass;

/**
 * Told by the magazine page of its progress and of the user's clicks.
 */
public interface MagazineEventsListener extends KeepClass {
    void onInitFeedsLoaded();

    void onContentDisplayed();

    /**
     * @return true when the host handled the click and the page must not open the article
     */
    boolean onArticleClicked(String description);
}
