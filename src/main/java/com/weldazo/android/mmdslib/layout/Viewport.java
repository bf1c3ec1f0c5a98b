package com.weldazo.android.mmdslib.layout;

import android.graphics.Paint;
import com.weldazo.android.mmdslib.geometry.PaintUtils;

/**
 * <P>
 * This class provides a view transform that maps from world coordinates to
 * screen coordinates.
 * </P>
 */
public class Viewport {

    /**
     * Pixels per world unit. Only zoom changes it, and zoom leaves the offsets alone.
     */
    private float scale;
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private float textSize = 0.0f;
    private Paint textPaint = null;

    /**
     * <P>
     * Creates an empty view transform with a given scale factor.
     * </P>
     * 
     * @param scale
     *            scale factor for view
     */
    public Viewport(float scale) {
        this.scale = scale;
    }

    /**
     * <P>
     * Returns the scale for the view.
     * </P>
     * 
     * @return scale factor
     */
    public float getScale() {
        return scale;
    }

    /**
     * <P>
     * Linearly transforms the x coordinate from world to screen coordinates.
     * </P>
     * 
     * @param x
     *            x world coordinate
     * @return x screen coordinate
     */
    public float toScreenX(float x) {
        // Example: scale 2, offsetX 5 and x 3 give 11.
        return (scale * x) + offsetX;
    }

    /**
     * <P>
     * Linearly translates the origin by a give vector.
     * </P>
     * 
     * @param tx
     *            translation x component
     * @param ty
     *            translation y component
     */
    public void translate(float tx, float ty) {
        // Adds to the current offset, whereas setOffset replaces it.
        offsetX += tx;
        offsetY += ty;
    }

    /**
     * <P>
     * Measures the rendering of the given string at a given text size and
     * returns [ width, ascent, descent ] in pixels.
     * </P>
     * 
     * @param text
     *            string to measure
     * @param size
     *            text size
     * @return text metrics in pixels
     */
    public float[] measureText(String text, float size) {
        // The paint is built on first use and rebuilt only when the requested size differs from
        // the last one used.
        if (textPaint == null || textSize != size) {
            this.textSize = size;
            this.textPaint = PaintUtils.textPaint(textSize, 0);
        }

        float width = textPaint.measureText(text);
        // The descent is taken as 0.3 of the ascent.
        float ascent = PaintUtils.reducedAscent(textPaint);
        float descent = 0.3f * ascent;

        return new float[] { width, ascent, descent };
    }

    /**
     * <P>
     * Linearly transforms the y coordinate from world to screen coordinates.
     * </P>
     * 
     * @param y
     *            y world coordinate
     * @return y screen coordinate
     */
    public float toScreenY(float y) {
        // Screen y grows downward, so world y is subtracted. Example: scale 2, offsetY 100 and y
        // 10 give 80.
        return offsetY - (scale * y);
    }

    /**
     * <P>
     * Sets the absolute offset of the view from the origin.
     * </P>
     * 
     * @param offsetX
     *            x offset
     * @param offsetY
     *            y offset
     */
    public void setOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    /**
     * <P>
     * Zooms the current view.
     * </P>
     * 
     * @param factor
     *            scale zoom factor
     */
    public void zoom(float factor) {
        // Zooming multiplies, so zoom(2) then zoom(0.5) restores the scale. A factor of 0 cannot
        // be undone.
        this.scale *= factor;
    }
}
