/*
 * Static helpers the Robolectric tests share to drive the app through its views: starting the
 * launcher activity, finding views and private fields by reflection, sending synthetic touches and
 * running the main looper. Timing matters: wait advances both the looper clock and real time,
 * because long presses and single versus double taps depend on elapsed time. Board gestures render
 * the board first, since it finds what is under a finger from its last drawing. Drawing screens
 * are built from the Intent the home activity last started, which Robolectric records instead of
 * launching.
 */
package com.weldazo.android.molprime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.mmdslib.ui.sketch.BoardView;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;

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
		// setup takes the activity through create, start and resume and makes it visible; idle
		// then runs what those steps posted.
		ActivityController<MolPrimeActivity> c = Robolectric.buildActivity(MolPrimeActivity.class).setup();
		idle();
		return c.get();
	}

	public static HomePageMol homePage(Activity a) {
		return a.findViewById(R.id.molPrimeHomePage);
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

	/**
	 * Visits a parent before its children, so list order is depth-first document order and the
	 * first match is the outermost.
	 */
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
		// idleFor advances the main looper's clock and runs tasks due in that span; the real sleep
		// gives threads that use wall time the same interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
		idle();
	}

	public static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now; gesture timing comes only from the waits callers
		// put between touches.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event goes back to the pool once dispatched; it is not used afterwards.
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
		// The finger stays down for 700 ms of looper and real time so the long-press timer fires
		// before the UP.
		wait(700);
		touch(v, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	/** Presses and releases the menu button with the given id, where it is drawn. */
	public static void pressButton(ButtonGridView grid, int id) {
		android.graphics.RectF r = buttonBounds(grid, id);
		if (r == null)
			throw new AssertionError("no button " + id + " in " + grid.getClass().getSimpleName());
		// Taps the button's centre in the grid's own coordinates, which is what tap on the grid
		// expects.
		tap(grid, r.centerX(), r.centerY());
	}

	/** Whether the menu holds a button with that id. */
	public static boolean hasButton(ButtonGridView grid, int id) {
		return buttonBounds(grid, id) != null;
	}

	private static android.graphics.RectF buttonBounds(ButtonGridView grid, int id) {
		// A grid that has not been laid out has width 0 and is measured at up to 1000 by 1000
		// pixels before its button bounds are read.
		if (grid.getWidth() == 0)
			grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
		for (Object item : (List<?>) field(grid, ButtonGridView.class, "buttons")) {
			if (((Number) field(item, item.getClass(), "buttonId")).intValue() == id)
				return (android.graphics.RectF) field(item, item.getClass(), "bounds");
		}
		// Null means no button with that id; pressButton turns it into an assertion failure and
		// hasButton into false.
		return null;
	}

	/** Reads a field the app keeps to itself, for finding what is on the screen. */
	public static Object field(Object owner, Class<?> type, String name) {
		try {
			// getDeclaredField looks only in the given class, not its superclasses, so callers
			// pass the class that declares the field, e.g. PressableView for a grid item's text.
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(owner);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure, such as a wrong field name, fails the test as a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}

	/** The activity that the last startActivity from a asked for. */
	public static Intent nextStarted(Activity a) {
		// getNextStartedActivity removes the recorded Intent from the queue, so each started
		// activity can be taken only once.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Opens the drawing screen on a row of the grid with a double tap, as a user edits it. */
	public static DrawActivity openDrawing(MolPrimeActivity home, int row) {
		MoleculeView v = items(home).get(row);
		// Two taps with no wait between them form a double tap.
		tap(v);
		tap(v);
		return startDrawing(home);
	}

	/** Builds the drawing screen from the Intent that the home screen just started. */
	public static DrawActivity startDrawing(Activity from) {
		Intent i = nextStarted(from);
		if (i == null)
			throw new AssertionError("no activity was started");
		// Builds DrawActivity whatever component the Intent names; TutorialTest builds its own
		// subclass when it needs one.
		DrawActivity d = Robolectric.buildActivity(DrawActivity.class, i).setup().get();
		idle();
		return d;
	}

	/** The bubble menu on top of the drawing screen's stack. */
	public static ButtonGridView topBubble(DrawActivity d) {
		List<?> stack = (List<?>) field(d.getBubbles(), BubbleContainer.class, "bubbles");
		// An empty stack gives null; the last element is the menu on top.
		return stack.isEmpty() ? null : (ButtonGridView) stack.get(stack.size() - 1);
	}

	/** The long-press menu waiting under the finger, or null. */
	public static ButtonGridView pendingBubble(DrawActivity d) {
		return d.getBubbles().getPendingBubble();
	}

	/** Where a point of the molecule is drawn on the board, in the board's pixels (drawing it first). */
	public static float[] screenOf(DrawActivity d, float x, float y) {
		BoardView b = d.getBoard();
		// Renders first so toScreenX and toScreenY use the board's state from a fresh drawing.
		render(b);
		return new float[] { b.toScreenX(x), b.toScreenY(y) };
	}

	public static float[] screenOfAtom(DrawActivity d, int atom) {
		return screenOf(d, d.getBoard().getBoard().atomX(atom), d.getBoard().getBoard().atomY(atom));
	}

	/** Draws the view as the screen would; the board finds what is under a finger from its last drawing. */
	public static android.graphics.Bitmap render(View v) {
		// createBitmap rejects zero sizes, so a view not yet laid out draws into a 1 by 1 bitmap
		// instead.
		android.graphics.Bitmap b = android.graphics.Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()),
				android.graphics.Bitmap.Config.ARGB_8888);
		v.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** A single tap on the board at a pixel position, far enough in time from the last to count alone. */
	public static void tapBoard(DrawActivity d, float[] at) {
		// 400 ms from any earlier tap, so this tap is not paired with it.
		wait(400);
		render(d.getBoard());
		tap(d.getBoard(), at[0], at[1]);
	}

	/** Two quick taps at the same place. */
	public static void doubleTapBoard(DrawActivity d, float[] at) {
		tapBoard(d, at);
		// The second tap follows without a wait, so it counts as the second half of a double tap.
		tap(d.getBoard(), at[0], at[1]);
	}

	/** A one-finger drag over the board from one pixel position to another, in a few steps. */
	public static void dragBoard(DrawActivity d, float[] from, float[] to) {
		wait(400);
		BoardView b = d.getBoard();
		render(b);
		touch(b, MotionEvent.ACTION_DOWN, from[0], from[1]);
		// Eight MOVE events at equal fractions of the way, e.g. from (0, 0) to (80, 40) they pass
		// (10, 5), (20, 10) and so on to (80, 40).
		for (int i = 1; i <= 8; i++)
			touch(b, MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 8, from[1] + (to[1] - from[1]) * i / 8);
		touch(b, MotionEvent.ACTION_UP, to[0], to[1]);
		idle();
	}

	/** Holds a finger on the board until the long-press menu opens, and keeps holding. */
	public static void holdBoard(DrawActivity d, float[] at) {
		wait(400);
		render(d.getBoard());
		touch(d.getBoard(), MotionEvent.ACTION_DOWN, at[0], at[1]);
		// No UP is sent; the caller continues the gesture with its own MOVE and UP.
		wait(1200);
	}
}
