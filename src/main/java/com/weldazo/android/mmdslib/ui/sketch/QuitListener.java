/*
 * Closes the drawing activity with saving when Quit is chosen in the tutorial exit dialog, then
 * dismisses the dialog.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.content.DialogInterface;

final class QuitListener implements DialogInterface.OnClickListener {
	private Sketcher sketcher;

	QuitListener(final Sketcher sketcher) {
		this.sketcher = sketcher;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		sketcher.activity.close(true);
		dialog.dismiss();
	}
}
