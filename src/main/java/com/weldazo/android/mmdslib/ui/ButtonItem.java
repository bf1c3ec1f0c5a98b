/*
 * Holds one button's id, icon, help text, grid cell, hit bounds and pressed and notched flags.
 */
package com.weldazo.android.mmdslib.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

final class ButtonItem {
    int buttonId;
    Bitmap icon;
    String helpText;
    int row;
    int column;
    RectF bounds;
    boolean pressed;
    boolean notched;
}
