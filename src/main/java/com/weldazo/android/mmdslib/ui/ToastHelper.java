/*
 * Wraps Toast.makeText with the short duration; every call makes and shows a new toast.
 */
package com.weldazo.android.mmdslib.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices that disappear by themselves.
 */
public final class ToastHelper {
    /**
     * Shows msg briefly in a toast. Must be called on the UI thread.
     */
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
