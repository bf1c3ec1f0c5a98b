package com.weldazo.android.mmdslib.ui.sketch;

/**
 * Selects the pressed atom or bond (if any) and shows the long-press menu.
 */
final class LongPressRunnable implements Runnable {

    private LongPressTask task;
    private final int index;
    private final BoardView canvas;

    LongPressRunnable(LongPressTask task, int index, BoardView canvas) {
        this.task = task;
        this.index = index;
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        // A positive index is an atom and a negative one is a bond; 0 selects nothing.
        if (index > 0) {
            canvas.setSelection(index);
        } else if (index < 0) {
            canvas.setCurrentBond(-index);
        }

        task.handler.showContextMenu();
        // long-press menu mode
        task.handler.mode = 3;
    }
}
