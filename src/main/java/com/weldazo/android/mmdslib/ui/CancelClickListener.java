/*
 * Dialog button listener that cancels its dialog, whatever button index was clicked.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.DialogInterface;

final class CancelClickListener implements android.content.DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
    }
}
