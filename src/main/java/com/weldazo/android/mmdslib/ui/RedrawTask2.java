package com.weldazo.android.mmdslib.ui;

import java.util.TimerTask;

/**
 * Schedules a redraw of view from a timer thread; owner holds the loadTask and listener that the
 * redraw uses.
 */
final class RedrawTask2 extends TimerTask {
	private final PressableView view;
	PressableView owner;
	RedrawTask2(final PressableView owner, final PressableView view) {
		this.owner = owner; 
		this.view = view;
	}

	@Override
	final public void run() {
		// Timer threads must not touch views, so the work is posted to the view's UI thread.
		view.post(new RedrawRunnable(this, view));
	}
}
