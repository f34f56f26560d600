/*
 * Reads screen size, orientation and device details and converts pixels to dp. Sizes come from the
 * current display metrics, so most values change with rotation; the PortraitAsScaledPixels methods
 * take the min and max of width and height and give the same values in both orientations. getUUID
 * keeps its id in the "TWXDevice" preferences.
 */
package com.allalin.twixlreader.shared.kits;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.allalin.twixlreader.shared.categories.TWXUUID;

public final class TWXDeviceKit {

    private TWXDeviceKit() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * The action bar height in dp; callers scale it to pixels themselves.
     */
    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        // The theme's action bar size is resolved to pixels and divided by density, e.g. 168 px at
        // density 3 gives 56.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return Math.round(TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics()) / getDensity(context));
        }
        // Used when the theme defines no action bar size.
        return 56;
    }

    public static boolean isPhone(Context context) {
        // A smallest width of 600 dp or more counts as tablet, whatever the orientation.
        return context.getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isPortrait(Context context) {
        // Any orientation other than landscape, square or undefined included, counts as portrait.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * The screen height in dp below the action bar.
     */
    public static int getAvailableScreenHeight(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1920 px tall at density 3 is 640 dp; minus a 56 dp bar gives 584.
        return Math.round(metrics.heightPixels / metrics.density) - getActionBarHeight(context);
    }

    /**
     * A random device id, made once and kept in the app's preferences.
     */
    public static String getUUID(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("TWXDevice", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = TWXUUID.UUIDString();
            // apply writes to disk in the background, but later reads of the same preferences see
            // the new value at once.
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    public static String twxDeviceType(Context context) {
        return isPhone(context) ? "android-phone" : "android-tablet";
    }

    public static String twxDeviceModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The install date in seconds since 1970.
     */
    public static String twxInstallDate(Context context) {
        try {
            long installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            // firstInstallTime is in milliseconds, hence the division.
            return String.valueOf(installTime / 1000L);
        } catch (PackageManager.NameNotFoundException e) {
            // "0" when the package can't be found.
            return "0";
        }
    }

    public static int getScreenWidthPortraitAsScaledPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // E.g. 1080 x 1920 px at density 3: the smaller side, 1080, gives 360.
        return Math.round(Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }

    public static int getScreenHeightPortraitAsScaledPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.round(Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density);
    }
}
