/*
 * Drives the editing commands of the drawing screen through Robolectric the way a user would. Each
 * test opens a row of the scratch sheet in DrawActivity, taps atoms or bonds at their screen
 * positions, presses numbered buttons on whichever bubble is on top, and then reads the board's
 * molecule. Commands act on the current atom or bond or on the checked atoms, so the order of
 * taps, presses and BACK presses is part of each test. The helpers at the end measure distances
 * and signed turns in molecule units.
 */
package com.weldazo.android.mmdslib.layout2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.weldazo.android.mmdslib.datasheet.Selection;
import com.weldazo.android.mmdslib.layout.Palette;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;
import com.weldazo.android.mmdslib.ui.sketch.TemplateMenu;
import com.weldazo.android.molprime.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/** The editing commands, through the menus of the drawing screen. Rows: 0 ethanol, 5 aspirin. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommandTest {
	// MainMenu buttons; 13-16 and 18 open the Atom, Bond, Selection, Move and Export submenus.
	static final int UNDO = 5, SIDE = 12, ATOM = 13, BOND = 14, SELECT = 15, MOVE = 16, EXPORT = 18;

	/**
	 * Clears Selection before every test so that state left by an earlier test cannot change what
	 * the drawing opens with.
	 */
	@Before
	public void forgetLastDrawing() {
		Selection.clear();
	}

	@Test
	public void elementAndChargeChangeTheCurrentAtomAndUndo() {
		DrawActivity d = open(0);
		press(d, ATOM, 4);
		// Ethanol has atoms 1 to 3, so an atom added with nothing current gets index 4.
		assertEquals("with no subject, a new N", "N", mol(d).atomElement(4));
		for (int a = 1; a <= 3; a++)
			assertTrue("clear of the drawing", dist(mol(d), a, 4) >= 1.5);
		// Making atom 3 current means the following presses change it instead of adding atoms.
		tapAtom(d, 3);
		press(d, 4);
		assertEquals("N", mol(d).atomElement(3));
		assertEquals(2, mol(d).atomHydrogens(3));
		// The +1 charge on N raises its hydrogens from 2 to 3, and the -1 below drops them to 1,
		// so implicit hydrogens follow the charge.
		press(d, 1);
		assertEquals(1, mol(d).atomCharge(3));
		assertEquals(3, mol(d).atomHydrogens(3));
		press(d, 2, 2);
		assertEquals(-1, mol(d).atomCharge(3));
		assertEquals(1, mol(d).atomHydrogens(3));
		press(d, 15, 3);
		assertEquals("Si", mol(d).atomElement(3));
		// Si was set through two nested menus, so two BACKs are needed to reach the main menu for
		// undo; undo restores N and keeps atom 3 current.
		back(d, 2);
		press(d, UNDO);
		assertEquals("N", mol(d).atomElement(3));
		assertEquals(3, d.getBoard().getSelection());
	}

	@Test
	public void bondOrderAndStereoSetTheCurrentBondOrJoinTwoAtoms() {
		DrawActivity d = open(0);
		// Bond 1 joins atoms 1 and 2; the presses step its order up to 3, then reset it to a
		// single wedge whose direction a second press reverses.
		tapBond(d, 1);
		press(d, BOND, 3);
		assertEquals(2, mol(d).bondOrder(1));
		press(d, 4);
		assertEquals(3, mol(d).bondOrder(1));
		assertEquals(1, mol(d).atomHydrogens(1));
		press(d, 6);
		assertEquals(1, mol(d).bondOrder(1));
		assertEquals(1, mol(d).bondType(1));
		assertEquals(1, mol(d).bondFrom(1));
		press(d, 6);
		assertEquals("a second wedge turns it round", 2, mol(d).bondFrom(1));
		press(d, 7);
		assertEquals(2, mol(d).bondType(1));
		press(d, 8);
		assertEquals(3, mol(d).bondType(1));
		press(d, 2);
		assertEquals(0, mol(d).bondType(1));
		back(d, 1);
		// check leaves atoms 1 and 3 checked, so the bond button joins them and closes ethanol
		// into a three-membered ring.
		check(d, 1, 3);
		press(d, BOND, 2);
		assertEquals("ethanol closed to oxirane", 3, mol(d).numBonds());
		assertTrue(mol(d).bondIndex(1, 3) > 0);
		assertEquals(2, mol(d).atomHydrogens(1));
	}

	@Test
	public void geometryToolsPlaceBondsAtIdealAngles() {
		DrawActivity d = open(0);
		tapAtom(d, 2);
		press(d, BOND, 9);
		assertEquals(180, angle(mol(d), 1, 2, 3), 0.5);
		assertEquals(1.5, dist(mol(d), 1, 2), 0.01);
		assertEquals(1.5, dist(mol(d), 3, 2), 0.01);
		// Pressing again on the same centre moves it to the next geometry, taking the angle from
		// 180 to 120 degrees.
		press(d, 18);
		assertEquals("cycled to trigonal", 120, angle(mol(d), 1, 2, 3), 0.5);
		tapAtom(d, 1);
		// Button 19 on atom 1 adds two carbons so that its three neighbours are evenly spread at
		// 120 degrees, giving 5 atoms.
		press(d, 19);
		Molecule m = mol(d);
		assertEquals(5, m.numAtoms());
		assertEquals(3, m.atomNeighbours(1).length);
		for (int a = 4; a <= 5; a++) {
			assertEquals("C", m.atomElement(a));
			assertEquals(1.5, dist(m, 1, a), 0.01);
		}
		assertEquals(120, angle(m, 2, 1, 4), 1);
		assertEquals(120, angle(m, 2, 1, 5), 1);
		assertEquals(120, angle(m, 4, 1, 5), 1);
	}

	@Test
	public void addTwoBondsFillsTheFreeSlotOfTheGeometryTheBondsFit() {
		DrawActivity d = open(2); // acetic acid: C1, C2, =O3, O4
		tapAtom(d, 4);
		press(d, MOVE, 11, 4, 4); // O4 straight below C2: C1, O3 and O4 fit tetrahedral #2
		back(d, 1);
		tapAtom(d, 2);
		press(d, BOND, 19);
		// turn is signed, so -120 fixes which of the two free slots atom 5 took, not just the
		// angle.
		assertEquals("the free ideal slot, 120 degrees from O3", -120, turn(vec(mol(d), 2, 3), vec(mol(d), 2, 5)), 1);
	}

	@Test
	public void bondToolsInsertConnectDisconnectAndJoin() {
		DrawActivity d = open(0);
		tapBond(d, 2);
		// Button 20 on bond 2 (atoms 2 and 3) puts a CH2 at the midpoint; bondIndex 0 shows the
		// old bond is gone, and the new atom 4 becomes current.
		press(d, BOND, 20);
		Molecule m = mol(d);
		assertEquals(4, m.numAtoms());
		assertEquals("C", m.atomElement(4));
		assertEquals(0, m.bondIndex(2, 3));
		assertTrue(m.bondIndex(2, 4) > 0 && m.bondIndex(4, 3) > 0);
		assertEquals(dist(m, 2, 4), dist(m, 4, 3), 0.01);
		assertEquals(2, m.atomHydrogens(4));
		assertEquals(4, d.getBoard().getSelection());
		d = open(2); // acetic acid: C1, C2, =O3, O4
		check(d, 1, 3);
		// Buttons 16 and 17 connect and then disconnect the checked pair 1 and 3, moving the bond
		// count from 3 to 4 and back.
		press(d, BOND, 16);
		assertTrue(mol(d).bondIndex(1, 3) > 0);
		assertEquals(4, mol(d).numBonds());
		press(d, 17);
		assertEquals(0, mol(d).bondIndex(1, 3));
		assertEquals(3, mol(d).numBonds());
		d = open(4); // phenol: push O7 down onto C1 and join them
		check(d, 7);
		press(d, MOVE, 10);
		back(d, 1);
		assertEquals(0, dist(mol(d), 1, 7), 1e-4);
		// Merging the two coincident atoms keeps a carbon at index 1 and drops O7, so phenol turns
		// into benzene with 6 atoms and 6 bonds.
		press(d, SELECT, 14);
		assertEquals("benzene is left", 6, mol(d).numAtoms());
		assertEquals(6, mol(d).numBonds());
		assertEquals("C", mol(d).atomElement(1));
	}

	@Test
	public void selectionTools() {
		DrawActivity d = open(5); // aspirin: ring 1-6, COOH 7-9 on 1, acetoxy 10-13 on 6
		press(d, SELECT);
		// Button 1 checks every atom and button 2 clears them all.
		pick(d, "1,2,3,4,5,6,7,8,9,10,11,12,13", 1);
		pick(d, "", 2);
		tapAtom(d, 8);
		pick(d, "8,9,10,12", 5); // every O
		// Each pick starts from the checked set the previous one left behind, so the order of
		// these steps matters.
		pick(d, "8", 2, 11);
		pick(d, "7,8", 6);
		pick(d, "1,7,8,9", 6);
		pick(d, "7,8,9", 7);
		tapAtom(d, 10);
		pick(d, "10,11,12,13", 2, 8); // the chain stops at the ring
		tapAtom(d, 6);
		pick(d, "1,2,3,4,5,6", 2, 9);
		pick(d, "1,2,3,4,5,6", 2, 10);
		pick(d, "", 2, 12);
		assertEquals(0, d.getBoard().getSelection());
		tapBond(d, 10);
		back(d, 1);
		// With bond 10 current, SIDE checks one side of that bond, and pressing it again checks
		// the other side, which includes the ring and the carboxyl.
		pick(d, "10,11,12,13", SIDE);
		pick(d, "1,2,3,4,5,6,7,8,9", SIDE);
		press(d, SELECT, 2);
		back(d, 1);
		// Breaking bond 10 leaves two components; button 4 alternates between them, and button 3
		// then checks 1 to 9 again.
		press(d, BOND, 17); // two components now
		back(d, 1);
		press(d, SELECT);
		pick(d, "1,2,3,4,5,6,7,8,9", 4);
		pick(d, "10,11,12,13", 4);
		pick(d, "1,2,3,4,5,6,7,8,9", 3);
	}

	@Test
	public void moveRotateFlipAndScale() {
		DrawActivity d = open(0);
		// Pairs of button id and expected turn in degrees: buttons 17 to 24 rotate by ±1, ±5, ±15
		// and ±30, where a positive value is a counter-clockwise turn as turn measures it.
		int[] rotate = { 17, 1, 18, -1, 19, 5, 20, -5, 21, 15, 22, -15, 23, 30, 24, -30 };
		press(d, MOVE);
		for (int i = 0; i < rotate.length; i += 2) {
			// Both vectors point to atom 3, and the length check confirms that the rotation does
			// not scale anything.
			float[] v = vec(mol(d), 1, 3), w = vec(mol(d), 2, 3);
			press(d, rotate[i]);
			assertEquals("button " + rotate[i], rotate[i + 1], turn(v, vec(mol(d), 1, 3)), 0.01);
			assertEquals(rotate[i + 1], turn(w, vec(mol(d), 2, 3)), 0.01);
			assertEquals(len(v), len(vec(mol(d), 1, 3)), 1e-3);
		}
		float[] v = vec(mol(d), 1, 2);
		// Button 14 negates only x and button 13 then negates y, so after both presses the vector
		// is fully reversed.
		press(d, 14);
		assertEquals(-v[0], vec(mol(d), 1, 2)[0], 1e-3);
		assertEquals(v[1], vec(mol(d), 1, 2)[1], 1e-3);
		press(d, 13);
		assertEquals(-v[0], vec(mol(d), 1, 2)[0], 1e-3);
		assertEquals(-v[1], vec(mol(d), 1, 2)[1], 1e-3);
		press(d, 15);
		// Scaling up gives 1.65, which is 1.5 times 1.1, and the next button brings the distance
		// back to 1.5.
		assertEquals(1.65, dist(mol(d), 1, 2), 1e-3);
		press(d, 16);
		assertEquals(1.5, dist(mol(d), 1, 2), 1e-3);
		tapAtom(d, 3);
		// Triples of button, dx and dy: buttons 1 to 4 nudge by one step, and adding 4 * s picks
		// the step size of row s, so button 6 moves atom 3 by -0.5 in y.
		int[] nudge = { 1, 0, 1, 2, 0, -1, 3, -1, 0, 4, 1, 0 };
		float[] steps = { 0.1f, 0.5f, 1.5f };
		for (int s = 0; s < 3; s++)
			for (int i = 0; i < nudge.length; i += 3) {
				float x = mol(d).atomX(3), y = mol(d).atomY(3), x1 = mol(d).atomX(1);
				press(d, nudge[i] + 4 * s);
				assertEquals(x + nudge[i + 1] * steps[s], mol(d).atomX(3), 1e-4);
				assertEquals(y + nudge[i + 2] * steps[s], mol(d).atomY(3), 1e-4);
				assertEquals("only the current atom moves", x1, mol(d).atomX(1), 0);
			}
	}

	@Test
	public void cutCopyPasteDeleteAndClear() {
		DrawActivity d = open(0);
		// After these presses the board still has all 3 atoms, while the clipboard holds a full
		// copy with 3 atoms and 2 bonds.
		press(d, 3, 9);
		assertEquals(3, mol(d).numAtoms());
		Molecule clip = Molecule.parse(clipboard(d));
		assertEquals(3, clip.numAtoms());
		assertEquals(2, clip.numBonds());
		press(d, SELECT, 2);
		back(d, 1);
		press(d, 10);
		// Paste shows a TemplateMenu preview; the wait lets it appear before its first button is
		// pressed.
		AppDriver.wait(500);
		ButtonGridView preview = AppDriver.topBubble(d);
		assertTrue(preview instanceof TemplateMenu);
		AppDriver.pressButton(preview, 1);
		Molecule m = mol(d);
		assertEquals("a second ethanol", 6, m.numAtoms());
		assertEquals(4, m.numBonds());
		assertEquals("C", m.atomElement(4));
		assertEquals("O", m.atomElement(6));
		for (int a = 1; a <= 3; a++) {
			// Distances from atom 1 must equal those from atom 4 in the copy, so the paste keeps
			// its shape, and every pair across the two copies must be more than 0.99 apart.
			assertEquals(dist(m, 1, a), dist(m, 4, a + 3), 1e-3);
			for (int b = 4; b <= 6; b++)
				assertTrue("pasted clear of the first", dist(m, a, b) > 0.99);
		}
		tapAtom(d, 6);
		// With O6 current, button 4 removes it; button 8 on atom 5 then removes that atom too and
		// leaves a carbon on the clipboard.
		press(d, 4);
		assertEquals(5, mol(d).numAtoms());
		assertEquals(3, mol(d).numBonds());
		tapAtom(d, 5);
		press(d, 8);
		assertEquals(4, mol(d).numAtoms());
		assertEquals("C", Molecule.parse(clipboard(d)).atomElement(1));
		press(d, SELECT, 13);
		assertEquals(0, mol(d).numAtoms());
	}

	@Test
	public void inlineAbbreviationAsksForANameAndKeepsTheFormula() {
		DrawActivity d = open(5);
		selectAcetoxy(d);
		press(d, SELECT, 15);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The atoms stay until the dialog's positive button is pressed.
		assertEquals(13, mol(d).numAtoms());
		((EditText) AppDriver.find(dialog.getWindow().getDecorView(), EditText.class).get(0)).setText("OAc");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		Molecule m = mol(d);
		// Acetoxy atoms 10 to 13 collapse into one atom 10 bonded to ring atom 6, which keeps the
		// four atoms as its expansion, so the formula export still reports C9H8O4.
		assertEquals(10, m.numAtoms());
		assertEquals("OAc", m.atomElement(10));
		assertTrue(m.bondIndex(6, 10) > 0);
		assertEquals(4, m.atomExpansion(10).numAtoms());
		assertExportsAspirin(d);
	}

	@Test
	public void inlineFormulaNamesTheGroupAndKeepsTheFormula() {
		DrawActivity d = open(5);
		selectAcetoxy(d);
		press(d, SELECT, 16);
		Molecule m = mol(d);
		assertEquals(10, m.numAtoms());
		// No dialog is needed here; the group is labelled with its own formula in the brace
		// notation.
		assertEquals("C{2}H{3}O{2}", m.atomElement(10));
		assertTrue(m.bondIndex(6, 10) > 0);
		assertExportsAspirin(d);
	}

	@Test
	public void contextMenuOffersOnlyCommandsThatApply() {
		DrawActivity d = open(0);
		// Holding on bond 1 opens a context menu whose entries carry a command and an argument,
		// which are read from private fields as command:argument pairs.
		AppDriver.holdBoard(d, bondPoint(d, 1));
		String offered = "";
		for (Object e : items(d))
			offered += " " + AppDriver.field(e, e.getClass(), "command") + ":" + AppDriver.field(e, e.getClass(), "argument");
		assertTrue(offered, offered.contains(" 22:null"));
		assertFalse("already single", offered.contains(" 17:1"));
		assertFalse("empty clipboard", offered.contains(" 7:"));
		assertFalse("nothing overlaps", offered.contains(" 23:"));
		releaseOn(d, 17, 2);
		assertEquals(2, mol(d).bondOrder(1));
	}

	@Test
	public void anElementOnAnEmptyDrawingMakesTheFirstAtomWhereHeld() {
		DrawActivity d = open(0);
		// Clearing first leaves an empty drawing, so the first atom goes at the held point,
		// molecule coordinates (1, 2).
		press(d, SELECT, 13);
		assertEquals(0, mol(d).numAtoms());
		float[] at = AppDriver.screenOf(d, 1, 2);
		AppDriver.holdBoard(d, at);
		releaseOn(d, 13, "N");
		assertEquals(1, mol(d).numAtoms());
		assertEquals("N", mol(d).atomElement(1));
		assertEquals(3, mol(d).atomHydrogens(1));
		assertEquals(1, mol(d).atomX(1), 0.1);
		assertEquals(2, mol(d).atomY(1), 0.1);
	}

	@Test
	public void aCommandThatCannotApplyShowsWhyAndChangesNothing() {
		DrawActivity d = open(0);
		String before = mol(d).toString();
		// With nothing current, button 20 has no bond to split; the tooltip is found by its
		// Palette.highlightText pixels, and the unchanged text and empty undo show nothing was
		// applied.
		press(d, BOND, 20);
		assertTrue("an error tooltip", tooltipHas(d, Palette.highlightText));
		assertEquals(before, mol(d).toString());
		assertFalse(d.getBoard().canUndo());
	}

	@Test
	public void selectingLeavesTheDrawingUnmodifiedButEditingAsksToSave() {
		DrawActivity d = open(0);
		// A selection press alone does not mark the drawing as changed, so one BACK finishes the
		// activity; after an element edit, BACK asks to save instead.
		press(d, 3);
		back(d, 1);
		assertTrue("closes without asking", d.isFinishing());
		d = open(0);
		tapAtom(d, 3);
		press(d, ATOM, 4);
		back(d, 2);
		assertFalse(d.isFinishing());
		assertEquals("Save changes to molecule?", shadowMessage());
	}

	// ---- helpers

	private static DrawActivity open(int row) {
		return AppDriver.openDrawing(AppDriver.startHome(), row);
	}

	private static Molecule mol(DrawActivity d) {
		return d.getBoard().getBoard();
	}

	/** Presses buttons one after another on whatever bubble is on top. */
	private static void press(DrawActivity d, int... ids) {
		// The top bubble is looked up again for each id, because a press can open a submenu that
		// the next id lands on.
		for (int id : ids)
			AppDriver.pressButton(AppDriver.topBubble(d), id);
	}

	/** Presses BACK n times, as a user closes submenus. */
	private static void back(DrawActivity d, int n) {
		for (int i = 0; i < n; i++) {
			d.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AppDriver.idle();
		}
	}

	private static void tapAtom(DrawActivity d, int a) {
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, a));
	}

	private static float[] bondPoint(DrawActivity d, int b) {
		Molecule m = mol(d);
		// The bond's midpoint, so a tap there lands on the bond and not on either atom.
		return AppDriver.screenOf(d, (m.atomX(m.bondFrom(b)) + m.atomX(m.bondTo(b))) / 2, (m.atomY(m.bondFrom(b)) + m.atomY(m.bondTo(b))) / 2);
	}

	private static void tapBond(DrawActivity d, int b) {
		AppDriver.tapBoard(d, bondPoint(d, b));
	}

	/** Checks atoms by making each current and pressing Toggle in the Selection submenu, then goes back. */
	private static void check(DrawActivity d, int... atoms) {
		press(d, SELECT);
		for (int a : atoms) {
			tapAtom(d, a);
			press(d, 11);
		}
		back(d, 1);
	}

	/** Aspirin's acetoxy group, 10-13: the smaller side of the ring-O bond. */
	private static void selectAcetoxy(DrawActivity d) {
		tapBond(d, 10);
		press(d, SIDE);
		assertEquals("10,11,12,13", checked(d));
	}

	/** Whether the tooltip on screen is drawn in that text colour. */
	private static boolean tooltipHas(DrawActivity d, int colour) {
		// Scans every pixel of the private tooltipView's bitmap. The colour gets full alpha added
		// first, so a colour given without alpha still matches an opaque pixel.
		android.widget.ImageView v = (android.widget.ImageView) AppDriver.field(d.getBubbles(), BubbleContainer.class, "tooltipView");
		android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) v.getDrawable()).getBitmap();
		for (int y = 0; y < b.getHeight(); y++)
			for (int x = 0; x < b.getWidth(); x++)
				if (b.getPixel(x, y) == (0xff000000 | colour))
					return true;
		return false;
	}

	private static List<?> items(DrawActivity d) {
		ButtonGridView menu = AppDriver.pendingBubble(d);
		assertNotNull("a context menu is open", menu);
		return (List<?>) AppDriver.field(menu, menu.getClass(), "items");
	}

	/** Slides the held finger onto the context-menu button of the command with that argument, and lets go. */
	private static void releaseOn(DrawActivity d, int command, Object arg) {
		ButtonGridView menu = AppDriver.pendingBubble(d);
		Object id = null;
		// Finds the item id for the matching command and argument, then the button with that id,
		// and slides onto the centre of its bounds offset by the menu's position.
		for (Object e : items(d))
			if (AppDriver.field(e, e.getClass(), "command").equals(command) && arg.equals(AppDriver.field(e, e.getClass(), "argument")))
				id = AppDriver.field(e, e.getClass(), "itemId");
		for (Object b : (List<?>) AppDriver.field(menu, ButtonGridView.class, "buttons"))
			if (AppDriver.field(b, b.getClass(), "buttonId").equals(id)) {
				RectF r = (RectF) AppDriver.field(b, b.getClass(), "bounds");
				float x = menu.getLeft() + r.centerX(), y = menu.getTop() + r.centerY();
				AppDriver.touch(d.getBoard(), MotionEvent.ACTION_MOVE, x, y);
				AppDriver.touch(d.getBoard(), MotionEvent.ACTION_UP, x, y);
				AppDriver.idle();
				return;
			}
		throw new AssertionError("not offered: " + command + ":" + arg);
	}

	/** Presses the buttons, then expects these atoms checked. */
	private static void pick(DrawActivity d, String atoms, int... ids) {
		press(d, ids);
		assertEquals(atoms, checked(d));
	}

	private static String checked(DrawActivity d) {
		// Ascending atom numbers joined by commas, or an empty string when none are checked, which
		// is the form pick compares.
		String s = "";
		for (int a = 1; a <= mol(d).numAtoms(); a++)
			if (d.getBoard().isChecked(a))
				s += (s.isEmpty() ? "" : ",") + a;
		return s;
	}

	/** The formula export still counts aspirin's real atoms. */
	private static void assertExportsAspirin(DrawActivity d) {
		back(d, 1);
		press(d, EXPORT, 8);
		String text = shadowMessage();
		assertTrue(text, text.startsWith("Formula: C9H8O4\n"));
		// The weight follows the "Weight: " label, whose 8 characters are skipped before parsing.
		assertEquals(180.16, Double.parseDouble(text.substring(text.indexOf("Weight: ") + 8)), 0.05);
	}

	private static String shadowMessage() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(a);
		return String.valueOf(org.robolectric.Shadows.shadowOf(a).getMessage());
	}

	private static String clipboard(DrawActivity d) {
		// Returns null when the clipboard holds no text.
		CharSequence t = ((android.text.ClipboardManager) d.getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText();
		return t == null ? null : t.toString();
	}

	private static float[] vec(Molecule m, int a, int b) {
		return new float[] { m.atomX(b) - m.atomX(a), m.atomY(b) - m.atomY(a) };
	}

	private static double len(float[] v) {
		return Math.hypot(v[0], v[1]);
	}

	private static double dist(Molecule m, int a, int b) {
		return len(vec(m, a, b));
	}

	/** Counter-clockwise turn from v to w, in degrees, in (-180, 180]. */
	private static double turn(float[] v, float[] w) {
		double t = Math.toDegrees(Math.atan2(w[1], w[0]) - Math.atan2(v[1], v[0]));
		// The atan2 difference lies in (-360, 360), so one wrap is enough: 270 becomes -90 and
		// -180 becomes 180.
		return t > 180 ? t - 360 : t <= -180 ? t + 360 : t;
	}

	private static double angle(Molecule m, int a, int centre, int b) {
		// Unsigned angle at centre between the bonds to a and b, from 0 to 180 degrees.
		return Math.abs(turn(vec(m, centre, a), vec(m, centre, b)));
	}
}
