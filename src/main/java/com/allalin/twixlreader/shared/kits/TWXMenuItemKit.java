/*
 * Enables or disables a menu item and sets its icon's opacity to match the state.
 */
package com.allalin.twixlreader.shared.kits;

import android.view.MenuItem;

public final class TWXMenuItemKit {

    private TWXMenuItemKit() {
    }

    // A disabled item is shown dimmed
    public static void setEnabled(MenuItem item, boolean enabled) {
        item.setEnabled(enabled);
        if (item.getIcon() != null) {
            // Alpha 255 is fully opaque and 90 of 255 is about 35 percent. An item without an icon
            // is only enabled or disabled.
            item.getIcon().setAlpha(enabled ? 255 : 90);
        }
    }
}
