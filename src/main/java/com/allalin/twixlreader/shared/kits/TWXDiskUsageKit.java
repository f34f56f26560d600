/*
 * Formats byte counts for display with one decimal, in steps of 1024.
 */
package com.allalin.twixlreader.shared.kits;

import java.util.Locale;

public final class TWXDiskUsageKit {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    private TWXDiskUsageKit() {
    }

    // 1536 gives "1.5 KB"
    public static String readableFileSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
        }
        // The unit is the whole part of the log to base 1024, e.g. 5000000 gives 2 and "4.8 MB";
        // sizes past TB stay in TB.
        int unit = Math.min(UNITS.length - 1, (int) (Math.log10(bytes) / Math.log10(1024)));
        return String.format(Locale.US, "%.1f %s", bytes / Math.pow(1024, unit), UNITS[unit]);
    }
}
