/*
 * Checks whether a whole string matches Android's built-in email address pattern, and treats null
 * as not valid.
 */
package com.allalin.twixlreader.shared.kits;

import android.util.Patterns;

public final class TWXMailKit {

    private TWXMailKit() {
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
