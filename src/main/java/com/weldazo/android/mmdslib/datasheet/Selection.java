/*
 * Records a single global selection as static indices plus an atom-selection snapshot. clear
 * resets all of it, and set replaces all four values at once.
 */
package com.weldazo.android.mmdslib.datasheet;

import com.weldazo.android.mmdslib.layout2.AtomSelection;

public abstract class Selection {
  /**
   * -1 in an index means no selection. clear resets all three and the snapshot.
   */
  public static int directoryIndex = -1, rowIndex = -1, colIndex = -1;
  public static AtomSelection snapshot;

  public static void clear() {
    directoryIndex = -1;
    rowIndex = -1;
    colIndex = -1;
    snapshot = null;
  }
  
  /**
   * Stores the arguments as given, without range checks.
   */
  public static void set(int directoryIndex, int rowIndex, int colIndex, AtomSelection snapshot) {
    Selection.directoryIndex = directoryIndex;
    Selection.rowIndex = rowIndex;
    Selection.colIndex = colIndex;
    Selection.snapshot = snapshot;
  }

}
