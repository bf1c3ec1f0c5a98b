/*
 * Robolectric tests of Store's sheet list on disk. Starting the home activity twice must unpack
 * the bundled sheets once and then read them back unchanged. A hand-built MemoryTable with one
 * column of each of the six types must also survive a save and a restart. The titles and text
 * helpers flatten store and table state into single strings, so any mismatch shows up in one
 * assertion diff.
 */
package com.weldazo.android.mmdslib.datasheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.molprime.AppDriver;
import com.weldazo.android.molprime.MolPrimeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * Joins each entry's kind and title in store order, for example "1 Current", so the whole
	 * entry list can be compared at once.
	 */
	private static List<String> titles(Store s) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < s.getEntryCount(); i++)
			out.add(s.getKind(i) + " " + s.getEntryTitle(i));
		return out;
	}

	@Test
	public void firstStartUnpacksTheSheetsAndTheNextStartReadsThemBack() throws Exception {
		MolPrimeActivity a = AppDriver.startHome();
		File data = new File(a.getFilesDir(), "data");
		List<String> list = Files.readAllLines(new File(data, "dir.list").toPath());
		assertEquals(15, list.size());
		assertEquals("current.ds,scratch", list.get(0));
		for (String line : list.subList(1, 15)) {
			assertTrue(line, line.endsWith(".ds,template"));
			// The text before the first comma is the file name, relative to the data directory.
			assertTrue(line, new File(data, line.split(",")[0]).length() > 0);
		}
		List<String> first = titles(Store.instance);
		assertEquals(Arrays.asList("1 Current", "3 Rings", "3 Terminal Groups", "3 Functional Groups", "3 Non-planar Rings",
				"3 Large Rings", "3 Crown Ethers", "3 Monodentate Ligands", "3 Bidentate Ligands", "3 Tridentate Ligands",
				"3 Multidentate Ligands", "3 Cage Complexes", "3 Amino Acids", "3 Biomolecules", "3 Saccharides"), first);
		// A second start must reuse what the first one wrote, so the titles and dir.list must both
		// be identical.
		AppDriver.startHome();
		assertEquals(first, titles(Store.instance));
		assertEquals(list, Files.readAllLines(new File(data, "dir.list").toPath()));
	}

	@Test
	public void sheetWithEveryColumnTypeComesBackAfterRestart() {
		AppDriver.startHome();
		Molecule ethyl = new Molecule();
		ethyl.addBond(ethyl.addAtom("C", 0, 0), ethyl.addAtom("C", 1.5f, 0), 1);
		Molecule m = new Molecule();
		// The third label mixes a backslash, a pipe and a non-ASCII letter, and its x has four
		// decimals, so the round trip must keep both the characters and the precision.
		int et = m.addAtom("C{2}H{5}", 0, 0), c = m.addAtom("C", 1.5f, 0.5f), ab = m.addAtom("\\OAc|α=1,2;3", -1.2999f, 2.25f);
		m.addBond(et, c, 1);
		m.setBondType(m.addBond(c, ab, 1), 1);
		m.setAtomExpansion(et, ethyl);
		m.setCharge(c, -1);
		MemoryTable t = new MemoryTable();
		t.setName("Test sheet");
		t.setDescription("every\ttype\nand \\ marks");
		// Indexed by type - 1: type 1 gets a null unit and types 2 and 5 an empty one, so null and
		// empty units must each come back as they went in.
		String[] units = { null, "", "mol", "°C", "", "raw" };
		for (int type = 1; type <= 6; type++)
			t.addColumn(type == 1 ? "Molecule" : type == 2 ? "Name" : "C" + type, type, units[type - 1]);
		t.addNote("source", "drawn by hand", null);
		t.addRow();
		t.setStructure(0, 0, m);
		// A tab, a newline and backslashes inside a cell, and the literal two characters \N in
		// column 5, must all read back as the same text.
		t.setString(0, 1, "tab\there\nline 2 \\N");
		t.setInt(0, 2, -42);
		// 0.1 + 0.2 is not exactly 0.3, so only a double stored at full precision passes the
		// comparison.
		t.setDouble(0, 3, 0.1 + 0.2);
		t.setBoolean(0, 4, false);
		t.setCellString(0, 5, "\\N");
		t.addRow();
		// Row 1 leaves columns 2 to 5 unset, which text prints as "null", while column 1 holds an
		// empty string, so unset and empty cells must stay distinct.
		t.setString(1, 1, "");
		t.setStructure(1, 0, new Molecule()); // the grid draws every row
		// Overwrites the sheet of the current entry; the restart below must read this table back.
		Store.instance.saveTable(Store.instance.findCurrentIndex(), t);

		AppDriver.startHome();
		Table back = Store.instance.getCurrent();
		assertEquals(t.getName() + "|" + t.getDescription(), back.getName() + "|" + back.getDescription());
		assertEquals(text(t), text(back));
	}

	/** Everything the sheet holds, cell by cell with its Java type, as one string. */
	private static String text(Table t) {
		StringBuilder s = new StringBuilder();
		for (int col = 0; col < t.getColumnCount(); col++)
			s.append(t.getColumnType(col)).append(' ').append(t.getColumnName(col)).append(" [").append(t.getColumnUnit(col)).append("]\n");
		for (int i = 0; i < t.getNoteCount(); i++)
			s.append(t.getNoteName(i)).append('=').append(t.getNoteText(i)).append('/').append(t.getNoteValue(i)).append('\n');
		for (int row = 0; row < t.getRowCount(); row++)
			for (int col = 0; col < t.getColumnCount(); col++) {
				// Types 1, 3, 4 and 5 go through their typed getters and every other type through
				// getCellString in quotes, so a value that comes back as a different type gives a
				// different string.
				int type = t.getColumnType(col);
				Object v = t.isNull(row, col) ? "null" : type == 1 ? t.getStructure(row, col) : type == 3 ? t.getInt(row, col)
						: type == 4 ? t.getDouble(row, col) : type == 5 ? t.getBoolean(row, col) : "'" + t.getCellString(row, col) + "'";
				s.append(row).append(',').append(col).append(": ").append(v).append('\n');
			}
		return s.toString();
	}
}
