package com.weldazo.android.molprime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.ui.ButtonGridView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app as a user does: starts it from its launcher activity, taps views and menu
 * buttons, and lets posted and timed work run.
 */
public final class AppDriver {
	private AppDriver() {}

	/** Starts the launcher activity, as the home screen opens on a device. */
	public static MolPrimeActivity startHome() {
		ActivityController<MolPrimeActivity> c = Robolectric.buildActivity(MolPrimeActivity.class).setup();
		idle();
		return c.get();
	}

	public static HomePageMol homePage(Activity a) {
		return (HomePageMol) a.findViewById(R.id.molPrimeHomePage);
	}

	/** The grid's items, in row order. */
	public static List<MoleculeView> items(Activity a) {
		List<MoleculeView> out = new ArrayList<MoleculeView>();
		collect(homePage(a), MoleculeView.class, out);
		return out;
	}

	/** Every view of the given class below root, depth first. */
	public static <T> List<T> find(View root, Class<T> type) {
		List<T> out = new ArrayList<T>();
		collect(root, type, out);
		return out;
	}

	private static <T> void collect(View v, Class<T> type, List<T> out) {
		if (type.isInstance(v))
			out.add(type.cast(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				collect(g.getChildAt(i), type, out);
		}
	}

	/** Runs what is posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's clock and its timer threads run for ms milliseconds, then runs what they posted. */
	public static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	public static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A tap in the middle of the view. */
	public static void tap(View v) {
		tap(v, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	public static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** A press held until the long-press timer fires, then released. */
	public static void longPress(View v) {
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		wait(700);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Presses and releases the menu button with the given id, where it is drawn. */
	public static void pressButton(ButtonGridView grid, int id) {
		android.graphics.RectF r = buttonBounds(grid, id);
		if (r == null)
			throw new AssertionError("no button " + id + " in " + grid.getClass().getSimpleName());
		tap(grid, r.centerX(), r.centerY());
	}

	/** Whether the menu holds a button with that id. */
	public static boolean hasButton(ButtonGridView grid, int id) {
		return buttonBounds(grid, id) != null;
	}

	private static android.graphics.RectF buttonBounds(ButtonGridView grid, int id) {
		if (grid.getWidth() == 0)
			grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		for (Object item : (List<?>) field(grid, ButtonGridView.class, "buttons")) {
			if (((Number) field(item, item.getClass(), "buttonId")).intValue() == id)
				return (android.graphics.RectF) field(item, item.getClass(), "bounds");
		}
		return null;
	}

	/** Reads a field the app keeps to itself, for finding what is on the screen. */
	public static Object field(Object owner, Class<?> type, String name) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity that the last startActivity from a asked for. */
	public static Intent nextStarted(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}
}
