/*
 * Mirrors every message to logcat under one tag and into an in-memory tail of the newest log text;
 * all writes go through append, and getLogText reads under the same lock, so a reader never sees a
 * half-written line.
 */
package com.allalin.twixlreader.shared.core;

import android.util.Log;

/**
 * Logs to logcat and keeps the most recent log text, which a problem report sends along.
 */
public final class TWXLogger {

    private static final String TAG = "Reader";
    /**
     * Counted in chars of the buffer; anything older than this is cut from the front.
     */
    private static final int kMaxLogText = 64 * 1024;
    private static final StringBuilder logText = new StringBuilder();

    private TWXLogger() {
    }

    public static void info(String message) {
        Log.i(TAG, message);
        append("I", message);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
        append("D", message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
        append("E", message);
    }

    public static void error(Throwable throwable) {
        error(String.valueOf(throwable), throwable);
    }

    public static void error(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
        append("E", message + ": " + throwable);
    }

    public static String getLogText() {
        synchronized (logText) {
            return logText.toString();
        }
    }

    private static void append(String level, String message) {
        synchronized (logText) {
            logText.append(level).append(' ').append(message).append('\n');
            if (logText.length() > kMaxLogText) {
                // Trims from the start so the newest lines stay; a length of 65600 removes the
                // first 64 chars, possibly in the middle of a line.
                logText.delete(0, logText.length() - kMaxLogText);
            }
        }
    }
}
