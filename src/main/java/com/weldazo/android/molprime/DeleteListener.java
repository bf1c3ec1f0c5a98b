package com.weldazo.android.molprime;

import android.content.DialogInterface;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;

/**
 * Listener for delete operation.
 * 
 */

final class DeleteListener implements DialogInterface.OnClickListener
{
	/** Parent HomePageMol instance */
	private HomePageMol homePage;
	
	/** Row index of molecule in database. */
	private final int rowIndex;
	
	

	/**
	 * Constructor assigns fields.
	 */
	
	DeleteListener(HomePageMol h, int i) {
		homePage = h;
		rowIndex = i;
	}

	/**
	 * Handles button click.
	 */
	
	@Override
	public final void onClick(DialogInterface i, int j) {
		Table e = Store.instance.getCurrent();
		
		// Rows may have changed while the dialog was open, so the index is checked against the
		// current table.
		if (rowIndex < 0 || rowIndex >= e.getRowCount()) {
			// no change
		} else {
			e.deleteRow(rowIndex);
			// The table is saved, then the grid is rebuilt so the deleted row disappears.
			Store.instance.saveCurrent(e);
			homePage.layoutItems();
		}
	}
}
