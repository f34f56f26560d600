/*
 * Converts density-independent sizes to pixels using the screen's density factor, and applies the
 * converted values as margins or padding.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class TWXPixelKit {

    private TWXPixelKit() {
    }

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    // dp to pixels
    public static int scaledPixel(int dp, Context context) {
        // The result is rounded to the nearest pixel: 10 dp at density 2.625 gives 26.25, so 26,
        // and 16 dp at 1.5 gives 24.
        return Math.round(dp * getDensity(context));
    }

    public static void setScaledMargins(ViewGroup.MarginLayoutParams params, int left, int top, int right, int bottom, Context context) {
        // Each side is converted separately, so callers pass all four values in dp.
        params.setMargins(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context));
    }

    public static void setScaledPadding(View view, int left, int top, int right, int bottom, Context context) {
        view.setPadding(scaledPixel(left, context), scaledPixel(top, context), scaledPixel(right, context), scaledPixel(bottom, context));
    }
}
