/*
 * Looks up a string resource by id in the given context's resources, in the device's current
 * locale.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.support.annotation.StringRes;

public final class TWXTranslationKit {

    private TWXTranslationKit() {
    }

    public static String translate(Context context, @StringRes int resId) {
        return context.getResources().getString(resId);
    }
}
