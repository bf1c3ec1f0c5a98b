/*
 * Holds one column's type code, name and unit, set within the package.
 */
package com.weldazo.android.mmdslib.datasheet;

final public class Column {
  int type;
  String name, unit;

  protected Column() {}
}
