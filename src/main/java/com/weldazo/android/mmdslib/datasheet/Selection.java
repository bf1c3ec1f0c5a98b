package com.weldazo.android.mmdslib.datasheet;

import com.weldazo.android.mmdslib.layout2.AtomSelection;

public abstract class Selection {
  /**
   * -1 in an index means no selection. clear resets all three and the molecule.
   */
  public static int rowIndex = -1, colIndex = -1, itemIndex = -1;
  public static AtomSelection molecule;

  public static void clear() {
    rowIndex = -1;
    colIndex = -1;
    itemIndex = -1;
    molecule = null;
  }
  
  public static void set(int rowIndex, int colIndex, int itemIndex, AtomSelection molecule) {
    Selection.rowIndex = rowIndex;
    Selection.colIndex = colIndex;
    Selection.itemIndex = itemIndex;
    Selection.molecule = molecule;
  }

}
