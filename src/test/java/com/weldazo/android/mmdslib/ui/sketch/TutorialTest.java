/*
 * Runs the sketcher tutorial step by step under Robolectric with native drawing, as a user would:
 * each test opens the drawing screen through the home screen's new-molecule prompt, the About
 * dialog or a drawing-screen subclass. It then makes the gestures each caption asks for through
 * AppDriver and reads the board's caption to check the step number. Helpers read private fields by
 * reflection (caption, overlayData, buttons, tooltipView) to see what is on screen. Steps must run
 * in order, because each assertStep expects the caption the previous action led to, and later atom
 * numbers index the molecule as the earlier steps left it.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.mmdslib.ui.GridPanelView;
import com.weldazo.android.molprime.AppDriver;
import com.weldazo.android.molprime.MolPrimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The sketcher tutorial (res/raw/sketcher_tutorial.ds), done as its captions say. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TutorialTest {

	@Test
	public void startsFromTheHomePrompt() {
		// Only the prompt's Tutorial button is pressed, and that alone must reach step one with
		// Template highlighted.
		assertFirstStep(startTutorial());
	}

	@Test
	public void startsFromAbout() {
		MolPrimeActivity home = AppDriver.startHome();
		// The help button is a private field of GridPanelView, so it is read by reflection and
		// tapped at its centre.
		AppDriver.tap((View) AppDriver.field(AppDriver.homePage(home), GridPanelView.class, "helpButton"));
		Dialog about = ShadowDialog.getLatestDialog();
		// Clicks every button labelled Sketcher Tutorial in the About dialog's view tree; the
		// drawing screen is then built from the Intent the home activity recorded as started.
		for (Button b : AppDriver.find(about.getWindow().getDecorView(), Button.class))
			if (b.getText().toString().equals("Sketcher Tutorial"))
				b.performClick();
		assertFirstStep(AppDriver.startDrawing(home));
	}

	/** A drawing screen declared as a subclass, as an app built on the library may do. */
	public static class OwnDrawActivity extends DrawActivity {}

	@Test
	public void startsInASubclassOfTheDrawingScreen() {
		MolPrimeActivity home = AppDriver.startHome();
		AppDriver.tap((View) AppDriver.field(AppDriver.homePage(home), GridPanelView.class, "addButton"));
		// The positive button of the new-molecule prompt is the Tutorial button, as startTutorial
		// asserts by its label.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// Builds OwnDrawActivity from the Intent the home screen just started, in place of the
		// DrawActivity that Intent names; the idle afterwards runs posted startup work before the
		// first step is checked.
		DrawActivity d = Robolectric.buildActivity(OwnDrawActivity.class, AppDriver.nextStarted(home)).setup().get();
		AppDriver.idle();
		assertFirstStep(d);
	}

	@Test
	public void walkThroughEveryStep() {
		DrawActivity d = startTutorial();
		templateC6(d);
		assertStep(d, 2);
		// Selects the bond between atoms 5 and 6 by tapping the midpoint of their screen
		// positions.
		AppDriver.tapBoard(d, bondOnScreen(d, 5, 6));
		press(d, 17, 0, 4, 3); // Template, group, five-ring, Next
		accept(d);
		assertStep(d, 3);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 2));
		press(d, 14, 2); // Bond, single
		assertStep(d, 4);
		AppDriver.tapBoard(d, bondOnScreen(d, 2, 10));
		press(d, 14, 3); // Bond, double
		assertStep(d, 5);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 3));
		press(d, 13, 4); // Atom, N
		assertStep(d, 6);
		contextMenu(d, 10, 3); // O
		assertStep(d, 7);
		contextMenu(d, 1, 2); // N
		assertStep(d, 8);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 3));
		// Atom 3 is tapped first so the drag starts on a selected atom; the end point (-2.6, -1.5)
		// is in molecule coordinates and is converted to board pixels.
		AppDriver.dragBoard(d, AppDriver.screenOfAtom(d, 3), AppDriver.screenOf(d, -2.6f, -1.5f));
		assertStep(d, 9);
		assertTrue(AppState.preferences.getBoolean("finishedTutorial", false));
		// On the last step Back finishes the activity at once, while earlier steps ask first (see
		// backAsksQuitOrResume).
		back(d);
		assertTrue("Back at the end leaves", d.isFinishing());
	}

	@Test
	public void wrongPressesShowTheirHints() {
		DrawActivity d = startTutorial();
		// Button 13 is not the highlighted button in step one, so the press-the-green-button hint
		// must appear.
		press(d, 13);
		assertHint(d, "Press the green-highlighted button.");
		templateC6(d);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 1)); // an atom, not the marked bond
		// With an atom selected instead of the marked bond, the template presses end in the
		// clear-selection hint and the step stays at 2.
		press(d, 17, 0, 4);
		assertHint(d, "Clear current atom by tapping away from the molecule.");
		assertStep(d, 2);
	}

	@Test
	public void backAsksQuitOrResume() {
		DrawActivity d = startTutorial();
		// Back in mid-tutorial opens a dialog: negative is Resume and keeps the activity, positive
		// is Quit and finishes it.
		back(d);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resume", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppDriver.idle();
		assertFalse(d.isFinishing());
		templateC6(d);
		assertStep(d, 2);
		back(d);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(d.isFinishing());
	}

	/** New molecule on the home screen, then the prompt's Tutorial button. */
	private static DrawActivity startTutorial() {
		MolPrimeActivity home = AppDriver.startHome();
		AppDriver.tap((View) AppDriver.field(AppDriver.homePage(home), GridPanelView.class, "addButton"));
		// The label is asserted so a prompt whose positive button is not Tutorial fails here
		// rather than on a later step.
		Button tutorial = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Tutorial", tutorial.getText().toString());
		tutorial.performClick();
		AppDriver.idle();
		return AppDriver.startDrawing(home);
	}

	private static void assertFirstStep(DrawActivity d) {
		assertStep(d, 1);
		// getPendingId of the top bubble is the id of the highlighted button.
		assertEquals("the Template button is green", 17, AppDriver.topBubble(d).getPendingId());
	}

	private static void assertStep(DrawActivity d, int n) {
		// Each tutorial caption begins with "Tutorial (step n): "; the trailing ": " keeps n = 1
		// from matching a caption of step 10.
		String caption = (String) AppDriver.field(d.getBoard(), BoardView.class, "caption");
		assertTrue(caption, caption.startsWith("Tutorial (step " + n + "): "));
	}

	/** Step 1: Template, the green group, the six-ring, Accept. */
	private static void templateC6(DrawActivity d) {
		assertStep(d, 1);
		press(d, 17, 0, 1);
		accept(d);
	}

	/** Accept: the next step starts from the structure previewed (atoms and bonds in place). */
	private static void accept(DrawActivity d) {
		// The preview is read from overlayData before button 1 (Accept) is pressed, then compared
		// with the board molecule that results.
		Molecule preview = (Molecule) AppDriver.field(d.getBoard(), BoardView.class, "overlayData");
		press(d, 1);
		Molecule next = d.getBoard().getBoard();
		// Index 0 is unused so on[i] lines up with the 1-based atom numbers; each entry must be a
		// positive atom index of the new molecule.
		int[] on = new int[preview.numAtoms() + 1];
		for (int i = 1; i < on.length; i++) {
			on[i] = GeometryUtil.nearestAtom(next, preview.atomX(i), preview.atomY(i));
			assertTrue("previewed atom " + i + " is drawn", on[i] > 0);
		}
		for (int b = 1; b <= preview.numBonds(); b++) {
			// Each preview bond must exist between the atoms its ends were mapped to, with the
			// same bond order; a non-positive bondIndex means no such bond.
			int nb = next.bondIndex(on[preview.bondFirst(b)], on[preview.bondSecond(b)]);
			assertTrue("previewed bond " + b + " is drawn", nb > 0 && next.bondOrder(nb) == preview.bondOrder(b));
		}
	}

	/** Presses buttons of the top menu in turn; 0 stands for the green one whose id depends on the sheets. */
	private static void press(DrawActivity d, int... ids) {
		for (int id : ids) {
			// The top bubble is fetched again for each id because a press can put a submenu on top
			// of the stack.
			ButtonGridView menu = AppDriver.topBubble(d);
			AppDriver.pressButton(menu, id == 0 ? menu.getPendingId() : id);
		}
	}

	/** Long-press on an atom, slide to Atom and let go, then tap the element. */
	private static void contextMenu(DrawActivity d, int atom, int element) {
		// holdBoard keeps the finger down past the long-press delay, so the pending bubble exists
		// and the MOVE and UP below continue that same gesture.
		AppDriver.holdBoard(d, AppDriver.screenOfAtom(d, atom));
		ButtonGridView menu = AppDriver.pendingBubble(d);
		assertEquals(1, menu.getPendingId());
		// The events go to the board, not the menu, so the button's position is taken in board
		// pixels.
		float[] at = buttonOnBoard(menu, 1);
		AppDriver.touch(d.getBoard(), MotionEvent.ACTION_MOVE, at[0], at[1]);
		AppDriver.touch(d.getBoard(), MotionEvent.ACTION_UP, at[0], at[1]);
		AppDriver.idle();
		// After letting go, the pending bubble is the element menu, pressed directly by id.
		AppDriver.pressButton(AppDriver.pendingBubble(d), element);
	}

	private static float[] buttonOnBoard(ButtonGridView menu, int id) {
		for (Object item : (List<?>) AppDriver.field(menu, ButtonGridView.class, "buttons")) {
			if (((Number) AppDriver.field(item, item.getClass(), "buttonId")).intValue() == id) {
				RectF r = (RectF) AppDriver.field(item, item.getClass(), "bounds");
				// Bounds are in the menu's coordinates; adding its left and top gives board
				// pixels, e.g. a centre of (30, 20) in a menu at (100, 200) is touched at (130,
				// 220).
				return new float[] { menu.getLeft() + r.centerX(), menu.getTop() + r.centerY() };
			}
		}
		// Fails the test when the menu has no button with that id.
		throw new AssertionError("no button " + id);
	}

	private static float[] bondOnScreen(DrawActivity d, int a, int b) {
		float[] p = AppDriver.screenOfAtom(d, a), q = AppDriver.screenOfAtom(d, b);
		// Midpoint of the two atoms on screen, e.g. (100, 40) and (140, 80) give (120, 60).
		return new float[] { (p[0] + q[0]) / 2, (p[1] + q[1]) / 2 };
	}

	private static void back(DrawActivity d) {
		// Both halves of the key press are sent, then posted work such as a dialog is run.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	/** The hint on screen is the one the given text draws. */
	private static void assertHint(DrawActivity d, String text) {
		// Captures the tooltip now shown, draws the expected text into the same view and compares
		// pixels; equal bitmaps mean the shown hint had that text. The expected hint stays on
		// screen afterwards.
		Bitmap shown = tooltip(d);
		d.getBubbles().showTooltip(text, true);
		assertTrue("hint: " + text, shown.sameAs(tooltip(d)));
	}

	private static Bitmap tooltip(DrawActivity d) {
		ImageView v = (ImageView) AppDriver.field(d.getBubbles(), BubbleContainer.class, "tooltipView");
		assertNotNull("no hint shown", v);
		// Fails with a ClassCastException if the tooltip's drawable is not a BitmapDrawable.
		return ((BitmapDrawable) v.getDrawable()).getBitmap();
	}
}
