/*
 * Holds the screen geometry, drawing type and colour of one drawn bond line as plain public fields
 * that layout and rendering code read and change in place. The constructor copies each argument
 * into its field and also seeds margin from width, so the collision outline grows by the stroke
 * width until margin is set on its own.
 */
package com.weldazo.android.mmdslib.layout;

/**
 * <P>
 * One drawn line of a bond during layout and rendering. A double or triple bond is made of
 * several of these, all with the same index.
 * </P>
 */
public final class Bond {

    /**
     * Plain mutable holder. index is the bond number from 1, and atom1 and atom2 are its atom
     * numbers. type is the drawing type read by GraphRenderer: 1 plain, 2 filled wedge, 3 hatched,
     * 4 wavy, 5 and 6 dotted, 7 and 8 outlined wedge. color is written 0x00RRGGBB for opaque.
     */
    public int index;
    public int atom1;
    public int atom2;
    public int type;
    public int color;

    /**
     * Line from (x1,y1) to (x2,y2) in screen coordinates.
     */
    public float x1;
    public float y1;
    public float x2;
    public float y2;

    /**
     * width is the stroke width of plain lines and the dot size of dotted ones. margin grows the
     * collision outline on each side. spacing is the half-width of wedges, hatches and waves.
     */
    public float width;
    public float margin;
    public float spacing;

    /**
     * Creates a new drawn line.
     * 
     * @param width
     *            stroke width, also used as the outline margin
     * @param spacing
     *            half-width of wedges, hatches and waves, or 0 for other types
     */
    public Bond(int index, int atom1, int atom2, int type, float x1, float y1, float x2,
                float y2, float width, float spacing, int color) {
        this.index = index;
        this.atom1 = atom1;
        this.atom2 = atom2;
        this.type = type;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
        this.width = width;
        // margin starts as a copy of width; they are separate floats, so changing one later leaves
        // the other as it was.
        this.margin = width;
        this.spacing = spacing;
        this.color = color;
    }
}
