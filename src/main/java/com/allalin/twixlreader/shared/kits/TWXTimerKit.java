/*
 * Measures wall-clock time from one shared start mark and logs the elapsed milliseconds at debug
 * level.
 */
package com.allalin.twixlreader.shared.kits;

import android.content.Context;

import com.allalin.twixlreader.shared.core.TWXLogger;

public final class TWXTimerKit {

    /**
     * There is one mark for the whole app. A second startTimer call replaces it, and before the
     * first call it holds 0.
     */
    private static long startTime;

    private TWXTimerKit() {
    }

    public static void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public static void printElapsed(String label, Context context) {
        TWXLogger.debug(label + ": " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
