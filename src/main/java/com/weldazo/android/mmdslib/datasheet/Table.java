package com.weldazo.android.mmdslib.datasheet;

import com.weldazo.android.mmdslib.layout2.Molecule;

/**
 * Abstract class for Data Sheet backends. A Table consists of a data grid
 * with typed columns and associated notes. Indices are 0-based.
 */
public abstract class Table {
  /**
   * Returns number of named columns
   * @return int
   */
  public abstract int getColumnCount();

  /**
   * Returns the string value of the cell with column col and row row,
   * or an empty string if the cell is empty.
   * 
   * @param row The row index.
   * @param col The column index.
   * @return String
   */
  public abstract String getCellText(int row, int col);

  /**
   * Stores the specified string in the cell specified by column at row
   * 
   * @param row
   * @param col
   * @param data
   */
  public abstract void setString(int row, int col, String data);

  /**
   * Returns the raw string stored in the cell with column col and row row.
   * 
   * @param row
   * @param col
   * @return String
   */
  public abstract String getCellString(int row, int col);

  /**
   * Returns true for cell (row,col) if no data
   * 
   * @param row
   * @param col
   * @return boolean
   */
  public abstract boolean isNull(int row, int col);

  /**
   * Returns number of rows
   * @return int
   */
  public abstract int getRowCount();

  /**
   * Returns the index of the first structure column, or -1 if there is none.
   */
  public final int findStructureColumn(int k) {
    // Scans left to right, so with structure columns at 2 and 5 the result is 2.
    for (int col = 0; col < getColumnCount(); col++) {
      // type 1 is a structure column
      if (getColumnType(col) == 1) {
        return col;
      }
    }
    // Also returned for a table with no columns.
    return -1;
  }

  /**
   * Returns the index of the column with the given name, or -1 if there is none.
   */
  public final int indexOfColumn(String name) {
    // Matching is exact and case-sensitive, and name must not be null since equals is called on
    // it. With duplicate names the lowest index wins.
    for (int i=0; i < getColumnCount(); i++)
      if (name.equals(getColumnName(i)))
        return i;
    return -1;
  }

  /**
   * Sets the structure for the specified row to Molecule molecule
   * 
   * @param row
   * @param col
   * @param molecule
   */
  public abstract void setStructure(int row, int col, Molecule molecule);

  /**
   * Returns the structure data for the indexed column at given row
   * 
   * @param row
   * @param col
   * @return Molecule
   */
  public abstract Molecule getStructure(int row, int col);

  /**
   * Returns the integer value of the cell at specified row and column
   * 
   * @param row
   * @param col
   * @return int
   */
  public abstract int getInt(int row, int col);

  /**
   * Returns the double value of the cell at specified row and column.
   * 
   * @param row
   * @param col
   * @return double
   */
  public abstract double getDouble(int row, int col);

  /**
   * Returns the boolean value of the cell at row/col
   * 
   * @param row
   * @param col
   * @return boolean
   */
  public abstract boolean getBoolean(int row, int col);

  /**
   * Returns column type of given col
   * 
   * @param col
   * @return int
   */
  public abstract int getColumnType(int col);

  /**
   * Table name and description; MemoryTable copies both when it copies a table.
   */
  abstract public String getName();

  abstract public String getDescription();

  /**
   * Returns column name of given col
   * @param col
   * @return String
   */
  abstract public String getColumnName(int col);

  /**
   * Returns column unit of given col
   * 
   * @param col
   * @return String
   */
  abstract public String getColumnUnit(int col);

  /**
   * Returns integer number of notes
   * 
   * @return int
   */
  abstract public int getNoteCount();

  /**
   * Returns note name of specified note with given index
   * @param index
   * @return String
   */
  abstract public String getNoteName(int index);

  /**
   * Returns text of specified note
   * @param index
   * @return String
   */
  abstract public String getNoteText(int index);

  /**
   * Returns value of specified note
   * @param index
   * @return String
   */
  abstract public String getNoteValue(int index);

  /**
   * Deletes the row at the specified index
   * 
   * @param row, the row index.
   */
  abstract public void deleteRow(int row);

  /**
   * Inserts an empty row
   * 
   * @param row, the row index
   */
  abstract public void insertRow(int row);

}
