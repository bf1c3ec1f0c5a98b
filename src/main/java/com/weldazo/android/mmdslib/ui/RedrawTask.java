/*
 * Timer task, run every 50 ms, that advances the pulse phase and hands the redraw to the view's
 * thread.
 */
package com.weldazo.android.mmdslib.ui;

import java.util.TimerTask;

final class RedrawTask extends TimerTask {

    ButtonGridView owner;


    RedrawTask(ButtonGridView owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.animationTick++;
        owner.post(new InvalidateRunnable(this));
    }
}
