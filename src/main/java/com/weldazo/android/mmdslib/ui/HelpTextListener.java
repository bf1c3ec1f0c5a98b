/*
 * Receives the help text of a button that is long-pressed or slid onto.
 */
package com.weldazo.android.mmdslib.ui;

public interface HelpTextListener {
    void showHelp(String message);
}
