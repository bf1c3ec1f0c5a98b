package com.weldazo.android.mmdslib.datasheet;

import com.weldazo.android.mmdslib.layout2.Molecule;

import java.util.ArrayList;

/**
 * Memory Table backend for Data Sheet.
 */
public final class MemoryTable extends Table {
  /**
   * Start as empty strings, so a new table reports an empty name rather than null.
   */
  private String name = "", description = "";
  private ArrayList notes = new ArrayList();
  /**
   * Invariant: every row array has exactly columns.size() slots, in column order. addColumn and
   * addRow keep this.
   */
  private ArrayList
    columns = new ArrayList(),
    rows = new ArrayList();   // for each row, store a separate Object[]

  public MemoryTable() {}

  /**
   * Called only by clone.
   */
  private MemoryTable(Table template) {
    copyFrom(template, true, true, null, null);
  }

  /**
   * Copies data from source.
   * @param source The source table. Source may be a MemoryTable, in which case
   * the data of cells is not copied and only referenced.
   * @param restrictCols not used
   * @param restrictRows not used
   * @param keepCols not used
   * @param keepRows not used
   */
  private void copyFrom(Table source, boolean restrictCols, boolean restrictRows, 
      boolean[] keepCols, boolean[] keepRows) {
    
    // For a MemoryTable source, cells are taken by reference, so stored Molecule objects are
    // shared with the source. Other tables are read through their typed getters.
    MemoryTable s = source instanceof MemoryTable ? (MemoryTable) source : null;
    
    name = source.getName();
    description = source.getDescription();
    // The source's column count is read once and must not change during the copy.
    int cols = source.getColumnCount();

    // copy columns
    for (int col = 0; col < cols; col++) {
      Column d = new Column();
      d.name = source.getColumnName(col);
      d.type = source.getColumnType(col);
      d.unit = source.getColumnUnit(col);
      columns.add(d);
    }
    // Called only from the constructor, so columns starts empty and c2 equals cols.
    int c2 = columns.size();
    
    // copy rows; column types: 1 structure, 2 text, 3 integer, 4 double,
    // 5 boolean, 6 raw string
    for (int row = 0; row < source.getRowCount(); row++) {
      Object[] r = new Object[c2];
      int i=0;
      for (int col = 0; col < cols; col++) {
        // A null cell stays null for any type, and a type code outside 1 to 6 also leaves the slot
        // null.
        if (s != null)
          r[i] = s.cellAt(row,col);
        else if (source.isNull(row,col))
          r[i] = null;
        else if (source.getColumnType(col) == 1)
          r[i] = source.getStructure(row,col);
        else if (source.getColumnType(col) == 2)
          r[i] = source.getCellText(row,col);
        else if (source.getColumnType(col) == 3)
          r[i] = new Integer(source.getInt(row,col));
        else if (source.getColumnType(col) == 4)
          r[i] = new Double(source.getDouble(row,col));
        else if (source.getColumnType(col) == 5)
          r[i] = new Boolean(source.getBoolean(row,col));
        else if (source.getColumnType(col) == 6)
          r[i] = source.getCellString(row,col);
        i++;            
      }
      rows.add(r);
    }

    // copy notes
    for (int noteNo = 0; noteNo < source.getNoteCount(); noteNo++)
      addNote(source.getNoteName(noteNo),
          source.getNoteText(noteNo), source.getNoteValue(noteNo));
  }

  /**
   * Adds a new column.
   * @param name The column name.
   * @param unit The column unit.
   * @return The index of the added column.
   * @see #addRow()
   */
  public int addColumn(String name, int type, String unit) {
    Column d = new Column();
    d.name = name;
    d.type = type;
    d.unit = unit;
    columns.add(d);

    // Widens every existing row by one slot to keep the row-length invariant. With 3 columns, a
    // row of length 3 becomes length 4 and index 3 is null.
    for (int i=0; i < rows.size(); i++) {
      Object[] r1 = (Object[])rows.get(i);
      Object[] r2 = new Object[r1.length + 1];
      for (int j = 0; j < r1.length; j++)
        r2[j] = r1[j];
      r2[r1.length] = null;
      rows.set(i, r2);
    }
    // The new column is always the last one.
    return columns.size()-1;
  }

  /**
   * Adds a new note
   * @param name
   * @param text
   * @param value
   * @return The note's index
   */
  public int addNote(String name, String text, String value) {
    Note n = new Note();
    n.name = name;
    n.text = text;
    n.value = value;
    notes.add(n);
    return notes.size()-1;
  }

  /**
   * Returns note name of specified note with given index
   * @param index
   * @return String
   */
  @Override
  public String getNoteName(int index) {
    return ((Note)notes.get(index)).name;
  }

  /**
   * Sets the value of the note at the given index
   * @param index
   * @param value
   * @return Note Value
   */
  public String setNoteValue(int index, String value) {
    // Returns the value just stored, not the previous one.
    return ((Note)notes.get(index)).value = value;
  }

