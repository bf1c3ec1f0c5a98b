package com.weldazo.android.mmdslib.geometry;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/**
 * Paint utilities for simplified setup of frequently used Paint types.
 */
public final class PaintUtils {
    /**
     * Global factor for scaled(). With scale 1.5, scaled(10) gives 15.
     */
    public static float scale = 1;
    public static int screenLongSide = 0;
    public static int screenShortSide = 0;

    /**
     * Scales a dimension by the current scale factor, rounded to the nearest integer.
     * @param scalable a dimension to be scaled
     * @return the scaled dimension
     */
    public static int scaled(int scalable) {
        return Math.round(scalable * scale);
    }

    /**
     * Returns 80% of the ascent of the text paint.
     * @param textPaint the text paint
     * @return the reduced ascent
     */
    public static float reducedAscent(Paint textPaint) {
        // Paint.ascent() is negative (above the baseline), so negating gives a positive height.
        return -textPaint.ascent() * 0.8f;
    }

    /**
     * Changes the high byte of an integer RGB number to FF.
     */
    public static int opaqueColor(int color) {
        // XOR toggles the alpha byte. For example, 0x00336699 becomes 0xFF336699.
        return 0xff000000 ^ color;
    }

    /**
     * Converts a floating point RGB triplet to an integer without an alpha byte.
     */
    public static int packRgb(float r, float g, float b) {
        // Each channel is expected in 0..1. (1, 0.5, 0) packs to 0xFF7F00, because 0.5*255
        // truncates to 127.
        return (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }

    /**
     * Converts a floating point RGBA quadruplet to an integer.
     */
    public static int packArgb(float r, float g, float b, float a) {
        // Alpha goes in the top byte, matching Android's ARGB int layout.
        return (int) (a * 255) << 24 | (int) (r * 255) << 16 | (int) (g * 255) << 8 | (int) (b * 255);
    }

    /**
     * Flips the alpha byte of a packed color.
     */
    public static int opaqueArgb(int color) {
        return 0xff000000 ^ color;
    }

    /**
     * Creates a rectangle from its position and size.
     */
    public static Rect rect(int x, int y, int w, int h) {
        // w and h are sizes, so right and bottom are x + w and y + h.
        return new Rect(x, y, x + w, y + h);
    }

    /**
     * Creates a floating point rectangle from its position and size.
     */
    public static RectF rectF(float x, float y, float w, float h) {
        return new RectF(x, y, x + w, y + h);
    }

    public static Paint fillPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(opaqueColor(color));
        return paint;
    }

    public static Paint gradientPaint(float x1, float y1, int color1, float x2, float y2, int color2) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // Null positions spread the two colors evenly. CLAMP repeats the end colors beyond the
        // segment from x1,y1 to x2,y2.
        paint.setShader(new LinearGradient(x1, y1, x2, y2, new int[]{opaqueColor(color1), opaqueColor(color2)}, null, Shader.TileMode.CLAMP));
        return paint;
    }

    public static Paint textPaint(float textSize, int color) {
        return styledTextPaint(textSize, color, Typeface.NORMAL);
    }

    public static Paint styledTextPaint(float textSize, int color, int style) {
        Paint paint = new Paint();
        // style is a Typeface style constant such as Typeface.BOLD, applied to the sans-serif
        // family.
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, style));
        paint.setTextSize(textSize);
        paint.setColor(opaqueColor(color));
        paint.setAntiAlias(true);
        return paint;
    }

    public static Paint strokePaint(int color, float thickness) {
        Paint strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(opaqueColor(color));
        strokePaint.setStrokeWidth(thickness);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        return strokePaint;
    }

    /**
     * Each corner is a quadratic curve with the corner point as control. radius should not exceed
     * half the width or height, or the edges overlap.
     */
    public static Path roundedRectPath(float x1, float y1, float x2, float y2, float radius) {
        Path path = new Path();
        path.moveTo(x1, y1 + radius);
        path.quadTo(x1, y1, x1 + radius, y1);
        path.lineTo(x2 - radius, y1);
        path.quadTo(x2, y1, x2, y1 + radius);
        path.lineTo(x2, y2 - radius);
        path.quadTo(x2, y2, x2 - radius, y2);
        path.lineTo(x1 + radius, y2);
        path.quadTo(x1, y2, x1, y2 - radius);
        path.close();
        return path;
    }

    public static Path roundedRectPath(RectF rect, float radius) {
        return roundedRectPath(rect.left, rect.top, rect.right, rect.bottom, radius);
    }
}
