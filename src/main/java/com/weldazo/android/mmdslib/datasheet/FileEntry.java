package com.weldazo.android.mmdslib.datasheet;

/**
 * An entry of a Store: kind, file name, path and the cached table and title.
 */
public final class FileEntry {
  private Store parent;

  /**
   * Index into Store's kind names, e.g. 1 scratch, 3 template, 4 user template.
   */
  public int kind; 
  public String fileName, path;
  public String title;
  public Table table;

  public FileEntry(Store parent) {
    this.parent = parent;
  }

  /**
   * Shallow copy: the clone shares the cached Table with this entry.
   */
  @Override
  public Object clone() {
    FileEntry f2 = new FileEntry(parent);
    f2.kind = this.kind;
    f2.fileName = this.fileName;
    f2.path = this.path;
    f2.table = this.table;
    f2.title = this.title;
    return f2;
  }
}
