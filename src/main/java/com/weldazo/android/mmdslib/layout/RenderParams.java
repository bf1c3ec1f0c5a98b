package com.weldazo.android.mmdslib.layout;

import com.weldazo.android.mmdslib.layout2.PeriodicTable;

/**
 * A RenderParams object contains the primary settings of the molecule image
 * renderer.
 * 
 */
public final class RenderParams {
    private String label;

    public float   scale;

    public float   lineWidth;

    public float   lineSpacing;

    /**
     * Passed to Viewport each time a layout is built.
     */
    public float   pixelsPerUnit;

    /**
     * Passed to the layout's getBounds when the renderer measures a size.
     */
    public float   boundsMargin;

    // the default color used for the elements
    public int     foreground;

    // the color of mapped atoms and of bonds between them, or -1 for their usual color
    public int     mappedColor;

    // the colors used for the elements, one per periodic table symbol
    public int[]   colors;

    /**
     * Constructs a new render parameters with basic starting values. This
     * configuration makes black atom labels on a white background.
     */
    public RenderParams() {
        initialize(0, 0xFFFFFF);
    }

    /**
     * Creates a new render parameters with basic starting value.
     * 
     * @param foreground
     *            is the initial color of the atoms and bonds
     * @param background
     *            is ignored; mappedColor always starts as -1 (off)
     */
    public RenderParams(int foreground, int background) {
        initialize(foreground, background);
    }

    /**
     * Creates a new render parameters with basic starting value. This
     * configuration makes black atom labels on a white background.
     */
    public static RenderParams createDefault() {
        return new RenderParams(0, 0xFFFFFF);
    }

    /*
     * Initializes the render parameters with basic starting value.
     * 
     * @param foreground is the initial color of the atoms and bonds
     * 
     * @param background is ignored; mappedColor is set to -1
     */
    private void initialize(int foreground, int background) {
        this.label = null;

        this.scale = 0.65f;
        this.lineWidth = 0.075f;
        this.lineSpacing = 0.2f;
        this.pixelsPerUnit = 20.0f;

        this.boundsMargin = 0.2f;

        this.foreground = foreground;
        this.mappedColor = -1;

        // Holds one color per periodic-table symbol, all starting at foreground. Changing
        // foreground later does not update this array.
        this.colors = new int[PeriodicTable.symbols.length];
        for (int i = 0; i < this.colors.length; i++) {
            this.colors[i] = foreground;
        }
    }

    /**
     * Constructs a new render parameters with basic starting value. This
     * configuration makes white atom labels on a black background.
     */
    public static RenderParams createInverted() {
        return new RenderParams(0xFFFFFF, 0);
    }

    /**
     * Returns an identical copy of the render parameters.
     */
    @Override
    public final Object clone() {
        // Built through the constructor rather than super.clone, so Cloneable is not needed. Every
        // field is overwritten afterwards.
        RenderParams r = new RenderParams();
        r.label = this.label;
        r.scale = this.scale;
        r.lineWidth = this.lineWidth;
        r.lineSpacing = this.lineSpacing;
        r.pixelsPerUnit = this.pixelsPerUnit;
        r.boundsMargin = this.boundsMargin;
        r.foreground = this.foreground;
        r.mappedColor = this.mappedColor;

        // The colors array is duplicated so the copy and the source never share it. colors must
        // not be null here.
        r.colors = new int[this.colors.length];
        for (int i = 0; i < this.colors.length; i++) {
            r.colors[i] = this.colors[i];
        }
        return r;
    }
}
