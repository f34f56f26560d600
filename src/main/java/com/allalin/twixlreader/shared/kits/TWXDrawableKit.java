/*
 * Tints a drawable with one colour.
 */
package com.allalin.twixlreader.shared.kits;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class TWXDrawableKit {

    private TWXDrawableKit() {
    }

    public static void setTintColor(Drawable drawable, int color) {
        if (drawable != null) {
            // mutate keeps other drawables from the same resource untinted; SRC_IN keeps the
            // drawable's alpha.
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
}
