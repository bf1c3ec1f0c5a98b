/*
 * Result of one grid trial: its size, each button's cell, and its score.
 */
package com.weldazo.android.mmdslib.ui;

final class GridLayout {
    int columns;
    int rows;
    int[] columnOf;
    int[] rowOf;
    float score;
}
