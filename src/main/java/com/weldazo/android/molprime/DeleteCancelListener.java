package com.weldazo.android.molprime;

import android.content.DialogInterface;

/**
 * Listener for cancelling the delete dialog.
 */

final class DeleteCancelListener implements DialogInterface.OnClickListener
{

	
	/**
	 * Constructor does nothing.
	 */
	
	DeleteCancelListener(HomePageMol h) {
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		// Closes the dialog; nothing is deleted.
		i.cancel();
	}
}
