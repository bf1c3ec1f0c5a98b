package com.weldazo.android.mmdslib.ui;

import android.graphics.Bitmap;
import android.view.View;

import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.layout.RenderParams;

/** A single row of a RowListView. */
final class Row {
    /**
     * Position and size of the row, set by RowListView.onLayout and read by onDraw; all zero
     * before the first layout.
     */
    int left;
    int top;
    int width;
    int height;
    int spacerHeight = 0;
    String label = null;         // text in the first column
    Bitmap icon = null;
    int verticalAlign = -1;      // 0=center, -1=top, 1=bottom

    int extraFlags = 0;
    String value = null;         // text in the second column
    String hint = null;

    Molecule graphic = null;
    RenderParams renderParams = null;

    View view = null;
    int viewAlign = 0;

    String title = null;         // centered text with underline
    Row() {}
}
