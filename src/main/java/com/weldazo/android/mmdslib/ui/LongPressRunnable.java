/*
 * Runs 500 ms after a touch lands on a button and shows that button's help if the press is still
 * held there.
 */
package com.weldazo.android.mmdslib.ui;

import android.os.SystemClock;

final class LongPressRunnable implements Runnable {

    private ButtonGridView view;


    LongPressRunnable(ButtonGridView target) {
        view = target;
    }

    @Override
    public final void run() {
        // Any later move onto another button, or a release, updates lastTouchTime, so a stale
        // check fails the 490 ms test.
        if (SystemClock.uptimeMillis() - view.lastTouchTime > 490 &&
                view.pressedIndex >= 0) {
            view.listener.showHelp(((ButtonItem) view.buttons.get(view.pressedIndex)).helpText);
        }
    }
}
