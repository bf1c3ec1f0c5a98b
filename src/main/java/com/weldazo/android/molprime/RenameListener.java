package com.weldazo.android.molprime;

import android.content.DialogInterface;
import android.widget.EditText;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;

/**
 * Listener for rename operation.
 * 
 */

final class RenameListener implements DialogInterface.OnClickListener
{
	/** Parent HomePageMol instance */
	private HomePageMol homePage;
	
	/** Text edit box. */
	private final EditText eText;
	
	/** Original name. */
	private final String oldName;
	
	/** Reference to database. */
	private final Table database;
	
	/** Row index of molecule in database. */
	private final int rowIndex;

	

	/**
	 * Constructor assigns fields.
	 */
	
	RenameListener(HomePageMol h, EditText e, String s, Table t, int i) {
		homePage = h;
		eText = e;
		oldName = s;
		database = t;
		rowIndex = i;
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		String s = eText.getText().toString();

		// If the old name was null, any text, even empty, counts as a change and is saved.
		if (!s.equals(oldName)) {
			database.setString(rowIndex, homePage.nameColumn, s);
			// The table is saved before the grid is rebuilt, so the thumbnails show the new name.
			Store.instance.saveCurrent(database);
			homePage.layoutItems();
		}

		i.dismiss();
	}
}
