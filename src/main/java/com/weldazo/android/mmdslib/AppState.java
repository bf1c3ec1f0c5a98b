/*
 * Keeps the host Activity and its private SharedPreferences in static fields, and copies the
 * screen density and screen sides into PaintUtils. init must run before getVersionName, because
 * getVersionName reads through the stored activity.
 */
package com.weldazo.android.mmdslib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;
import android.view.Display;

import com.weldazo.android.mmdslib.geometry.PaintUtils;

public final class AppState {
  private static Activity activity;
  public static SharedPreferences preferences;

  /**
   * Get version name defined in manifest.
   * @return the versionName, or null if versionName not found.
   */
  public static String getVersionName() {
  	// Stays null if the package manager cannot find the app's own package, because the empty catch
  	// leaves it unchanged.
  	String ret = null;
    try {
      PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      ret = i.versionName;
    } catch (PackageManager.NameNotFoundException e) {}
		return ret;
  }

  public static void init(Activity a) {
    activity = a;
    preferences = activity.getPreferences(Context.MODE_PRIVATE);

    DisplayMetrics dm = new DisplayMetrics();
    Display d = activity.getWindowManager().getDefaultDisplay();
    d.getMetrics(dm);
    PaintUtils.scale = dm.density;
    // The long and short sides do not depend on orientation: 1080x1920 and 1920x1080 both give a
    // long side of 1920 and a short side of 1080.
    PaintUtils.screenLongSide = Math.max(d.getWidth(), d.getHeight());
    PaintUtils.screenShortSide = Math.min(d.getWidth(), d.getHeight());
  }
}
