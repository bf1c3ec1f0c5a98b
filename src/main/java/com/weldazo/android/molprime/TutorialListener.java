/*
 * Handles the dialog's Tutorial button by starting DrawActivity with the Sketcher class name in
 * the "sketcher" extra, and with no row or column extras.
 */
package com.weldazo.android.molprime;

import android.content.DialogInterface;
import android.content.Intent;

import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;
import com.weldazo.android.mmdslib.ui.sketch.Sketcher;

/**
 * Listener starts tutorial.
 */

final class TutorialListener implements DialogInterface.OnClickListener
{
	/** Parent HomePageMol instance */
	private HomePageMol homePage;

	

	/**
	 * Constructor assigns fields.
	 */
	
	TutorialListener(HomePageMol h) {
		homePage = h;
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		Intent intent = new Intent(homePage.getContext(), DrawActivity.class);
		
		// Uses the fully qualified class name, so renaming or moving Sketcher changes this value.
		intent.putExtra("sketcher", Sketcher.class.getName());

		homePage.getContext().startActivity(intent);
	}
}
