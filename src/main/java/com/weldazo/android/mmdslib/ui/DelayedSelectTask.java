/*
 * Timer-side half of a delayed selection: run only posts a DelayedSelectRunnable, which reads
 * owner later on the UI thread. Because owner is neither final nor private, its value at that
 * later moment is the one used.
 */
package com.weldazo.android.mmdslib.ui;

import java.util.TimerTask;

/**
 * Delivers a tap's delayed selection notice from a timer thread; owner holds the loadTask and
 * listener that the notice uses.
 */
final class DelayedSelectTask extends TimerTask {
	private final PressableView view;
	PressableView owner;
	DelayedSelectTask(final PressableView owner, final PressableView view) {
		this.owner = owner; 
		this.view = view;
	}

	@Override
	final public void run() {
		// Timer threads must not touch views, so the work is posted to the view's UI thread.
		view.post(new DelayedSelectRunnable(this, view));
	}
}
