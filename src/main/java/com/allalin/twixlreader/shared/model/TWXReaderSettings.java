/*
 * Reads the reader's settings from the app's manifest meta-data, where each key is the setting
 * name prefixed with "twx.". One lookup returns every value as a string, and the typed getters
 * parse it: the app type from a word in any case, the cache size and tint colour as numbers. A
 * missing setting or missing meta-data reads as an empty string, which the typed getters map to a
 * default.
 */
package com.allalin.twixlreader.shared.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;

/**
 * The reader's settings, read from the meta-data of the manifest's application element.
 */
public final class TWXReaderSettings {

    /**
     * Reviewer when appType is "reviewer" in any letter case; plain otherwise.
     */
    public enum TWXAppType {
        TWXAppTypePlain,
        TWXAppTypeReviewer
    }

    private TWXReaderSettings() {
    }

    private static String setting(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get("twx." + name);
            // Values of any type, such as numbers or booleans, are returned as their text form.
            return value == null ? "" : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            // A package lookup failure is treated like a missing setting.
            return "";
        }
    }

    public static TWXAppType appType(Context context) {
        // Any other value, including a missing one, gives the plain type.
        return "reviewer".equalsIgnoreCase(setting(context, "appType")) ? TWXAppType.TWXAppTypeReviewer : TWXAppType.TWXAppTypePlain;
    }

    // A max cache size of 0 or less means there is no limit
    public static long maxCacheSize(Context context) {
        String value = setting(context, "maxCacheSize");
        // A value that isn't a whole number throws NumberFormatException.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public static int navBarTintColor(Context context) {
        String value = setting(context, "navBarTintColor");
        // The value is parsed as a long and then cut to an int, so ARGB values above
        // Integer.MAX_VALUE still fit. For example, "4294901760", which is 0xFFFF0000, becomes
        // opaque red. An unset value gives white.
        return value.isEmpty() ? Color.WHITE : (int) Long.parseLong(value);
    }

    public static String apiUrlString(Context context) {
        return setting(context, "apiUrl");
    }

    public static String apiUrlStringNew(Context context) {
        return setting(context, "apiUrlNew");
    }

    public static String appIdentifier(Context context) {
        // This comes from the package name, not from the meta-data.
        return context.getPackageName();
    }

    public static String appVersion(Context context) {
        return setting(context, "appVersion");
    }

    public static String twixlVersion(Context context) {
        return setting(context, "twixlVersion");
    }

    public static String twixlBuild(Context context) {
        return setting(context, "twixlBuild");
    }

    public static String environment(Context context) {
        return setting(context, "environment");
    }

    public static String dbEnvironment(Context context) {
        return setting(context, "dbEnvironment");
    }

    public static String applicationId(Context context) {
        return setting(context, "applicationId");
    }

    public static String fullAppName(Context context) {
        return setting(context, "fullAppName");
    }
}
