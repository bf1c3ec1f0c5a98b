package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.view.View;

/**
 * Subclasses View only to reach its protected state sets.
 */
final class StateSets extends View {

    /**
     * Private, so the class is never instantiated; only its static accessors are used.
     */
    private StateSets(Context context) {
        super(context);
    }

    public static int[] pressedEnabledStateSet() {
        return View.PRESSED_ENABLED_STATE_SET;
    }

    public static int[] emptyStateSet() {
        return View.EMPTY_STATE_SET;
    }
}
