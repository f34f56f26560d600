/*
 * Holds one table-of-contents entry as four strings fixed at construction; with no setters an
 * entry never changes once made, and each getter returns exactly the value passed in, null
 * included.
 */
package com.allalin.twixlreader.views.TOC;

/**
 * One entry of the table of contents.
 */
public class TWXTOCMenuItem {

    private final String title;
    private final String subTitle;
    private final String imageUrl;
    private final String contentItemId;

    public TWXTOCMenuItem(String title, String subTitle, String imageUrl, String contentItemId) {
        this.title = title;
        this.subTitle = subTitle;
        this.imageUrl = imageUrl;
        this.contentItemId = contentItemId;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getContentItemId() {
        return contentItemId;
    }
}
