/*
 * Exercises the drawing screen end to end under Robolectric. Each test opens a home-grid row
 * through AppDriver and feeds touches, keys and menu-button presses to the DrawActivity. It then
 * checks the molecule on the board, the row stored in the table, or the state of the menus.
 * Touches go through dispatchTouchEvent with hand-built MotionEvents, and the main looper is idled
 * or advanced so that long-press and drag timing plays out. Private fields of the menus and the
 * board are read by reflection to find buttons by their help text.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import static com.weldazo.android.molprime.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.weldazo.android.mmdslib.datasheet.Selection;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.mmdslib.ui.GridPanelView;
import com.weldazo.android.molprime.AppDriver;
import com.weldazo.android.molprime.MolPrimeActivity;
import com.weldazo.android.molprime.MoleculeMenu;
import com.weldazo.android.molprime.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

/** The drawing screen, opened from the home grid and used with fingers, keys and its menus. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingScreenTest {

	@After
	public void forgetUnsavedDrawing() {
		Selection.clear(); // the app keeps an unsaved drawing in a static across activities
	}

	// ---- opening

	@Test
	public void editOpensTheRowsMoleculeAndDrawsIt() {
		MolPrimeActivity home = startHome();
		// A long press on the first home item opens its MoleculeMenu, and button 1 of that menu
		// starts the drawing screen on the row.
		longPress(items(home).get(0));
		pressButton(find(homePage(home), MoleculeMenu.class).get(0), 1);
		DrawActivity d = startDrawing(home);
		// Comparing toString of the board molecule with the stored row checks that the drawing
		// starts as an exact copy.
		assertEquals(row(d, 0).toString(), mol(d).toString());
		float[] p = screenOfAtom(d, 2);
		// A drawn pixel within 4 px of atom 2's screen position shows it is rendered there, and a
		// hit test at that same point must return atom 2.
		assertTrue("atom 2 is drawn where it is", inked(render(d.getBoard()), p, 4));
		assertEquals(2, d.getBoard().hitTest(p[0], p[1]));
	}

	@Test
	public void newOpensAnEmptyBoardAndAcceptAddsARow() {
		MolPrimeActivity home = startHome();
		// The row count is taken before the add, so exactly one more row can be expected after
		// accept.
		int rows = Store.instance.getCurrent().getRowCount();
		((View) field(homePage(home), GridPanelView.class, "addButton")).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Later
		idle();
		DrawActivity d = startDrawing(home);
		assertEquals(0, mol(d).numAtoms());
		// Pixel (150,150) is empty on a new board, so the double tap opens the dialog for a new
		// atom.
		doubleTapBoard(d, new float[] { 150, 150 });
		apply("C");
		// Button 1 accepts: the screen finishes and the one-atom drawing is saved as a new row.
		pressButton(topBubble(d), 1);
		assertTrue(d.isFinishing());
		// The table is reloaded from Store, so the count comes from saved data; the new row is
		// expected at index 0.
		Table t = Store.instance.loadTable(d.getIntent().getIntExtra("diridx", -1));
		assertEquals(rows + 1, t.getRowCount());
		assertEquals(1, row(d, 0).numAtoms());
	}

	// ---- taps and drags

	@Test
	public void tapOnAtomMakesItCurrent() {
		DrawActivity d = edit(0);
		tapBoard(d, screenOfAtom(d, 1));
		assertEquals(1, d.getBoard().getSelection());
	}

	@Test
	public void tapOnEmptySpaceClearsCurrentAtom() {
		DrawActivity d = edit(0);
		tapBoard(d, screenOfAtom(d, 1));
		// Pixel (10,10) is taken to be away from every atom, so the tap resets the current atom to
		// 0.
		tapBoard(d, new float[] { 10, 10 });
		assertEquals(0, d.getBoard().getSelection());
	}

	@Test
	public void dragFromCurrentAtomDrawsBondToNewCarbon() {
		DrawActivity d = edit(0);
		tapBoard(d, screenOfAtom(d, 1));
		float[] a = screenOfAtom(d, 1);
		BoardView b = d.getBoard();
		// The drag starts on the current atom, so instead of selecting it offers bond directions,
		// kept as highlight arrays in board coordinates.
		pull(b, a);
		assertNotNull("directions are offered", b.getHighlightXs());
		float[] to = screenOf(d, b.getHighlightXs()[0], b.getHighlightYs()[0]);
		// Advances the clock 150 ms before the move, so the drag to the offered direction is not
		// instantaneous.
		later(150);
		touch(b, MotionEvent.ACTION_MOVE, to[0], to[1]);
		touch(b, MotionEvent.ACTION_UP, to[0], to[1]);
		idle();
		Molecule m = mol(d);
		// The new carbon becomes atom 4, joined to atom 1 by a single bond.
		assertEquals(4, m.numAtoms());
		assertEquals("C", m.atomElement(4));
		assertEquals(1, m.bondOrder(m.bondIndex(1, 4)));
	}

	@Test
	public void dragOnEmptySpaceSelectsAtomsUnderTheStroke() {
		DrawActivity d = edit(0);
		float[] a = screenOfAtom(d, 1), c = screenOfAtom(d, 3);
		// The stroke runs from 40 px left of atom 1 to 40 px right of atom 3, 2 px below both;
		// atom 2 must not be under it.
		dragBoard(d, new float[] { a[0] - 40, a[1] + 2 }, new float[] { c[0] + 40, c[1] + 2 });
		BoardView b = d.getBoard();
		assertTrue(b.isChecked(1));
		assertTrue(b.isChecked(3));
		assertFalse(b.isChecked(2));
	}

	@Test
	public void longPressOnAtomOpensContextMenuAndSlidingToAnActionDoesIt() {
		DrawActivity d = edit(0);
		// A long press on atom 2 opens the context menu as the pending bubble and makes atom 2
		// current.
		holdBoard(d, screenOfAtom(d, 2));
		ButtonGridView menu = pendingBubble(d);
		assertTrue(menu instanceof SketchMenu);
		assertEquals(2, d.getBoard().getSelection());
		// The point is the centre of the charge button in board pixels, so the same finger slides
		// there without lifting.
		float[] p = centre(menu, "Increase the atom charge.");
		touch(d.getBoard(), MotionEvent.ACTION_MOVE, p[0], p[1]);
		touch(d.getBoard(), MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
		// Lifting on the button runs it: atom 2's charge ends at 1 and the context menu closes.
		assertEquals(1, mol(d).atomCharge(2));
		assertNull(pendingBubble(d));
	}

	@Test
	public void contextMenuRedoButtonShowsTheRedoIcon() {
		DrawActivity d = edit(0);
		// Two bond changes then one undo leave a step to redo, so the context menu opened at
		// (10,10) carries a redo button.
		changeBond1(d);
		changeBond1(d);
		pressButton(topBubble(d), 5);
		holdBoard(d, new float[] { 10, 10 });
		Object redo = button(pendingBubble(d), "Cancel last undo.");
		// The button's private icon is compared pixel for pixel with the redo drawable.
		Bitmap icon = (Bitmap) field(redo, redo.getClass(), "icon");
		assertTrue(icon.sameAs(BitmapFactory.decodeResource(d.getResources(), R.drawable.actions_main_redo)));
	}

	@Test
	@Config(qualifiers = "w150dp-h180dp")
	public void contextMenuOpensVisibleOnATinyScreen() {
		// The qualifiers make the screen 150×180 dp, leaving the context menu little room.
		DrawActivity d = edit(0);
		AppDriver.render(d.getBoard());
		AppDriver.wait(400);
		// The finger goes down in the board's centre and is never lifted; after 1200 ms the long
		// press has opened the menu.
		touch(d.getBoard(), MotionEvent.ACTION_DOWN, d.getBoard().getWidth() / 2f, d.getBoard().getHeight() / 2f);
		AppDriver.wait(1200);
		ButtonGridView menu = pendingBubble(d);
		// A zero width or height would mean the menu exists but is not visible.
		assertTrue(menu.getWidth() > 0 && menu.getHeight() > 0);
	}

	// ---- double taps

	@Test
	public void doubleTapOnAtomOpensAtomDialog() {
		DrawActivity d = edit(0);
		doubleTapBoard(d, screenOfAtom(d, 1));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SelectionDialog);
		apply("N");
		assertEquals("N", mol(d).atomElement(1));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void doubleTapOnBondCyclesItsOrder() {
		DrawActivity d = edit(0);
		// A double tap on bond 1 turns its single bond into a double one.
		changeBond1(d);
		assertEquals(2, mol(d).bondOrder(1));
	}

	@Test
	public void doubleTapOnEmptySpaceOpensDialogForNewAtomThere() {
		DrawActivity d = edit(0);
		float[] p = { 60, 60 };
		doubleTapBoard(d, p);
		apply("N");
		Molecule m = mol(d);
		assertEquals(4, m.numAtoms());
		assertEquals("N", m.atomElement(4));
		// Only x is checked: the new atom sits at the board x of the tapped pixel, within 0.1.
		assertEquals(d.getBoard().toBoardX(p[0]), m.atomX(4), 0.1);
	}

	// ---- bottom bank: undo, redo, zoom, accept

	@Test
	public void undoAndRedoButtons() {
		DrawActivity d = edit(0);
		changeBond1(d);
		// Button 5 undoes the double bond and button 6 redoes it.
		pressButton(topBubble(d), 5);
		assertEquals(1, mol(d).bondOrder(1));
		pressButton(topBubble(d), 6);
		assertEquals(2, mol(d).bondOrder(1));
	}

	@Test
	public void zoomFitButtonBringsTheDiagramBack() {
		DrawActivity d = edit(5);
		float[] p = screenOfAtom(d, 1);
		// Both fingers move 300 px right together, panning atom 1 by more than 200 px.
		gesture(d, new float[] { 100, 100, 200, 100 }, new float[] { 300, 0, 300, 0 });
		assertTrue(screenOfAtom(d, 1)[0] > p[0] + 200);
		// Button 7 fits the diagram again, bringing atom 1 back within 1 px of where it started.
		pressButton(topBubble(d), 7);
		assertArrayEquals(p, screenOfAtom(d, 1), 1);
	}

	@Test
	public void acceptSavesIntoTheRow() {
		DrawActivity d = edit(0);
		changeBond1(d);
		// Button 1 accepts and writes the double bond into row 0 of the stored table.
		pressButton(topBubble(d), 1);
		assertTrue(d.isFinishing());
		assertEquals(2, row(d, 0).bondOrder(1));
	}

	@Test
	public void slideFromOffTheButtonsClicksNothingWithHoldTurnedOff() {
		DrawActivity d = edit(0);
		ButtonGridView bank = topBubble(d);
		// With hold turned off, a finger that goes down outside every button must not trigger the
		// button it later slides onto.
		bank.setHoldPressed(false);
		float[] p = centre(bank, "Save the diagram.");
		// Touches here are in the bank's own coordinates, so (1,1) is near its corner, and the
		// button centre has the bank's left and top subtracted.
		touch(bank, MotionEvent.ACTION_DOWN, 1, 1);
		touch(bank, MotionEvent.ACTION_MOVE, p[0] - bank.getLeft(), p[1] - bank.getTop());
		touch(bank, MotionEvent.ACTION_UP, p[0] - bank.getLeft(), p[1] - bank.getTop());
		idle();
		assertFalse(d.isFinishing());
	}

	// ---- two fingers and the zoom buttons

	@Test
	public void twoFingerDragPansTheDrawingWithTheFingers() {
		DrawActivity d = edit(0);
		float[] p = screenOfAtom(d, 1);
		// Both fingers move by (40,30), so atom 1 must move 40 px right and 30 px down, within 2
		// px.
		gesture(d, new float[] { 100, 100, 200, 100 }, new float[] { 40, 30, 40, 30 });
		float[] q = screenOfAtom(d, 1);
		assertEquals(p[0] + 40, q[0], 2);
		assertEquals(p[1] + 30, q[1], 2);
	}

	@Test
	public void pinchZoomsAboutTheFingers() {
		DrawActivity d = edit(0);
		BoardView b = d.getBoard();
		render(b);
		float scale = b.getScale(), x = b.toBoardX(150), y = b.toBoardY(150);
		// Fingers at x 130 and 170 each move 40 px outward, so their gap grows from 40 to 120 px;
		// the scale must grow by over 1.3, and the board point under pixel (150,150), their
		// midpoint, must stay there.
		gesture(d, new float[] { 130, 150, 170, 150 }, new float[] { -40, 0, 40, 0 });
		assertTrue(b.getScale() > scale * 1.3f);
		assertEquals(150, b.toScreenX(x), 2);
		assertEquals(150, b.toScreenY(y), 2);
	}

	@Test
	public void zoomInAndOutButtonsOfTheContextMenu() {
		DrawActivity d = edit(0);
		holdBoard(d, new float[] { 10, 10 });
		// Sliding from the held point to the Select submenu button and lifting replaces the
		// context menu with that submenu as the pending bubble.
		float[] p = centre(pendingBubble(d), "Open the Select submenu.");
		touch(d.getBoard(), MotionEvent.ACTION_MOVE, p[0], p[1]);
		touch(d.getBoard(), MotionEvent.ACTION_UP, p[0], p[1]);
		idle();
		ButtonGridView select = pendingBubble(d);
		float scale = d.getBoard().getScale();
		pressButton(select, idOf(select, "Zoom in."));
		// Zoom in multiplies the scale by 1.5, and zoom out brings it back to the start, within
		// 0.01.
		assertEquals(scale * 1.5f, d.getBoard().getScale(), 0.01);
		pressButton(select, idOf(select, "Zoom out."));
		assertEquals(scale, d.getBoard().getScale(), 0.01);
	}

	// ---- keys

	@Test
	public void backWithoutChangeClosesAtOnce() {
		DrawActivity d = edit(0);
		// With no change there is no prompt, so back finishes the screen at once.
		key(d, KeyEvent.KEYCODE_BACK);
		assertTrue(d.isFinishing());
	}

	@Test
	public void backAfterChangeThenSaveWritesTheRow() {
		DrawActivity d = edit(0);
		changeBond1(d);
		// After a change, back raises a prompt whose positive, neutral and negative buttons are
		// Save, Discard and Cancel.
		key(d, KeyEvent.KEYCODE_BACK);
		answer(AlertDialog.BUTTON_POSITIVE, "Save");
		assertTrue(d.isFinishing());
		assertEquals(2, row(d, 0).bondOrder(1));
	}

	@Test
	public void backAfterChangeThenDiscardLeavesTheRow() {
		DrawActivity d = edit(0);
		changeBond1(d);
		key(d, KeyEvent.KEYCODE_BACK);
		answer(AlertDialog.BUTTON_NEUTRAL, "Discard");
		assertTrue(d.isFinishing());
		// Discard finishes without writing, so the stored row keeps its single bond.
		assertEquals(1, row(d, 0).bondOrder(1));
	}

	@Test
	public void backAfterChangeThenCancelStaysWithTheChange() {
		DrawActivity d = edit(0);
		changeBond1(d);
		key(d, KeyEvent.KEYCODE_BACK);
		answer(AlertDialog.BUTTON_NEGATIVE, "Cancel");
		assertFalse(d.isFinishing());
		// Cancel keeps the screen open with the double bond on the board, while the stored row
		// still has the single bond.
		assertEquals(2, mol(d).bondOrder(1));
		assertEquals(1, row(d, 0).bondOrder(1));
	}

	@Test
	public void backClosesASubmenuFirst() {
		DrawActivity d = edit(0);
		// Button 14 opens the bond submenu over the main menu; back must pop it before it would
		// close the screen.
		pressButton(topBubble(d), 14);
		assertTrue(topBubble(d) instanceof BondMenu);
		key(d, KeyEvent.KEYCODE_BACK);
		assertTrue(topBubble(d) instanceof MainMenu);
		assertTrue(topBubble(d).isShown());
		assertFalse(d.isFinishing());
	}

	@Test
	public void menuKeyHidesAndShowsTheButtonBank() {
		DrawActivity d = edit(0);
		key(d, KeyEvent.KEYCODE_MENU);
		assertFalse(d.getBubbles().isBubbleShowing());
		// A hidden bank sits at or below the bottom of the bubble area; when shown again, its
		// bottom lines up with that area's bottom.
		assertTrue(topBubble(d).getTop() >= d.getBubbles().getHeight());
		key(d, KeyEvent.KEYCODE_MENU);
		assertTrue(d.getBubbles().isBubbleShowing());
		assertEquals(d.getBubbles().getHeight(), topBubble(d).getBottom());
	}

	// ---- the screen re-created, as when the device turns

	@Test
	public void recreatedScreenKeepsAnUnsavedChange() {
		// The controller is kept so the activity can be recreated as on rotation; c.get() then
		// returns the new instance.
		ActivityController<DrawActivity> c = screen(0);
		changeBond1(c.get());
		c.recreate();
		idle();
		assertEquals(2, mol(c.get()).bondOrder(1));
	}

	@Test
	public void recreatedUntouchedDrawingStillClosesWithoutAsking() {
		ActivityController<DrawActivity> c = screen(0);
		// Recreating an untouched drawing must not mark it as changed, or back would raise the
		// save prompt.
		c.recreate();
		idle();
		key(c.get(), KeyEvent.KEYCODE_BACK);
		assertTrue(c.get().isFinishing());
	}

	// ---- helpers

	/** The drawing screen on a row, opened with a double tap on the home grid. */
	private static DrawActivity edit(int row) {
		return openDrawing(startHome(), row);
	}

	/** Like edit, keeping hold of the screen's controller. */
	private static ActivityController<DrawActivity> screen(int row) {
		MolPrimeActivity home = startHome();
		// Two taps on the same item make the double tap that opens the row for drawing.
		tap(items(home).get(row));
		tap(items(home).get(row));
		// The intent the home screen started is run through Robolectric's controller, which is
		// what allows recreate later.
		ActivityController<DrawActivity> c = Robolectric.buildActivity(DrawActivity.class, nextStarted(home)).setup();
		idle();
		return c;
	}

	/** Puts a finger down at p and moves it 20 px down, far enough to start a drag. */
	private static void pull(BoardView b, float[] p) {
		// After the 400 ms wait, the finger goes down and moves 12 then 20 px; it stays down so
		// the caller can finish the gesture.
		AppDriver.wait(400);
		touch(b, MotionEvent.ACTION_DOWN, p[0], p[1]);
		touch(b, MotionEvent.ACTION_MOVE, p[0], p[1] + 12);
		touch(b, MotionEvent.ACTION_MOVE, p[0], p[1] + 20);
	}

	private static Molecule mol(DrawActivity d) {
		return d.getBoard().getBoard();
	}

	/** The structure that the drawing's table holds now in a row. */
	private static Molecule row(DrawActivity d, int row) {
		// Read fresh from Store each time; the intent extras name the table and column, and -1
		// comes back if an extra is missing.
		Table t = Store.instance.loadTable(d.getIntent().getIntExtra("diridx", -1));
		return t.getStructure(row, d.getIntent().getIntExtra("colidx", -1));
	}

	/** A double tap on the middle of bond 1, which makes it double. */
	private static void changeBond1(DrawActivity d) {
		Molecule m = mol(d);
		// Bond 1's midpoint is computed in board coordinates and mapped to pixels before the
		// double tap.
		int a = m.bondFirst(1), b = m.bondSecond(1);
		doubleTapBoard(d, screenOf(d, (m.atomX(a) + m.atomX(b)) / 2, (m.atomY(a) + m.atomY(b)) / 2));
	}

	/** Types a symbol into the open atom dialog and presses Apply. */
	private static void apply(String symbol) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The symbol is set straight on the ElementPanel's field and its first Button clicked,
		// then the looper is idled so the change reaches the board.
		ElementPanel panel = find(dialog.getWindow().getDecorView(), ElementPanel.class).get(0);
		panel.symbolField.setText(symbol);
		find(panel, android.widget.Button.class).get(0).performClick();
		idle();
	}

	private static void key(DrawActivity d, int code) {
		// Down and up are both sent, and the looper is idled so any prompt or finish happens
		// before the caller checks.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		idle();
	}

	/** Presses a button of the save prompt, checking its label. */
	private static void answer(int which, String label) {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(a.isShowing());
		// Checking the label first ensures the button constant maps to the intended answer.
		assertEquals(label, a.getButton(which).getText().toString());
		a.getButton(which).performClick();
		idle();
		// The prompt must be closed after the click.
		assertFalse(a.isShowing());
	}

	/** Lets the clock run, as time passes between the events of a slow drag. */
	private static void later(int ms) {
		// Advances the main looper's clock by ms, running anything posted within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Two fingers put down at (x0,y0,x1,y1) and moved by the given offsets in 20 steps of a few pixels. */
	private static void gesture(DrawActivity d, float[] at, float[] by) {
		AppDriver.wait(400);
		BoardView b = d.getBoard();
		render(b);
		// Every event of the gesture shares this down time t.
		long t = SystemClock.uptimeMillis();
		send(b, t, MotionEvent.ACTION_DOWN, at, 1);
		// Index 1 goes in the action's pointer-index bits, so this is the second finger coming
		// down.
		send(b, t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), at, 2);
		float[] p = at.clone();
		// Step i places each coordinate at at + by·i/20, so after 20 steps the fingers have moved
		// exactly by; for example 100 + 40·5/20 = 110 at step 5.
		for (int i = 1; i <= 20; i++) {
			for (int k = 0; k < 4; k++)
				p[k] = at[k] + by[k] * i / 20;
			// 16 ms of clock pass between moves, so the whole move lasts about 320 ms.
			later(16);
			send(b, t, MotionEvent.ACTION_MOVE, p, 2);
		}
		// The second finger lifts first, then the first finger ends the gesture with a
		// single-pointer up at the last positions.
		send(b, t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), p, 2);
		send(b, t, MotionEvent.ACTION_UP, p, 1);
		idle();
	}

	private static void send(View v, long down, int action, float[] p, int fingers) {
		// Pointer i takes its x and y from p[2i] and p[2i+1], so with one finger only the first
		// pair is read.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = p[2 * i];
			coords[i].y = p[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event time is now and the down time is the gesture's; the event is recycled after
		// dispatch because obtain draws from a pool.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Whether any pixel within r of p is drawn. */
	private static boolean inked(Bitmap bmp, float[] p, int r) {
		// Scans the (2r+1)² square around p, 9×9 for r = 4, counting a pixel as drawn when its
		// alpha byte is non-zero; p must lie at least r pixels inside the bitmap, or getPixel
		// throws.
		for (int y = (int) p[1] - r; y <= p[1] + r; y++)
			for (int x = (int) p[0] - r; x <= p[0] + r; x++)
				if ((bmp.getPixel(x, y) >>> 24) != 0)
					return true;
		return false;
	}

	/** The menu button with this help text. */
	private static Object button(ButtonGridView g, String help) {
		// Reads ButtonGridView's private buttons list and each item's helpText by reflection, so
		// renaming either field breaks these helpers.
		for (Object item : (List<?>) field(g, ButtonGridView.class, "buttons"))
			if (help.equals(field(item, item.getClass(), "helpText")))
				return item;
		throw new AssertionError("no button \"" + help + "\" in " + g.getClass().getSimpleName());
	}

	private static int idOf(ButtonGridView g, String help) {
		Object item = button(g, help);
		return ((Number) field(item, item.getClass(), "buttonId")).intValue();
	}

	/** Where the button with this help text is, in the pixels of the board under the menu. */
	private static float[] centre(ButtonGridView g, String help) {
		Object item = button(g, help);
		RectF r = (RectF) field(item, item.getClass(), "bounds");
		// The bounds are relative to the grid, so the grid's left and top are added to give board
		// pixels, which holds while grid and board share an origin.
		return new float[] { g.getLeft() + r.centerX(), g.getTop() + r.centerY() };
	}
}
