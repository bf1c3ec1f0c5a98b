/*
 * UI-thread half of a delayed selection: after a DelayedSelectTask fires, it reports view to the
 * task owner's listener with true, meaning selected.
 */
package com.weldazo.android.mmdslib.ui;

final class DelayedSelectRunnable implements Runnable {
	private DelayedSelectTask task;
	private final PressableView view;

	DelayedSelectRunnable(DelayedSelectTask task, final PressableView view) {
		this.task = task;
		this.view = view; 
	}

	@Override
	final public void run() {
		// loadTask is cleared before onSelectionChanged runs, so a later startLoad can begin a new
		// icon load.
		task.owner.loadTask = null;
		task.owner.listener.onSelectionChanged(view, true);
	}
}
