/*
 * Dialog button handler that calls the static Selection.clear(), finishes the activity, then
 * dismisses the dialog, whichever button was pressed.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.DialogInterface;
import com.weldazo.android.mmdslib.datasheet.Selection;

final class ExitListener implements DialogInterface.OnClickListener {

    private DrawActivity activity;

    ExitListener(DrawActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Selection.clear();
        activity.finish();
        dialog.dismiss();
    }
}
