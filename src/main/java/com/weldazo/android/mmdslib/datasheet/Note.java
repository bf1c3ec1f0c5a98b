package com.weldazo.android.mmdslib.datasheet;

/**
 * Note holder; MemoryTable returns key as the note name.
 */
final public class Note {
  String key, text, value;

  protected Note() {
  }
}
