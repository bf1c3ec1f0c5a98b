/*
 * Keeps the PressableView given at construction, so every run retries the load on that same view.
 */
package com.weldazo.android.mmdslib.ui;

/**
 * Posted work that calls startLoad on the view when it runs.
 */
final class RetryLoadRunnable implements Runnable {
	private PressableView view;

	RetryLoadRunnable(final PressableView view) {
		this.view = view;
	}

	@Override
	final public void run() {
		view.startLoad();
	}
}
