package com.weldazo.android.mmdslib.layout;

/**
 * <P>
 * This class is used to represent a Molecular Node during layout and rendering.
 * </P>
 */
public final class NodeInfo {

    /**
     * Plain mutable holder. Callers read and write these fields directly, with no checks.
     */
    public String label;
    public float x;
    public float y;
    public float sizeX;
    public float sizeY;
    public int index;
    public float fontSize;
    public int color;
    public boolean mapped;

    /**
     * Creates a new node information data object.
     */
    public NodeInfo() {
    }
}