  /**
   * Stores the specified double in the given cell if the column
   * is a double column.
   * 
   * @param row
   * @param col
   * @param value
   */
  public void setDouble(int row, int col, double value) {
    // A write to a column of another type is silently ignored. The other typed setters behave the
    // same.
    if (getColumnType(col) == 4)
      setObject(row, col, new Double(value));
  }

  /**
   * Stores the specified int in the given cell if the column
   * is an integer column.
   * 
   * @param row
   * @param col
   * @param value
   */
  public void setInt(int row, int col, int value) {
    if (getColumnType(col) == 3)
      setObject(row, col, new Integer(value));
  }

  /**
   * Sets the structure for the specified row to Molecule molecule
   * 
   * @param row
   * @param col
   * @param molecule
   */
  @Override
  public void setStructure(int row, int col, Molecule molecule) {
    // Stores a copy, so later changes to the caller's molecule do not reach the table.
    if (getColumnType(col) == 1)
      setObject(row, col, molecule != null ? molecule.copy() : molecule);
  }

  /**
   * Stores the given object in the specified cell
   * @param row
   * @param col
   * @param value
   */
  public void setObject(int row, int col, Object value) {
    // Skips the column-type check that the typed setters make, so a later typed getter can fail on
    // the cast.
    Object[] cells = (Object[])rows.get(row);
    cells[col] = value;
  }

  /**
   * Sets data for specific cell from specified integer row/column
   * 
   * @param row
   * @param col
   * @param data
   */
  @Override
  public void setString(int row, int col, String data) {
    if (getColumnType(col) == 2)
      setObject(row, col, data);
  }

  public void setBoolean(int row, int col, boolean value) {
    if (getColumnType(col) == 5)
      setObject(row, col, new Boolean(value));
  }

  /**
   * Sets name and unit of the specified column
   * @param int col -> Column
   * @param String name -> Column name
   * @param String unit -> Column unit
   */
  public void setColumn(int col, String name, String unit) {
    Column d = (Column) columns.get(col);

    // do not overwrite, if a null is passed
    if (name != null)
      d.name = name;
    if (unit != null)
      d.unit = unit;
  }

  @Override
  public boolean isNull(int row, int col) {
    return cellAt(row, col) == null;
  }

  @Override
  public int getRowCount() {
    return rows.size();
  }

  @Override
  public Molecule getStructure(int row, int col) {
    // Returns a copy, so callers cannot change the stored molecule.
    Molecule m = (Molecule) cellAt(row, col);
    return m == null ? null : m.copy();
  }

  @Override
  public String getNoteText(int index) {
    return ((Note)notes.get(index)).text;
  }

  @Override
  public String getNoteValue(int index) {
    return ((Note)notes.get(index)).value;
  }

  public void clearCell(int row, int col) {
    Object[] cells = (Object[]) rows.get(row);
    cells[col] = null;
  }

  /**
   * Sets the raw string of a cell in a type 6 column
   * 
   * @param row
   * @param col
   * @param value
   */
  public void setCellString(int row, int col, String value) {
    if (getColumnType(col) == 6) {
      setObject(row, col, value);
    }
  }

  public void setDescription(String text) {
    this.description = text;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public Object clone() {
    // Columns and notes are rebuilt, but cell values are shared with this table.
    return new MemoryTable(this);
  }

  @Override
  public int getInt(int row, int col) {
    // An empty cell throws NullPointerException, and a cell of another type throws
    // ClassCastException. getDouble and getBoolean behave the same, so check isNull first.
    Integer i = (Integer) cellAt(row, col);
    return i.intValue();
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getColumnName(int col) {
    Column d = (Column) columns.get(col);
    return d.name;
  }

  @Override
  public double getDouble(int row, int col) {
    Double d = (Double) cellAt(row, col);
    return d.doubleValue();
  }

  @Override
  public int getNoteCount() {
    return notes.size();
  }

  @Override
  public int getColumnType(int col) {
    Column d = (Column) columns.get(col);
    return d.type;
  }

  @Override
  public String getColumnUnit(int col) {
    Column d = (Column) columns.get(col);
    return d.unit;
  }

  @Override
  public boolean getBoolean(int row, int col) {
    Boolean b = (Boolean) cellAt(row, col);
    return b.booleanValue();
  }

  public int addRow() {
    // The new row has one null slot per current column.
    rows.add(new Object[columns.size()]);
    return rows.size()-1;
  }

  @Override
  public void insertRow(int row) {
    rows.add(row, new Object[columns.size()]);
  }

  @Override
  public String getCellString(int row, int col) {
    // Returns null for an empty cell, unlike getCellText.
    return (String) cellAt(row, col);
  }

  @Override
  public String getCellText(int row, int col) {
    String s = (String) cellAt(row, col);
    return (s == null) ? "" : s;
  }

  public void setName(String name) {
    // The name is stored trimmed; a null name throws NullPointerException.
    this.name = name.trim();
  }

  @Override
  public void deleteRow(int row) {
    // Later rows move up by one index.
    rows.remove(row);
  }
  
  private Object cellAt(int row, int col) {
    Object[] cells = (Object[])rows.get(row);    
    return cells[col];
  }

  @Override
  public int getColumnCount() {
    return columns.size();
  }



}
