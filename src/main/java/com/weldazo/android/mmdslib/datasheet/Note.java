package com.weldazo.android.mmdslib.datasheet;

/**
 * Note holder; MemoryTable returns name from getNoteName.
 */
final public class Note {
  String name, text, value;

  protected Note() {
  }
}
