/*
 * Dialog button handler that cancels its dialog, whichever button was pressed.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnClickListener {

    CancelListener(DrawActivity activity) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
