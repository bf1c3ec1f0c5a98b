/*
 * Holds a lazily filled, shared static table of advance widths for the printable ASCII characters,
 * for layout code to read. Callers must call loadGlyph before reading widths. The first call
 * measures all 95 characters, and every later call returns at once.
 */
package com.weldazo.android.mmdslib.layout;

import android.graphics.Paint;

import com.weldazo.android.mmdslib.geometry.PaintUtils;

/**
 * <P>
 * Advance widths of the printable ASCII characters in the sans-serif face that
 * PaintUtils.textPaint uses, in units of 1/2048 em. The index is the character minus 32, so 40
 * is 'H' and 16 to 25 are the digits.
 * </P>
 */
final class GlyphWidths {

    /**
     * Valid once loadGlyph has been called.
     */
    static float[] widths = new float[95];

    private static boolean loaded = false;

    /**
     * Makes the whole table valid, whichever index is asked for. The widths are measured once,
     * with the text paint at size 2048, so they come out in 1/2048 em directly.
     */
    static synchronized void loadGlyph(int index) {
        // loaded is set only after the loop has filled every entry, and the synchronized lock
        // keeps a second caller waiting until then, so no caller sees a half-filled table.
        if (loaded) {
            return;
        }
        Paint paint = PaintUtils.textPaint(2048.0f, 0);
        for (int i = 0; i < widths.length; i++) {
            // Index i maps back to character i + 32, so 0 is the space and 94 is '~'.
            widths[i] = paint.measureText(String.valueOf((char) (i + 32)));
        }
        loaded = true;
    }
}
