package com.weldazo.android.mmdslib.layout;

/**
 * A RenderOptions object contains settings that can be used to customize the
 * image returned by the structure renderer.
 */
public final class RenderOptions {
    /**
     * The renderer falls back to a shared default instance when null is given, and getSize ignores
     * the options passed in, so these fields never change measured sizes.
     */
    public int             minIndex      = 0;

    public int             maxIndex      = 0;

    public boolean[]       selected      = null;

    public boolean         visible       = true;

    public boolean         bold          = false;

    public int             color         = 0;

    public boolean         italic        = false;

    public int             alignment     = 0;

    public float[]         offsets       = null;

    public float[]         widths        = null;

    public int             anchor        = -1;

    public int             style         = 0;

    public int[]           ranks         = null;

    public int[]           orders        = null;
}
