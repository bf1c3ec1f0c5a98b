/*
 * Carries one collision outline as bare package-private fields with no behaviour. Layout code
 * fills and reads the fields directly, and must check xs and ys for null before walking the
 * polygon.
 */
package com.weldazo.android.mmdslib.layout;

/**
 * <P>
 * Collision outline of an atom label or a drawn line, used to cut bonds back during layout.
 * </P>
 */
final class ShapeOutline {

    /**
     * Plain mutable holder. atomIndex is the atom number from 1, or 0 for outlines that belong to
     * no atom. left, top, width and height are the bounding box. xs and ys are the polygon
     * points, or null when there is no polygon.
     */
    int atomIndex;
    float left;
    float top;
    float width;
    float height;
    float[] xs;
    float[] ys;
}
