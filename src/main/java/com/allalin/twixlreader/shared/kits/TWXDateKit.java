/*
 * Tells whether a date lies after the current time; null counts as not in the future.
 */
package com.allalin.twixlreader.shared.kits;

import java.util.Date;

public final class TWXDateKit {

    private TWXDateKit() {
    }

    public static boolean twxIsInTheFuture(Date date) {
        return date != null && date.after(new Date());
    }
}
