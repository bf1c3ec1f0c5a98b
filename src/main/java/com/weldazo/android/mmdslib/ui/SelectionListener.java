package com.weldazo.android.mmdslib.ui;

/**
 * Used for receiving notification that the selection status has changed.
 */
public interface SelectionListener {

    /**
     * Notification that 'pressable' graphic's selection state has changed.
     */
    void onSelectionChanged(PressableView pressable, boolean selected);

    /**
     * Called when pressable is opened. onClose is its counterpart.
     */
    void onOpen(PressableView pressable);

    void onClose(PressableView pressable);
}
