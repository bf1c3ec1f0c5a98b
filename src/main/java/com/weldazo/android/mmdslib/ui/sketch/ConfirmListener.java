/*
 * Dialog button handler that calls the activity's close with true, the same call the main menu's
 * save button makes, then dismisses the dialog.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.DialogInterface;

final class ConfirmListener implements DialogInterface.OnClickListener {

    private DrawActivity activity;

    ConfirmListener(DrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.close(true);
        dialog.dismiss();
    }
}
