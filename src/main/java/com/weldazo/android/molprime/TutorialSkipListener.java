/*
 * Handles the Skip Tutorial button: it saves the "finishedTutorial" preference that editMolecule
 * checks, so the prompt is not shown again, then opens a new molecule.
 */
package com.weldazo.android.molprime;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.weldazo.android.mmdslib.AppState;

/**
 * Listener suppresses tutorial.
 */

final class TutorialSkipListener implements DialogInterface.OnClickListener
{
	/** Parent HomePageMol instance */
	private HomePageMol homePage;

	

	/**
	 * Constructor assigns fields.
	 */
	
	TutorialSkipListener(HomePageMol h) {
		homePage = h;
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		i.cancel();

		SharedPreferences.Editor ed = AppState.preferences.edit();
		ed.putBoolean("finishedTutorial", true);
		// The commit must run before the launch so the saved flag already suppresses the prompt on
		// the next new molecule.
		ed.commit();
		
		homePage.launchDrawActivity(-1);
	}
}
