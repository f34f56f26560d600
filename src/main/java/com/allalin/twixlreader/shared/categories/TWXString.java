package com.allalin.twixlreader.shared.categories;

public final class TWXString {

    private TWXString() {
    }

    // Strips the given string from both ends, as often as it occurs there: "/3/" by "/" gives "3"
    public static String trimStringByString(String string, String trim) {
        // An empty trim would match the start forever, so it returns the string unchanged, as it
        // does for null.
        if (string == null || trim == null || trim.isEmpty()) {
            return string;
        }
        while (string.startsWith(trim)) {
            string = string.substring(trim.length());
        }
        // The ends are stripped whole: "///" by "/" gives "".
        while (string.endsWith(trim)) {
            string = string.substring(0, string.length() - trim.length());
        }
        return string;
    }

    /**
     * Turns null into "" and leaves any other string as it is.
     */
    public static String safeEmptyString(String string) {
        return string == null ? "" : string;
    }
}
