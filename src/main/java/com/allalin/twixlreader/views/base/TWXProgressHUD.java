package com.allalin.twixlreader.views.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.annotation.StringRes;

/**
 * One progress message at a time; dismiss does nothing when none is shown.
 */
public final class TWXProgressHUD {

    private static ProgressDialog dialog;

    private TWXProgressHUD() {
    }

    public static void showMessage(@StringRes int messageId, Context context) {
        showMessage(context.getString(messageId), context);
    }

    public static void showMessage(String message, Context context) {
        // Dismissing first keeps at most one dialog, so a new message replaces the old one instead
        // of stacking.
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        // The user cannot cancel it; it stays until dismiss is called.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // its window is already gone with its activity
            }
            // Cleared even when dismiss threw, so later calls skip a dialog whose window is gone.
            dialog = null;
        }
    }
}
