/*
 * Reads and writes two user settings in a private preferences file: the last email entered for
 * problem reports, and whether analytics data is sent. It also reports the status bar height from
 * the system's resources.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the user changes, kept in the app's shared preferences.
 */
public final class TWXPreferences {

    private TWXPreferences() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("TWXPreferences", Context.MODE_PRIVATE);
    }

    public static String lastReportAProblemEmail(Context context) {
        // Returns an empty string until the user has saved an email.
        return preferences(context).getString("lastReportAProblemEmail", "");
    }

    public static void setLastReportAProblemEmail(String email, Context context) {
        // apply saves in the background, but a read straight afterwards already sees the new value
        // in memory.
        preferences(context).edit().putString("lastReportAProblemEmail", email).apply();
    }

    public static boolean sendAnalyticsData(Context context) {
        // Analytics stay on until the user turns them off.
        return preferences(context).getBoolean("sendAnalyticsData", true);
    }

    public static void setSendAnalyticsData(boolean sendAnalyticsData, Context context) {
        preferences(context).edit().putBoolean("sendAnalyticsData", sendAnalyticsData).apply();
    }

    // The height of the system's status bar in pixels
    public static int systemBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the system defines no such dimension, and the height is
        // then 0.
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }
}
