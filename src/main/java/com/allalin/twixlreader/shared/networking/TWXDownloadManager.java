package com.allalin.twixlreader.shared.networking;

/**
 * Kinds of content downloads: offline downloads the user asked for, and low-priority fetches of
 * the pages ahead.
 */
public final class TWXDownloadManager {

    /**
     * Keep the two values distinct; downloads are told apart by this number.
     */
    public static final int kDownloadTypeOffline = 0;
    /**
     * The detail page uses this type to fetch an item it is about to show.
     */
    public static final int kDownloadTypeLow = 1;

    private TWXDownloadManager() {
    }
}
