package com.weldazo.android.mmdslib.ui;

final class RedrawRunnable implements Runnable {
	private RedrawTask2 task;
	private final PressableView view;

	RedrawRunnable(RedrawTask2 task, final PressableView view) {
		this.task = task;
		this.view = view; 
	}

	@Override
	final public void run() {
		// loadTask is cleared before onSelectionChanged runs, so no redraw is recorded as pending during
		// the layout.
		task.owner.loadTask = null;
		task.owner.listener.onSelectionChanged(view, true);
	}
}
