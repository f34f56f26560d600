/*
 * Turns colour strings into Android colour ints.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.Color;
import android.text.TextUtils;

public final class TWXColorKit {

    private TWXColorKit() {
    }

    // "#RRGGBB" or "#AARRGGBB"; a missing or unreadable colour is white
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return Color.WHITE;
        }
        try {
            // A missing hash is added, so "FF0000" parses like "#FF0000".
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return Color.WHITE;
        }
    }
}
