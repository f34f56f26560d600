package com.allalin.twixlreader.views.detail;

/**
 * What a detail page asks of the screen that shows it.
 */
public interface TWXDetailPageDelegate {
    void onDetailPageShowNavigationTools();

    void onDetailPageHideNavigationTools();

    /**
     * Sent on each tap of a page, the article images included.
     */
    void onDetailPageToggleNavigationTools();

    void onDetailPageShowShare();

    void onDetailPageShowTOC();

    void onDisableSwiping();

    void onResetSwiping();

    // true when the screen handled the link
    boolean onLoadURL(String url);
}
