/*
 * Checks template fusion on the drawing screen. A test opens a sheet from the Template submenu,
 * chooses a template and waits for the background fuse. It then steps through or accepts the
 * candidate drawn over the board. Sheets are located by title in the Store and templates by name
 * in the sheet's table, and each one's button number is its index there. Results come from the
 * board molecule, the overlay molecule and the menu's candidate generator, some through
 * reflection; the ring test uses the context menu, and the list test reads the bundled template
 * files from the source tree.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.weldazo.android.mmdslib.datasheet.Selection;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.layout2.CandidateGenerator;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.molprime.AppDriver;
import com.weldazo.android.molprime.MolPrimeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Template sheets, fused candidates (TemplateMenu, FuseTask, CandidateGenerator) and small rings. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TemplatesTest {

	/** A fresh process remembers no unsaved drawing from an earlier test. */
	@Before
	public void forgetUnsavedDrawing() {
		Selection.clear();
	}

	@Test
	public void templateListShowsEveryBundledSheetWithARowButtonPerTemplate() throws Exception {
		DrawActivity d = open(0);
		// Button 17 of the main menu opens the list of sheets.
		AppDriver.pressButton(AppDriver.topBubble(d), 17);
		ButtonGridView list = AppDriver.topBubble(d);
		// The raw resources are read relative to the working directory, so the test must run from
		// the module root; exactly 14 templ_ files are expected.
		File[] sheets = new File("src/main/res/raw").listFiles((dir, n) -> n.startsWith("templ_"));
		assertEquals(14, sheets.length);
		for (File f : sheets) {
			List<String> lines = Files.readAllLines(f.toPath());
			// Each sheet has a line of name, a tab, then the title; substring(5) drops those first
			// five characters.
			String name = lines.stream().filter(l -> l.startsWith("name\t")).findFirst().get().substring(5);
			int entry = entry(name);
			// The title must be both a Store entry and the help text of a button in the list.
			assertTrue(name, entry >= 0 && help(list).contains(name));
			AppDriver.pressButton(list, entry);
			// Each line that is exactly row stands for one template, so the sheet's menu must have
			// as many buttons as the file has such lines.
			assertEquals(name, lines.stream().filter(l -> l.equals("row")).count(), help(AppDriver.topBubble(d)).size());
			// Back returns to the sheet list before the next file is checked.
			back(d);
		}
	}

	@Test
	public void fuseOnAnEmptyBoardPlacesTheTemplateAsItIs() {
		DrawActivity d = blank();
		// On an empty board there is nothing to join, so naphthalene is placed whole.
		fuse(d, "Rings", "Naphthalene");
		// The template menu offers button 3, which steps to the next candidate.
		assertTrue(AppDriver.hasButton(AppDriver.topBubble(d), 3));
		accept(d);
		Molecule m = board(d);
		// Naphthalene has 10 atoms and 11 bonds; a closest distance above 1.4 means no two atoms
		// landed on top of each other.
		assertEquals(10, m.numAtoms());
		assertEquals(11, m.numBonds());
		assertTrue(closest(m) > 1.4f);
	}

	@Test
	public void fuseOnACurrentAtomAttachesTheGroupByOneBond() {
		// Row 1's drawing has six atoms, numbered 1 to 6, which the link count below relies on.
		DrawActivity d = open(1);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 1));
		fuse(d, "Terminal Groups", "Phenyl");
		accept(d);
		Molecule m = board(d);
		assertEquals(12, m.numAtoms());
		int links = 0;
		// A bond links old to new when exactly one end has an index of 6 or less; exactly one such
		// bond means phenyl hangs on a single bond.
		for (int b = 1; b <= m.numBonds(); b++)
			if ((m.bondFrom(b) <= 6) != (m.bondTo(b) <= 6))
				links++;
		assertEquals(1, links);
		// Atom 1 ends with three neighbours: its two ring neighbours and the new link.
		assertEquals(3, m.atomNeighbours(1).length);
		assertTrue(closest(m) > 1.4f);
	}

	@Test
	public void fuseOnABondedHalogenAttachesTheGroup() {
		DrawActivity d = open(0);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 3));
		// Buttons 13 then 9 turn the current atom 3 into chlorine, as the next assertion checks,
		// and back leaves the submenu.
		AppDriver.pressButton(AppDriver.topBubble(d), 13);
		AppDriver.pressButton(AppDriver.topBubble(d), 9);
		back(d);
		assertEquals("Cl", board(d).atomElement(3));
		fuse(d, "Terminal Groups", "Phenyl");
		accept(d);
		// Ethanol's three atoms plus phenyl's six make nine, and the chlorine gains the phenyl as
		// its second neighbour.
		assertEquals(9, board(d).numAtoms());
		assertEquals(2, board(d).atomNeighbours(3).length);
	}

	@Test
	public void previewOfALargeGroupIsPannedIntoView() {
		DrawActivity d = open(3);
		// Finds the first nitrogen of row 3; the loop assumes there is one.
		int n = 1;
		while (!board(d).atomElement(n).equals("N"))
			n++;
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, n));
		fuse(d, "Monodentate Ligands", "Triphenylphosphine");
		// Every atom of the candidate drawn over the board must map inside the board's pixel
		// bounds.
		Molecule t = trace(d);
		BoardView b = d.getBoard();
		for (int a = 1; a <= t.numAtoms(); a++) {
			assertTrue("atom " + a + " x", b.toScreenX(t.atomX(a)) >= 0 && b.toScreenX(t.atomX(a)) <= b.getWidth());
			assertTrue("atom " + a + " y", b.toScreenY(t.atomY(a)) >= 0 && b.toScreenY(t.atomY(a)) <= b.getHeight());
		}
	}

	@Test
	public void noCandidateGivesACarbonMoreThanFourBonds() {
		DrawActivity d = open(1);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 1));
		// The generator is read from TemplateMenu's private candidates field on the menu that fuse
		// returns.
		CandidateGenerator g = (CandidateGenerator) AppDriver.field(fuse(d, "Terminal Groups", "Phenyl"), TemplateMenu.class, "candidates");
		for (int k = 0; k < g.getCandidateCount(); k++) {
			// The selected candidate's before structure is checked: the bond orders around each of
			// its atoms must sum to at most 4.
			Molecule m = g.getSelected().before;
			for (int a = 1; a <= m.numAtoms(); a++) {
				int sum = 0;
				for (int b : m.atomBonds(a))
					sum += m.bondOrder(b);
				assertTrue("candidate " + k + " atom " + a, sum <= 4);
			}
			// Button 3 moves to the next candidate, so across getCandidateCount passes each
			// candidate is selected once; with a single candidate nothing is pressed.
			if (g.getCandidateCount() > 1)
				AppDriver.pressButton(AppDriver.topBubble(d), 3);
		}
	}

	@Test
	public void fuseOnACurrentBondSharesTheBondOutsideTheRing() {
		DrawActivity d = open(1);
		// Bond 1–2 of row 1 is made current by tapping its midpoint.
		tapBond(d, 1, 2);
		fuse(d, "Rings", "Cyclopentane");
		accept(d);
		Molecule m = board(d);
		// Six ring atoms plus three new ones make 9, and six ring bonds plus cyclopentane's five,
		// less the shared one, make 10.
		assertEquals(9, m.numAtoms());
		assertEquals(10, m.numBonds());
		assertEquals(3, m.atomNeighbours(1).length);
		assertEquals(3, m.atomNeighbours(2).length);
		// mid is the distance of the shared bond's midpoint from the board origin; each new atom
		// must lie farther out, so the new ring grows away from the existing one.
		float mid = (float) Math.hypot((m.atomX(1) + m.atomX(2)) / 2, (m.atomY(1) + m.atomY(2)) / 2);
		for (int a = 7; a <= 9; a++)
			assertTrue("atom " + a + " outside the benzene ring", Math.hypot(m.atomX(a), m.atomY(a)) > mid);
		assertTrue(closest(m) > 1.4f);
	}

	@Test
	public void prevAndNextStepThroughTheCandidates() {
		DrawActivity d = open(1);
		tapBond(d, 1, 2);
		ButtonGridView menu = fuse(d, "Rings", "Cyclopentane");
		// coords turns the overlay into text, so candidates can be compared by value.
		String first = coords(trace(d));
		// Button 3 goes to the next candidate and button 2 back; pressing 2 from the first changes
		// it and 3 then returns to it, so stepping wraps at both ends.
		AppDriver.pressButton(menu, 3);
		assertFalse(first.equals(coords(trace(d))));
		AppDriver.pressButton(menu, 2);
		assertEquals(first, coords(trace(d)));
		AppDriver.pressButton(menu, 2);
		assertFalse(first.equals(coords(trace(d))));
		AppDriver.pressButton(menu, 3);
		assertEquals(first, coords(trace(d)));
	}

	@Test
	public void acceptPutsThePreviewOnTheBoardAndUndoRemovesIt() {
		DrawActivity d = open(1);
		// before holds every atom to two decimals, so undo can be checked by string equality.
		String before = coords(board(d));
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, 1));
		fuse(d, "Terminal Groups", "Phenyl");
		Molecule preview = trace(d);
		accept(d);
		assertFalse(AppDriver.topBubble(d) instanceof TemplateMenu);
		Molecule m = board(d);
		for (int a = 1; a <= preview.numAtoms(); a++)
			assertTrue("preview atom " + a, nearest(m, preview.atomX(a), preview.atomY(a)) < 0.2f);
		// Backs out to the main menu, whose button 5 must undo the whole fuse in one step.
		while (!(AppDriver.topBubble(d) instanceof MainMenu))
			back(d);
		AppDriver.pressButton(AppDriver.topBubble(d), 5);
		assertEquals(before, coords(board(d)));
	}

	@Test
	public void smallRingsFromTheContextMenu() {
		DrawActivity d = blank();
		// sizes[i] and doubles[i] are what ring button i+1 must give; for example button 2 gives a
		// six-ring with three double bonds and button 4 a five-ring with two.
		int[] sizes = { 6, 6, 5, 5, 7, 8, 3, 4 }, doubles = { 0, 3, 0, 2, 0, 0, 0, 0 };
		for (int i = 0; i < sizes.length; i++) {
			// Holding at the middle of the board, a third of the way down, opens the context menu.
			AppDriver.holdBoard(d, new float[] { d.getBoard().getWidth() / 2f, d.getBoard().getHeight() / 3f });
			ButtonGridView menu = AppDriver.pendingBubble(d);
			// The item with command -11 opens a ring submenu, which must have 8 buttons.
			AppDriver.pressButton(menu, itemWithCommand(menu, -11));
			ButtonGridView rings = AppDriver.pendingBubble(d);
			assertEquals(8, help(rings).size());
			AppDriver.pressButton(rings, i + 1);
			// await returns once the board is editable again, before the placed ring is accepted.
			await(d);
			accept(d);
			Molecule m = board(d);
			assertEquals("ring " + i, sizes[i], m.numAtoms());
			assertEquals("ring " + i, sizes[i], m.numBonds());
			int n = 0;
			for (int b = 1; b <= m.numBonds(); b++)
				n += m.bondOrder(b) == 2 ? 1 : 0;
			assertEquals("ring " + i, doubles[i], n);
			// An isolated ring gives every atom exactly two neighbours.
			for (int a = 1; a <= m.numAtoms(); a++)
				assertEquals(2, m.atomNeighbours(a).length);
			// Buttons 3 and 4 of the top bubble leave the board empty again, as the next pass's
			// counts require.
			AppDriver.pressButton(AppDriver.topBubble(d), 3);
			AppDriver.pressButton(AppDriver.topBubble(d), 4);
		}
	}

	@Test
	public void bidentateLigandChelatesThePlacedMetal() {
		DrawActivity d = blank();
		// Buttons 13, 16 and 6 place a cobalt atom as atom 1, which the assertions below confirm.
		AppDriver.pressButton(AppDriver.topBubble(d), 13);
		AppDriver.pressButton(AppDriver.topBubble(d), 16);
		AppDriver.pressButton(AppDriver.topBubble(d), 6);
		// fuse starts from the main menu, so the submenus are backed out first.
		while (!(AppDriver.topBubble(d) instanceof MainMenu))
			back(d);
		fuse(d, "Bidentate Ligands", "2,2'-Bipyridine");
		accept(d);
		Molecule m = board(d);
		// Cobalt plus bipyridine's twelve ring atoms make 13, and cobalt's two neighbours must
		// both be nitrogen.
		assertEquals(13, m.numAtoms());
		assertEquals("Co", m.atomElement(1));
		int[] n = m.atomNeighbours(1);
		assertEquals(2, n.length);
		assertEquals("N", m.atomElement(n[0]));
		assertEquals("N", m.atomElement(n[1]));
		assertTrue(closest(m) > 1.4f);
	}

	@Test
	public void oneAtomLigandOnSeveralAtomsFindsNoFitAndLeavesTheBoardUsable() {
		DrawActivity d = open(0);
		// After button 3, ammine finds no candidate; the board must be editable again and the
		// template menu no longer on top.
		AppDriver.pressButton(AppDriver.topBubble(d), 3);
		fuse(d, "Monodentate Ligands", "Ammine");
		assertTrue(d.isEditing());
		assertFalse(AppDriver.topBubble(d) instanceof TemplateMenu);
	}

	// ---- helpers

	private static DrawActivity open(int row) {
		return AppDriver.openDrawing(AppDriver.startHome(), row);
	}

	/** New from the home screen: the add button, then "Later" in the tutorial prompt. */
	private static DrawActivity blank() {
		MolPrimeActivity home = AppDriver.startHome();
		// The add button is found by the class name of its click listener, AddClickListener.
		for (ImageButton b : AppDriver.find(AppDriver.homePage(home), ImageButton.class))
			if (Shadows.shadowOf(b).getOnClickListener().getClass().getSimpleName().equals("AddClickListener"))
				b.performClick();
		AppDriver.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		DrawActivity d = AppDriver.startDrawing(home);
		assertEquals(0, board(d).numAtoms());
		return d;
	}

	/** From the main menu: Template submenu, the sheet, then the template; waits for the candidates. */
	private static ButtonGridView fuse(DrawActivity d, String sheet, String template) {
		AppDriver.pressButton(AppDriver.topBubble(d), 17);
		// The sheet's Store entry index serves both as its button number in the list and as the
		// table index loaded.
		int entry = entry(sheet);
		AppDriver.pressButton(AppDriver.topBubble(d), entry);
		Table t = Store.instance.loadTable(entry);
		int row = 0;
		// Walks the Name column until the template is found; that row index is its button number.
		while (!template.equals(t.getCellText(row, t.indexOfColumn("Name"))))
			row++;
		AppDriver.pressButton(AppDriver.topBubble(d), row);
		await(d);
		return AppDriver.topBubble(d);
	}

	/** FuseTask works in the background and turns the board back on when its result is shown. */
	private static void await(DrawActivity d) {
		// Polls up to 500 times at 20 ms, about 10 s, returning once the board is editing; on
		// time-out it does not fail, leaving that to the caller's next checks.
		for (int i = 0; i < 500 && !d.isEditing(); i++)
			AppDriver.wait(20);
	}

	private static void accept(DrawActivity d) {
		// Accept is button 1 of the template menu, which must be on top.
		assertTrue(AppDriver.topBubble(d) instanceof TemplateMenu);
		AppDriver.pressButton(AppDriver.topBubble(d), 1);
	}

	private static void back(DrawActivity d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AppDriver.idle();
	}

	private static void tapBond(DrawActivity d, int a1, int a2) {
		float[] p = AppDriver.screenOfAtom(d, a1), q = AppDriver.screenOfAtom(d, a2);
		AppDriver.tapBoard(d, new float[] { (p[0] + q[0]) / 2, (p[1] + q[1]) / 2 });
		// The midpoint tap must make exactly that bond current.
		assertEquals(board(d).bondIndex(a1, a2), d.getBoard().getCurrentBond());
	}

	private static int entry(String title) {
		for (int i = 0; i < Store.instance.getEntryCount(); i++)
			if (title.equals(Store.instance.getEntryTitle(i)))
				return i;
		// Returns -1 when no entry has the title.
		return -1;
	}

	private static List<String> help(ButtonGridView grid) {
		List<String> out = new ArrayList<String>();
		// Help texts come back in the order of the private buttons list.
		for (Object item : (List<?>) AppDriver.field(grid, ButtonGridView.class, "buttons"))
			out.add((String) AppDriver.field(item, item.getClass(), "helpText"));
		return out;
	}

	private static int itemWithCommand(ButtonGridView menu, int command) {
		// Reads SketchMenu's private items list and returns the item id of the first entry with
		// this command.
		for (Object e : (List<?>) AppDriver.field(menu, SketchMenu.class, "items"))
			if (((MenuItemEntry) e).command == command)
				return ((MenuItemEntry) e).itemId;
		throw new AssertionError("no item for command " + command);
	}

	private static Molecule board(DrawActivity d) {
		return d.getBoard().getBoard();
	}

	/** The candidate drawn over the board. */
	private static Molecule trace(DrawActivity d) {
		// The candidate is BoardView's private overlayData field; null means nothing is drawn over
		// the board.
		Molecule m = (Molecule) AppDriver.field(d.getBoard(), BoardView.class, "overlayData");
		assertNotNull(m);
		return m;
	}

	private static String coords(Molecule m) {
		StringBuilder s = new StringBuilder();
		// Each atom contributes its element and x,y to two decimals in index order, so equal
		// strings mean the same atoms in the same places.
		for (int a = 1; a <= m.numAtoms(); a++)
			s.append(String.format("%s%.2f,%.2f ", m.atomElement(a), m.atomX(a), m.atomY(a)));
		return s.toString();
	}

	private static float nearest(Molecule m, float x, float y) {
		// Gives the distance from (x,y) to the nearest atom, or Float.MAX_VALUE for an empty
		// molecule.
		float best = Float.MAX_VALUE;
		for (int a = 1; a <= m.numAtoms(); a++)
			best = Math.min(best, (float) Math.hypot(m.atomX(a) - x, m.atomY(a) - y));
		return best;
	}

	private static float closest(Molecule m) {
		// Smallest distance over all pairs of atoms; with fewer than two atoms it stays
		// Float.MAX_VALUE, so closest > 1.4 always passes.
		float best = Float.MAX_VALUE;
		for (int a = 1; a < m.numAtoms(); a++)
			for (int b = a + 1; b <= m.numAtoms(); b++)
				best = Math.min(best, (float) Math.hypot(m.atomX(a) - m.atomX(b), m.atomY(a) - m.atomY(b)));
		return best;
	}
}
