/*
 * Passes the message straight to AlertUtil.showMessage, so it gets the same cancelable dialog with
 * a single OK button.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;

/**
 * Information for the user, such as a formula and weight, shown in a dialog.
 */
public final class Messages {
    /**
     * Shows msg, which may span several lines, in a dialog with an OK button. Must be called on
     * the UI thread.
     */
    public static void show(Context context, String msg) {
        AlertUtil.showMessage(context, msg);
    }
}
