/*
 * Tests of Molecule editing, ring finding, hydrogen counts and parsing, plus two GeometryUtil
 * helpers. Some tests drive DrawActivity from the home screen and compare the board's SketchEl
 * text. Others build molecules directly, with no screen.
 */
package com.weldazo.android.mmdslib.layout2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;
import com.weldazo.android.molprime.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoleculeTest {

	/** Opens a row of the scratch sheet (0 ethanol, 4 phenol) and makes one atom current. */
	private static DrawActivity openOnAtom(int row, int atom) {
		DrawActivity d = AppDriver.openDrawing(AppDriver.startHome(), row);
		AppDriver.tapBoard(d, AppDriver.screenOfAtom(d, atom));
		return d;
	}

	@Test
	public void deletingAnAtomRenumbersTheRest() {
		DrawActivity d = openOnAtom(0, 1);
		// Button 4 deletes atom 1, which is current; the remaining C and O become atoms 1 and 2,
		// and their bond is renumbered to 1-2.
		AppDriver.pressButton(AppDriver.topBubble(d), 4);
		assertEquals("SketchEl!(2,1)\nC=0.0000,0.3750;0,0;i3\nO=1.2990,-0.3750;0,0;i1\n1-2=1,0\n!End\n",
				d.getBoard().getBoard().toString());
	}

	@Test
	public void smallRingSelectionTakesTheWholeRingOnly() {
		DrawActivity d = openOnAtom(4, 2);
		AppDriver.pressButton(AppDriver.topBubble(d), 15);
		// Button 15 opens the selection submenu, where button 9 checks the ring of the current
		// atom; O7 sits on the ring but must stay unchecked.
		AppDriver.pressButton(AppDriver.topBubble(d), 9);
		for (int a = 1; a <= 7; a++)
			assertEquals("atom " + a, a <= 6, d.getBoard().isChecked(a));
	}

	@Test
	public void naphthaleneHasTwoSixRingsAndTheirPerimeter() {
		AppDriver.startHome();
		// Entry 1 is the Rings sheet, whose last row is naphthalene: atoms 1 to 6 form one ring,
		// and 7 to 10 close the second ring on the shared bond 1-6.
		Table rings = Store.instance.loadTable(1);
		Molecule m = rings.getStructure(rings.getRowCount() - 1, 0);
		assertEquals("Rings Naphthalene", Store.instance.getEntryTitle(1) + " " + rings.getCellText(rings.getRowCount() - 1, 1));
		assertArrayEquals(new int[][] { { 1, 2, 3, 4, 5, 6 }, { 1, 6, 10, 9, 8, 7 } }, m.findRingsOfSize(6));
		// The ten-ring is the perimeter around both rings, so findRingsOfSize returns it besides
		// the two six-rings.
		assertArrayEquals(new int[][] { { 1, 2, 3, 4, 5, 6, 10, 9, 8, 7 } }, m.findRingsOfSize(10));
		// The methyl is the counter-case: a chain bond is in no ring, while the fused bond 1-6 is.
		int methyl = m.addBond(2, m.addAtom("C", -1.299f, 3f), 1);
		assertTrue(m.bondInRing(m.bondIndex(1, 6)));
		assertFalse(m.bondInRing(methyl));
	}

	@Test
	public void implicitHydrogensFollowChargeAndGiveWayToExplicitOnes() {
		// The N carries a charge and gets 3 implicit hydrogens, the C is marked with an explicit
		// count of 0, and X gets none.
		Molecule m = Molecule.parse("SketchEl!(3,2)\nN=0,0;1,0;i0\nC=1.5,0;0,0;e0\nX=3,0;0,0;i0\n1-2=1,0\n2-3=1,0\n!End\n");
		assertEquals(3, m.atomHydrogens(1));
		assertEquals(0, m.atomHydrogens(2));
		assertEquals(0, m.atomHydrogens(3));
	}

	@Test
	public void parseRejectsMalformedText() {
		String ok = "SketchEl!(2,1)\nC=0.0000,0.0000;0,0;i3\nO=1.5000,0.0000;0,0;i1\n1-2=1,0\n!End\n";
		// Blank lines around valid text are accepted.
		assertNotNull(Molecule.parse("\n" + ok + "\n"));
		// Each bad text breaks one thing: the header tag, the atom count, a bond to a missing
		// atom, a missing hydrogen field, a label the parser rejects, a non-numeric coordinate, or
		// an extra line after !End.
		String[] bad = { ok.replace("El!", "El"), ok.replace("(2,1)", "(3,1)"), ok.replace("1-2", "1-3"), ok.replace(";i1", ""),
				ok.replace("O=", "\\00zz="), ok.replace("1.5000", "x"), ok + "C\n" };
		for (String text : bad)
			assertNull(text, Molecule.parse(text));
	}

	@Test
	public void angleDiffIsSignedAndWrapsIntoMinusPiToPi() {
		float pi = (float) Math.PI;
		// angleDiff(a, b) is a - b wrapped into (-pi, pi]: 3 - (-3) = 6 wraps to 6 - 2pi, 5pi +
		// 0.5 wraps to 0.5 - pi, and both pi and -pi give pi.
		assertEquals(0.2f, GeometryUtil.angleDiff(0.1f, -0.1f), 1e-6f);
		assertEquals(-0.2f, GeometryUtil.angleDiff(-0.1f, 0.1f), 1e-6f);
		assertEquals(6 - 2 * pi, GeometryUtil.angleDiff(3, -3), 1e-5f);
		assertEquals(2 * pi - 6, GeometryUtil.angleDiff(-3, 3), 1e-5f);
		assertEquals(0.5f - pi, GeometryUtil.angleDiff(5 * pi + 0.5f, 0), 1e-5f);
		assertEquals(pi, GeometryUtil.angleDiff(pi, 0), 1e-6f);
		assertEquals(pi, GeometryUtil.angleDiff(-pi, 0), 1e-6f);
		assertEquals(pi, GeometryUtil.angleDiff(0, pi), 1e-6f);
	}

	@Test
	public void nearestAtomTakesTheClosestWithinAFifthOfAUnit() {
		Molecule m = new Molecule();
		m.addAtom("C", 0, 0);
		m.addAtom("C", 0.3f, 0);
		// Atoms sit at x 0 and 0.3. The point x 0.18 is 0.12 from atom 2, and (0.1, 0.15) is 0.18
		// from atom 1. The last two points lie more than 0.2 from both atoms, so the result is 0.
		assertEquals(2, GeometryUtil.nearestAtom(m, 0.18f, 0));
		assertEquals(1, GeometryUtil.nearestAtom(m, 0.1f, 0.15f));
		assertEquals(0, GeometryUtil.nearestAtom(m, -0.25f, 0));
		assertEquals(0, GeometryUtil.nearestAtom(m, 0.15f, 0.25f));
	}
}
