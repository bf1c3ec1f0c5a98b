package com.weldazo.android.molprime;

import android.content.DialogInterface;

/**
 * Listener postpones tutorial and starts a new molecule.
 */

final class TutorialLaterListener implements DialogInterface.OnClickListener
{
	/** Parent HomePageMol instance */
	private HomePageMol homePage;

	

	/**
	 * Constructor assigns fields.
	 */
	
	TutorialLaterListener(HomePageMol h) {
		homePage = h;
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		i.cancel();
		// -1 opens a new molecule. The preference is untouched, so the prompt appears again next
		// time.
		homePage.launchDrawActivity(-1);
	}
}
