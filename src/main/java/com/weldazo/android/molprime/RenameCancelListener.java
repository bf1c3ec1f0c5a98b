package com.weldazo.android.molprime;

import android.content.DialogInterface;

/**
 * Listener for cancelling the rename dialog.
 */

final class RenameCancelListener implements DialogInterface.OnClickListener
{

	
	/**
	 * Constructor does nothing.
	 */
	
	RenameCancelListener(HomePageMol h) {
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		// Cancelling closes the dialog without touching the table.
		i.cancel();
	}
}
