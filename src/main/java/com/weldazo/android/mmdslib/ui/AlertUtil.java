/*
 * Builds a cancelable alert dialog with the message and one OK button wired to a
 * CancelClickListener, then creates and shows it at once.
 */
package com.weldazo.android.mmdslib.ui;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Message dialogs that the user dismisses.
 */
public final class AlertUtil {
    /**
     * Shows msg in a dialog with an OK button. Must be called on the UI thread.
     */
    public static void showMessage(Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(msg);
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new CancelClickListener());
        builder.create().show();
    }
}
