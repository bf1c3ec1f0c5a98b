/*
 * Resume in the tutorial exit dialog just cancels the dialog, so the current step stays loaded.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.DialogInterface;

final class ResumeListener implements DialogInterface.OnClickListener {
	ResumeListener(final Sketcher sketcher) { }
	@Override
	public final void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
