package com.allalin.twixlreader.shared.model;

import com.allalin.twixlreader.shared.model.pojo.TWXContentItemPojo;

import java.util.ArrayList;
import java.util.List;

/**
 * One rendered line of a collection: the items shown side by side.
 */
public class TWXLine {

    /**
     * The list is mutable and handed out as is; callers fill the line through getItems.
     */
    private final List<TWXContentItemPojo> items = new ArrayList<>();

    public List<TWXContentItemPojo> getItems() {
        return items;
    }
}
