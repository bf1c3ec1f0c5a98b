package com.weldazo.android.mmdslib.ui;

import android.graphics.Bitmap;
import android.os.AsyncTask;

final class RenderTask extends AsyncTask {
	private PressableView view;

	RenderTask(final PressableView view) {
		this.view = view;
	}

	/**
	 * PressableView.loadCount counts renders in progress; it is changed only while holding
	 * PressableView.lock.
	 */
	private Bitmap renderMolecule() {
		// Track loads on the molecule display.
		synchronized(PressableView.lock) { 
			PressableView.loadCount++; 
		}
		
		// Create the icon.
		Bitmap icon = view.createIcon(view.bubbleWidth, view.bubbleHeight);
		
		// Decrease count to track loads on molecule display.
		synchronized(PressableView.lock) { 
			PressableView.loadCount--; 
		}
		return icon;
	}

	@Override
	protected final void onPreExecute() {
	}

	@Override
	final protected Object doInBackground(Object... params) {
		// Runs on a background thread; the bitmap is handed to onPostExecute on the UI thread.
		return renderMolecule();
	}

	@Override
	final protected void onPostExecute(Object result) {
		// Store the new icon in the view object, now that it is
        // ready to use.
		view.icon = (Bitmap)result;
	
		// A null icon is still stored, but it does not trigger a redraw.
		if (view.icon != null) {
			view.invalidate();
		}
	}
}
