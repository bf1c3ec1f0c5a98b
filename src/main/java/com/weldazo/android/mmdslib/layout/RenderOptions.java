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
    public int             currentAtom   = 0;

    public int             currentBond   = 0;

    public boolean[]       selected      = null;

    public boolean         showHydrogens = true;

    public boolean         bold          = false;

    public int             color         = 0;

    public boolean         italic        = false;

    public int             highlightAtom = 0;

    public float[]         highlightXs   = null;

    public float[]         highlightYs   = null;

    public int             targetPoint   = -1;

    public int             markColor     = 0;

    public int[]           markedAtoms   = null;

    public int[]           markedBonds   = null;
}
