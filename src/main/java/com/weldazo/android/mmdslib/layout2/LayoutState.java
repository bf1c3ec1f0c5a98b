/*
 * Mutable holder with no methods: two molecules with their own index arrays, plus a depth, done
 * flag, score and anchor atom, all starting at zero or false.
 */
package com.weldazo.android.mmdslib.layout2;

public final class LayoutState {

  public Molecule before;

  public int[] firstIndices;

  public Molecule after;

  public int[] secondIndices;

  public int depth = 0;

  public boolean done = false;

  public float score = 0f;

  public int anchorAtom = 0;
}
