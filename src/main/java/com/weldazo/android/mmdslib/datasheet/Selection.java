package com.weldazo.android.mmdslib.datasheet;

import com.weldazo.android.mmdslib.layout2.AtomSelection;

public abstract class Selection {
  /**
   * -1 in an index means no selection. clear resets all three and the molecule.
   */
  public static int directoryIndex = -1, rowIndex = -1, colIndex = -1;
  public static AtomSelection molecule;

  public static void clear() {
    directoryIndex = -1;
    rowIndex = -1;
    colIndex = -1;
    molecule = null;
  }
  
  public static void set(int directoryIndex, int rowIndex, int colIndex, AtomSelection molecule) {
    Selection.directoryIndex = directoryIndex;
    Selection.rowIndex = rowIndex;
    Selection.colIndex = colIndex;
    Selection.molecule = molecule;
  }

}
