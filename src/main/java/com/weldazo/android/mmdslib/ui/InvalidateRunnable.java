/*
 * Posted to the view's thread by RedrawTask, it asks the owning view to redraw.
 */
package com.weldazo.android.mmdslib.ui;

final class InvalidateRunnable implements Runnable {

    private RedrawTask task;


    InvalidateRunnable(RedrawTask owner) {
        task = owner;
    }


    @Override
    public final void run() {
        task.owner.invalidate();
    }

}
