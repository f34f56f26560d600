package com.allalin.twixlreader.shared;

public final class TWXAppConstants {

    // Collection view modes, as recorded by analytics
    public static final String kCollectionViewModeBrowse = "browse";
    /**
     * The same word that TWXNavigator treats as opening a collection in the pager.
     */
    public static final String kCollectionViewModeDetail = "detail";

    private TWXAppConstants() {
    }
}
