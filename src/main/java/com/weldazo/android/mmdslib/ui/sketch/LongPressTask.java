package com.weldazo.android.mmdslib.ui.sketch;

import java.util.TimerTask;

/**
 * Timer task which runs the long-press action on the board's UI thread.
 */
final class LongPressTask extends TimerTask {

    GestureHandler handler;
    private final int index;
    private final BoardView canvas;

    LongPressTask(GestureHandler handler, int index, BoardView canvas) {
        this.handler = handler;
        this.index = index;
        this.canvas = canvas;
    }

    @Override
    public final void run() {
        // run() executes on the Timer thread, and posting to the board view moves the work onto
        // the UI thread.
        handler.activity.getBoard()
                .post(new LongPressRunnable(this, index, canvas));
    }
}
