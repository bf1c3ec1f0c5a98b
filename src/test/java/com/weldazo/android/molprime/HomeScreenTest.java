package com.weldazo.android.molprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

	@Test
	public void startShowsEveryMoleculeOfTheScratchSheet() {
		MolPrimeActivity a = AppDriver.startHome();
		Table sheet = Store.instance.getCurrent();
		List<MoleculeView> items = AppDriver.items(a);
		assertTrue(sheet.getRowCount() >= 4);
		assertEquals(sheet.getRowCount(), items.size());
		AppDriver.wait(300);
		for (int i = 0; i < items.size(); i++) {
			MoleculeView v = items.get(i);
			assertEquals(sheet.getCellText(i, sheet.indexOfColumn("Name")), AppDriver.field(v, com.weldazo.android.mmdslib.ui.PressableView.class, "text"));
			Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(shot));
			assertTrue("thumbnail " + i + " is drawn", colours(shot) > 2);
		}
	}

	private static int colours(Bitmap b) {
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				seen.add(b.getPixel(x, y));
		return seen.size();
	}
}
