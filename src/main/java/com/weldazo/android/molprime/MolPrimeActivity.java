package com.weldazo.android.molprime;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.layout.Palette;

/**
 * Main home page.
 */

public class MolPrimeActivity extends Activity
{	
	/** Last seen save count of the data store, for updating. */
	
	private	int		lastSaveCount = 0;


	
	/**
	 * Called when app is first opened.
	 */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before anything reads AppState.preferences.
		AppState.init(this);
		Palette.initialize();
		
		MolPrimeDataStore s = new MolPrimeDataStore(this);

		// Both singletons must be set before setContentView, since inflating the layout builds
		// HomePageMol, which reads Store.instance.
		Store.instance = s;
		MolPrimeDataStore.typedInstance = s;

		setContentView(R.layout.main);
	}

	/**
	 * Handles key presses when no dialogs are open.
	 */
	
	@Override
	public boolean onKeyDown(int k, KeyEvent e) {
		if (k == KeyEvent.KEYCODE_BACK) {
			finish();
		} else if (k == KeyEvent.KEYCODE_MENU) {
			HomePageMol p = findViewById(R.id.molPrimeHomePage);
			p.toggleSelectedMenu();
		} else {
			// Other keys, such as volume, get their default handling.
			return super.onKeyDown(k, e);
		}

		return true;
	}

	/**
	 * Called when action is visible onscreen.
	 */
	
	@Override
	public void onResume() {
		super.onResume();

		// The grid is rebuilt only when the store has saved since the last resume; the first
		// layout happens in the HomePageMol constructor.
		if (Store.instance.getSaveCount() > lastSaveCount) {
			lastSaveCount = Store.instance.getSaveCount();

			HomePageMol g = findViewById(R.id.molPrimeHomePage);
			g.layoutItems();
		}
	}

	/**
	 * Called when the activity is stopped.
	 */
	
	@Override
	public void onStop() {
		super.onStop();
	}
}
