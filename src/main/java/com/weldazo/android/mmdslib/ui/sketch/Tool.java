/*
 * Abstract base for touch-driven drawing tools. It keeps the owning activity and declares
 * callbacks for entering the tool, for press, drag, release and cancel of motion events, and for
 * layout changes.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.view.MotionEvent;

public abstract class Tool {

    protected DrawActivity activity;

    public Tool(DrawActivity activity) {
        this.activity = activity;
    }

    public abstract void onEnter();

    public abstract void onPress(MotionEvent event);

    public abstract void onDrag(MotionEvent event);

    /**
     * Returns true unless a subclass overrides it.
     */
    public boolean allowsSwitch() {
        return true;
    }

    public abstract void onLayoutChanged();

    public abstract void onRelease(MotionEvent event);

    public abstract void onCancel(MotionEvent event);
}
