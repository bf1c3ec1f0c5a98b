/*
 * Plain record that ties one bubble button id to its command, argument and keepOpen setting.
 */
package com.weldazo.android.mmdslib.ui.sketch;

final class MenuItemEntry
{
    int itemId;
    int command;
    Object argument;
    boolean keepOpen;

    MenuItemEntry()
    {
    }
}
