/*
 * An immutable event handed to observers: a name, such as one of the constants below, and the id
 * of the content item it concerns.
 */
package com.allalin.twixlreader.shared.model;

/**
 * What observers of TWXObservableObject are told: a named event about one content item.
 */
public class TWXNotification {

    /**
     * Observers compare a notification's name against these values to tell the events apart.
     */
    public static final String kContentItemDownloaded = "contentItemDownloaded";
    public static final String kContentItemDownloadFailed = "contentItemDownloadFailed";
    public static final String kCoverImageDownloaded = "coverImageDownloaded";

    private final String name;
    private final String contentItemId;

    public TWXNotification(String name, String contentItemId) {
        this.name = name;
        this.contentItemId = contentItemId;
    }

    public String getName() {
        return name;
    }

    public String getContentItemId() {
        return contentItemId;
    }
}
