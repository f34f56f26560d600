package com.allalin.twixlreader.views.detail.article.model;

import java.io.File;
import java.io.Serializable;

/**
 * An interactive element of a downloaded article, placed by its frame on the page.
 */
public class TWXTwixlElement implements Serializable {

    private int width;
    private int height;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Whether the element can be shown from the files of the downloaded article.
     */
    public boolean isValid(String fileHash, File bookDir) {
        // At this level only the size decides validity; fileHash and bookDir are not read here.
        return isValidWidthHeight();
    }

    /**
     * Zero or negative in either dimension makes the element invalid.
     */
    protected boolean isValidWidthHeight() {
        return width > 0 && height > 0;
    }
}
