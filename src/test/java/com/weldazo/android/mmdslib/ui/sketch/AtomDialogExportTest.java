/*
 * Drives the drawing screen on the home grid's first row, an ethanol drawing, through the atom
 * dialog and the export menu. Each test checks the resulting molecule, clipboard text or formula
 * message. Tests open the row with AppDriver and act through board taps and numbered buttons of
 * the top bubble. Results are read back from the board's molecule or from Robolectric's record of
 * the latest dialog. The helpers find the showing dialog, its element tiles and its first button,
 * so every test relies on the atom dialog being the latest dialog opened.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.weldazo.android.mmdslib.datasheet.Selection;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.molprime.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The atom dialog (periodic table) and the export menu, on ethanol, row 0 of the home grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AtomDialogExportTest {
	@Before
	public void forgetUnsavedDrawing() {
		Selection.clear(); // the app keeps an unsaved drawing in a static across activities
	}

	@Test
	public void doubleTapOnAtomPicksNitrogenFromTheTableAndUndoRestoresCarbon() {
		// Atom 1 of the ethanol drawing starts as carbon, which the undo check at the end relies
		// on.
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), 0);
		AppDriver.doubleTapBoard(d, AppDriver.screenOfAtom(d, 1));
		Dialog dialog = atomDialog();
		ImageButton n = tile(dialog, "N");
		// getGlobalVisibleRect returns false when no part of the tile is on screen, so this fails
		// if the table lays the N tile out of view.
		assertTrue("N tile in view", n.getGlobalVisibleRect(new Rect()));
		AppDriver.tap(n);
		// Applying closes the dialog and writes the chosen element to the atom that was
		// double-tapped.
		apply(dialog);
		assertFalse(dialog.isShowing());
		assertEquals("N", d.getBoard().getBoard().atomElement(1));
		AppDriver.pressButton(AppDriver.topBubble(d), 5); // undo
		assertEquals("C", d.getBoard().getBoard().atomElement(1));
	}

	@Test
	public void editAtomButtonAppliesATypedSymbolToTheCurrentAtom() {
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), 0);
		// Only atom 2 may change: the expected string shows atoms 1 and 3 keep carbon and oxygen.
		typeSymbol(d, 2, "S");
		Molecule m = d.getBoard().getBoard();
		assertEquals("C S O", m.atomElement(1) + " " + m.atomElement(2) + " " + m.atomElement(3));
	}

	@Test
	public void doubleTapOnEmptySpaceAddsTheOfferedCarbonThere() {
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), 0);
		// The point is in board coordinates, 1.5 units along -y from the origin, where no atom is
		// expected; screenOf maps it to pixels.
		AppDriver.doubleTapBoard(d, AppDriver.screenOf(d, 0f, -1.5f));
		Dialog dialog = atomDialog();
		// Before anything is typed, the dialog for empty space offers carbon in its first text
		// field.
		assertEquals("C", AppDriver.find(dialog.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
		apply(dialog);
		Molecule m = d.getBoard().getBoard();
		// Ethanol's three atoms plus the new one make four, and the new atom takes index 4 at the
		// tapped y within 0.1.
		assertEquals(4, m.numAtoms());
		assertEquals("C", m.atomElement(4));
		assertEquals(-1.5f, m.atomY(4), 0.1f);
	}

	@Test
	public void exportCopiesAMolfileWhoseCountsLineMatchesTheMolecule() {
		DrawActivity d = openExport();
		// In the export bubble left on top by openExport, button 5 puts a molfile on the
		// clipboard.
		AppDriver.pressButton(AppDriver.topBubble(d), 5);
		String[] lines = ((ClipboardManager) d.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().split("\n");
		// In the V2000 molfile layout the first three lines are the header, so lines[3] is the
		// counts line: 3 atoms and 2 bonds, in three-character right-aligned fields, ending in
		// V2000.
		assertTrue(lines[3], lines[3].startsWith("  3  2  0") && lines[3].endsWith("V2000"));
		// lines[4] is the first atom line, where the element symbol C is followed by a zero mass
		// difference.
		assertTrue(lines[4], lines[4].contains(" C   0"));
		assertEquals("M  END", lines[lines.length - 1]);
	}

	@Test
	public void exportShowsFormulaAndWeightOfEthanol() {
		String msg = formulaAndWeight(AppDriver.openDrawing(AppDriver.startHome(), 0));
		// C2H6O weighs 2×12.011 + 6×1.008 + 15.999 = 46.069, which rounds to the expected 46.07.
		assertTrue(msg, msg.startsWith("Formula: C2H6O\nWeight: "));
		assertEquals(46.07, weightIn(msg), 0.01);
	}

	@Test
	public void exportWeighsThoriumAtItsStandardAtomicWeight() {
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), 0);
		// With atom 2 as thorium the expected formula is CH4OTh, and 12.011 + 4×1.008 + 15.999 +
		// 232.038 gives about 264.08.
		typeSymbol(d, 2, "Th");
		String msg = formulaAndWeight(d);
		assertTrue(msg, msg.startsWith("Formula: CH4OTh\nWeight: "));
		assertEquals(264.08, weightIn(msg), 0.01);
	}

	/** Makes an atom current and types a symbol for it in the Edit atom dialog. */
	private static void typeSymbol(DrawActivity d, int atom, String symbol) {
		// A single tap makes the atom current, and the Edit atom button acts on the current atom.
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, atom));
		// Button 11 of the top bubble opens the Edit atom dialog.
		AppDriver.pressButton(AppDriver.topBubble(d), 11);
		Dialog dialog = atomDialog();
		// setText replaces whatever symbol the dialog offered in its first text field.
		AppDriver.find(dialog.getWindow().getDecorView(), EditText.class).get(0).setText(symbol);
		apply(dialog);
	}

	/** Presses Export, then Formula and weight, and returns the message shown. */
	private static String formulaAndWeight(DrawActivity d) {
		// Button 18 opens the Export submenu, and button 8 of that submenu shows formula and
		// weight in an AlertDialog.
		AppDriver.pressButton(AppDriver.topBubble(d), 18);
		AppDriver.pressButton(AppDriver.topBubble(d), 8);
		// Robolectric keeps the latest AlertDialog, so the message just shown is read without
		// searching the view tree.
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static double weightIn(String msg) {
		// The number is everything after the 8 characters of "Weight: ", so a message ending in
		// "Weight: 46.07" gives 46.07; any text after the number would make parseDouble throw.
		return Double.parseDouble(msg.substring(msg.indexOf("Weight: ") + 8));
	}

	private static DrawActivity openExport() {
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), 0);
		// Leaves the Export submenu on top, so the caller's next button number refers to that
		// submenu.
		AppDriver.pressButton(AppDriver.topBubble(d), 18);
		return d;
	}

	/** The atom dialog that is showing. */
	private static Dialog atomDialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails at once if the latest dialog is another kind or already closed, instead of letting
		// later lookups act on the wrong window.
		assertTrue("atom dialog is open", dialog instanceof SelectionDialog && dialog.isShowing());
		return dialog;
	}

	/** The periodic-table tile of an element, found by what it says to a screen reader. */
	private static ImageButton tile(Dialog dialog, String symbol) {
		// Every ImageButton in the dialog's view tree is searched, visible or not, which is why
		// the first test checks visibility separately; the first match wins.
		for (ImageButton b : AppDriver.find(dialog.getWindow().getDecorView(), ImageButton.class))
			if (symbol.contentEquals(b.getContentDescription()))
				return b;
		throw new AssertionError("no tile " + symbol);
	}

	private static void apply(Dialog dialog) {
		// The first Button in the view tree is taken as apply; the element tiles are ImageButtons,
		// which do not extend Button, so they are never matched here.
		View b = AppDriver.find(dialog.getWindow().getDecorView(), Button.class).get(0);
		AppDriver.tap(b);
	}
}
