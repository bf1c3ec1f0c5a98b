/*
 * Builds a MoleculeLayout the way the drawing code does, for two labelled atoms one unit apart
 * with default render params. It then checks that the atoms sit 20 pixels apart and that the
 * single bond drawn between their labels spans 5 pixels.
 */
package com.weldazo.android.mmdslib.layout;

import static org.junit.Assert.assertEquals;

import com.weldazo.android.mmdslib.layout2.Molecule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The layout that thumbnails and the board draw, built as LabelRenderer.drawLayout builds it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoleculeLayoutTest {

	@Test
	public void shortBondBetweenTwoLabelsIsPushedOutToTheMinimumGap() {
		// N and O both show labels, so the bond between them is drawn as a short segment in the
		// gap.
		Molecule m = Molecule.parse("SketchEl!(2,1)\nN=0,0;0,0;i0\nO=1,0;0,0;i0\n1-2=1,0\n!End\n");
		RenderParams params = RenderParams.createDefault();
		MoleculeLayout layout = new MoleculeLayout(m, new Viewport(params.pixelsPerUnit), params, new RenderOptions());
		layout.computeLayout();
		Bond b = layout.getBond(0);
		// atoms 20 apart; a plain single bond keeps a quarter of that, running from N towards O
		assertEquals(20f, layout.getAtom(1).x - layout.getAtom(0).x, 0.01f);
		assertEquals(5f, b.x2 - b.x1, 0.01f);
	}
}
