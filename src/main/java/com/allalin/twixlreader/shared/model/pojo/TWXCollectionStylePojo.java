/*
 * Holds a copy of six of a collection style's layout and colour values, taken once when the object
 * is built. Views can use it after the style's Realm is closed, and it doesn't see later changes
 * to the style.
 */
package com.allalin.twixlreader.shared.model.pojo;

import com.allalin.twixlreader.shared.model.realm.TWXCollectionStyle;

/**
 * A collection style detached from the store.
 */
public class TWXCollectionStylePojo {

    private final String backgroundColor;
    private final String textColor;
    private final boolean showScrollbars;
    private final String scrollDirection;
    private final int columns;
    private final int cellHeight;

    /**
     * This reads the managed style, so that style's Realm must still be open. A null style throws
     * here, which is why the adapter checks for null first.
     */
    public TWXCollectionStylePojo(TWXCollectionStyle style) {
        backgroundColor = style.getBackgroundColor();
        textColor = style.getTextColor();
        showScrollbars = style.getShowScrollbars();
        scrollDirection = style.getScrollDirection();
        columns = style.getColumns();
        cellHeight = style.getCellHeight();
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public boolean getShowScrollbars() {
        return showScrollbars;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public int getColumns() {
        return columns;
    }

    public int getCellHeight() {
        return cellHeight;
    }
}
