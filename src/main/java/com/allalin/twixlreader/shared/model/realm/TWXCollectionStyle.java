/*
 * Realm model of a collection style: colours, scrollbars, scroll direction, column count and cell
 * height, with starting values for any field left unset. TWXCollectionStylePojo copies most of
 * these values for use outside Realm.
 */
package com.allalin.twixlreader.shared.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * How a collection or a search result is laid out and coloured.
 */
public class TWXCollectionStyle extends RealmObject {

    @PrimaryKey
    private String id;
    private String backgroundColor;
    private String textColor;
    /**
     * Starting values: swiping in the detail view allowed, vertical scrolling, one column and a
     * cell height of 200.
     */
    private boolean allowSwipingInDetailView = true;
    private boolean showScrollbars;
    private String scrollDirection = "vertical";
    private int columns = 1;
    private int cellHeight = 200;

    public String getId() {
        return id;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public boolean getAllowSwipingInDetailView() {
        return allowSwipingInDetailView;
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
