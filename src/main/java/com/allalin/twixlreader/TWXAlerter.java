/*
 * Wraps Android AlertDialog in static helpers that show a dialog at once and return before the
 * user answers, so every result arrives only through a callback. showOkCancel builds a titled
 * two-button dialog and sends each way of closing it into the completion. The error and message
 * overloads all end in one private showMessage, first resolving a string resource id through the
 * context.
 */
package com.allalin.twixlreader;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.StringRes;

import com.allalin.twixlreader.callbacks.TWXCallback;
import com.allalin.twixlreader.callbacks.TWXCallbackCompletion;

/**
 * Dialogs. showOkCancel answers "OK" when confirmed and "CANCEL" otherwise.
 */
public final class TWXAlerter {

    /**
     * Private constructor: the class only holds static helpers and is never instantiated.
     */
    private TWXAlerter() {
    }

    /**
     * Every listener dereferences completion, so it must not be null.
     */
    public static void showOkCancel(String title, String message, Context context, String okButton, String cancelButton, final TWXCallbackCompletion completion) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.complete("OK");
                    }
                })
                .setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        completion.complete("CANCEL");
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        completion.complete("CANCEL");
                    }
                })
                .show();
    }

    public static void showError(String message, Context context) {
        // Passing null as the callback is allowed: showMessage checks for null before running it.
        showError(message, context, null);
    }

    public static void showError(@StringRes int messageId, Context context) {
        showError(context.getString(messageId), context, null);
    }

    public static void showError(String message, Context context, TWXCallback callback) {
        // Error dialogs look the same as plain messages, with no title and a single OK button.
        showMessage(message, context, callback);
    }

    public static void showMessage(@StringRes int messageId, Context context, TWXCallback callback) {
        showMessage(context.getString(messageId), context, callback);
    }

    // The callback runs once the message is dismissed
    private static void showMessage(String message, Context context, final TWXCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (callback != null) {
                            callback.callback();
                        }
                    }
                })
                .show();
    }
}
