/*
 * Checks the home screen's grid against the current sheet of Store.instance: listing, the
 * new-molecule prompt, edit, rename, delete, copy, sending by mail, opening in another app, the
 * About dialog's layout, panel layout and keys. Each test starts a fresh launcher activity through
 * AppDriver and rereads the sheet through small helpers, so row indices follow the sheet as the
 * test has changed it. Item menus open with a long press (choose) or with two taps spaced in time,
 * and their buttons are pressed by id. Returning from a drawing pauses and resumes the home
 * activity by hand, after which the grid is checked against the edited sheet.
 */
package com.weldazo.android.molprime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.AboutDialog;
import com.weldazo.android.mmdslib.ui.GridPanelView;
import com.weldazo.android.mmdslib.ui.PressableView;
import com.weldazo.android.mmdslib.ui.RowListView;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics mode makes thumbnails and text really draw and measure, which the pixel and
 * height checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenTest {

	@Test
	public void startShowsEveryMoleculeOfTheScratchSheet() {
		MolPrimeActivity a = AppDriver.startHome();
		Table sheet = Store.instance.getCurrent();
		List<MoleculeView> items = AppDriver.items(a);
		// At least four rows are needed, since tests use rows 0 to 2 and the row after a deleted
		// one.
		assertTrue(sheet.getRowCount() >= 4);
		assertEquals(sheet.getRowCount(), items.size());
		// Gives thumbnails 300 ms of looper and real time before they are drawn below.
		AppDriver.wait(300);
		for (int i = 0; i < items.size(); i++) {
			MoleculeView v = items.get(i);
			assertEquals(sheet.getCellText(i, sheet.indexOfColumn("Name")), AppDriver.field(v, PressableView.class, "text"));
			Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(shot));
			// More than two distinct sampled colours is taken as a drawn thumbnail rather than a
			// plain fill.
			assertTrue("thumbnail " + i + " is drawn", colours(shot) > 2);
		}
	}

	@Test
	public void newAsksForTheTutorialUntilSkippedAndAcceptAddsARow() {
		MolPrimeActivity home = AppDriver.startHome();
		int rows = sheet().getRowCount();
		AlertDialog later = prompt(home);
		assertEquals("Later", later.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		click(AlertDialog.BUTTON_NEUTRAL);
		// getIntExtra falls back to 0 here, so -1 must be set explicitly as rowidx for a new
		// molecule.
		assertEquals(-1, AppDriver.nextStarted(home).getIntExtra("rowidx", 0));
		AlertDialog skip = prompt(home);
		// After Later the prompt is shown again, as a new dialog.
		assertNotSame(later, skip);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(-1, AppDriver.nextStarted(home).getIntExtra("rowidx", 0));
		// After Skip the add button shows no new prompt, so the latest dialog is still the skip
		// one, and the drawing screen is started directly.
		assertSame(skip, prompt(home));
		DrawActivity d = AppDriver.startDrawing(home);
		assertEquals(0, d.getMolecule().numAtoms());
		addAtom(d);
		returnHome(home, d);
		assertEquals(rows + 1, AppDriver.items(home).size());
		// The added row comes first in the grid and shows the single added atom.
		assertEquals(1, shown(home, 0).numAtoms());
	}

	@Test
	public void editOpensTheRowsMoleculeAndSavesItInTheSameRow() {
		MolPrimeActivity home = AppDriver.startHome();
		int rows = sheet().getRowCount();
		MoleculeView v = AppDriver.items(home).get(1);
		// a tap selects the item, a later tap on the selected item opens its menu
		AppDriver.wait(400);
		AppDriver.tap(v);
		AppDriver.wait(400);
		AppDriver.tap(v);
		AppDriver.wait(400);
		// Button 1 of the item menu opens the row's drawing.
		AppDriver.pressButton(shownMenu(home), 1);
		DrawActivity d = AppDriver.startDrawing(home);
		assertEquals(molecule(1).toString(), d.getMolecule().toString());
		int atoms = d.getMolecule().numAtoms();
		addAtom(d);
		returnHome(home, d);
		// The row count is unchanged, so the edit saved into row 1 instead of adding a row.
		assertEquals(rows, sheet().getRowCount());
		assertEquals(atoms + 1, molecule(1).numAtoms());
		assertEquals(atoms + 1, shown(home, 1).numAtoms());
	}

	@Test
	public void renameWritesTheNameAndRejectKeepsIt() {
		MolPrimeActivity home = AppDriver.startHome();
		String old = name(0);
		rename(home, "Something else", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(old, name(0));
		rename(home, "Renamed", AlertDialog.BUTTON_POSITIVE);
		assertEquals("Renamed", name(0));
		assertEquals("Renamed", AppDriver.field(AppDriver.items(home).get(0), PressableView.class, "text"));
	}

	@Test
	public void deleteRemovesTheRowAndNoKeepsIt() {
		MolPrimeActivity home = AppDriver.startHome();
		int rows = sheet().getRowCount();
		String next = name(2);
		// Button 3 of row 1's menu asks to delete; negative keeps the row, and positive removes it
		// so the old row 2 moves up to index 1.
		choose(home, 1, 3);
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(rows, AppDriver.items(home).size());
		choose(home, 1, 3);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(rows - 1, sheet().getRowCount());
		assertEquals(rows - 1, AppDriver.items(home).size());
		assertEquals(next, AppDriver.field(AppDriver.items(home).get(1), PressableView.class, "text"));
	}

	@Test
	public void copyPutsTheElTextOnTheClipboardAndABlankMoleculeSaysSo() {
		MolPrimeActivity home = AppDriver.startHome();
		choose(home, 0, 6);
		// The clipboard holds the molecule's toString text, read through the older text-only
		// clipboard API.
		android.text.ClipboardManager cb = (android.text.ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(molecule(0).toString(), cb.getText().toString());
		assertEquals("Molecule with " + molecule(0).numAtoms() + " atoms copied to clipboard.", ShadowToast.getTextOfLatestToast());
		// the user clears the drawing of row 0: select all, delete, accept
		DrawActivity d = AppDriver.openDrawing(home, 0);
		AppDriver.pressButton(AppDriver.topBubble(d), 3);
		AppDriver.pressButton(AppDriver.topBubble(d), 4);
		returnHome(home, d);
		choose(home, 0, 6);
		assertEquals("Molecule is blank.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailSendsSubjectBodyAndThreeWrittenFiles() throws Exception {
		MolPrimeActivity home = AppDriver.startHome();
		// Button 8 of row 0's menu builds a chooser wrapping an ACTION_SEND_MULTIPLE Intent.
		choose(home, 0, 8);
		Intent chooser = AppDriver.nextStarted(home);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		assertEquals("Molecule: " + name(0), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("MolPrime"));
		List<Uri> files = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		List<String> names = new ArrayList<String>();
		for (Uri u : files) {
			File f = new File(u.getPath());
			names.add(f.getName());
			assertTrue(f.getName() + " is written", f.length() > 0);
		}
		// The three files come in this order, so files.get(1) below is the el file.
		assertEquals(Arrays.asList("molprime.png", "molprime.el", "molprime.mol"), names);
		assertEquals(molecule(0).toString(), read(new File(files.get(1).getPath())));
	}

	@Test
	public void openWithWritesTheElFileAndStartsTheNamedApp() throws Exception {
		MolPrimeActivity home = AppDriver.startHome();
		// checkActivities(true) makes Robolectric refuse intents that no activity resolves, so
		// with no app registered the first attempt ends in the no-apps toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		choose(home, 0, 10);
		assertEquals("No compatible apps found for opening molecules.", ShadowToast.getTextOfLatestToast());
		ComponentName app = new ComponentName("com.weldazo.android.labsolvents", "com.weldazo.android.labsolvents.LabSolventsActivity");
		// Registers an activity with a MAIN and LAUNCHER filter for the chemical/x-sketchel type,
		// so the second attempt resolves to it and carries the written el file as data.
		shadowOf(home.getPackageManager()).addActivityIfNotPresent(app);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		launcher.addDataType("chemical/x-sketchel");
		shadowOf(home.getPackageManager()).addIntentFilterForActivity(app, launcher);
		choose(home, 0, 10);
		Intent i = AppDriver.nextStarted(home);
		assertEquals(app, i.getComponent());
		assertEquals("chemical/x-sketchel", i.getType());
		assertEquals(molecule(0).toString(), read(new File(i.getData().getPath())));
	}

	@Test
	public void helpButtonOpensAboutWithTheVersion() throws Exception {
		MolPrimeActivity home = AppDriver.startHome();
		header(home, "helpButton");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof AboutDialog);
		assertTrue(d.isShowing());
		String version = home.getPackageManager().getPackageInfo(home.getPackageName(), 0).versionName;
		assertNotNull(version);
		RowListView rows = AppDriver.find(d.getWindow().getDecorView(), RowListView.class).get(0);
		boolean found = false;
		// found is or-ed over every row, so any one row labelled Version: with the package's
		// version name passes.
		for (Object r : (List<?>) AppDriver.field(rows, RowListView.class, "rows"))
			found |= "Version:".equals(AppDriver.field(r, r.getClass(), "label")) && version.equals(AppDriver.field(r, r.getClass(), "value"));
		assertTrue("a Version row with " + version, found);
	}

	@Test
	public void aboutListGivesEachDescriptionBesideItsIconTheHeightItIsDrawnWith() {
		MolPrimeActivity home = AppDriver.startHome();
		header(home, "helpButton");
		RowListView others = AppDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), RowListView.class).get(1);
		// At 100000 pixels every description fits on one line, giving the one-line height.
		int oneLine = heightAt(others, 100000);
		// at its wrap-content width every description fits on one line beside its icon
		others.measure(View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		assertEquals(oneLine, heightAt(others, others.getMeasuredWidth()));
		// where the longest fits the row but not beside its icon, it is wrapped and its row is taller
		android.graphics.Paint text = (android.graphics.Paint) AppDriver.field(others, RowListView.class, "valuePaint");
		int longest = 0;
		for (Object r : (List<?>) AppDriver.field(others, RowListView.class, "rows")) {
			Object value = AppDriver.field(r, r.getClass(), "value");
			if (value != null)
				longest = Math.max(longest, (int) Math.ceil(text.measureText((String) value)));
		}
		int padding = (Integer) AppDriver.field(others, RowListView.class, "padding");
		// E.g. a 300 px description with 10 px padding gives a 320 px width, where it must wrap
		// and make its row taller than one line.
		assertTrue(heightAt(others, 2 * padding + longest) > oneLine);
	}

	@Test
	public void gridPanelFillsItselfAtAnOffsetAndLaysOutWithNoWidth() {
		MolPrimeActivity home = AppDriver.startHome();
		GridPanelView panel = AppDriver.homePage(home);
		int w = panel.getWidth(), h = panel.getHeight();
		ScrollView scroll = AppDriver.find(panel, ScrollView.class).get(0);
		// Moving the panel 30 px down must still place the ScrollView at (0, 0), since child
		// bounds are relative to the panel.
		panel.layout(0, 30, w, 30 + h);
		assertEquals(new Rect(0, 0, w, h), new Rect(scroll.getLeft(), scroll.getTop(), scroll.getRight(), scroll.getBottom()));
		// A zero-width layout must succeed and give the ScrollView zero width.
		panel.layout(0, 0, 0, h);
		assertEquals(0, scroll.getWidth());
	}

	@Test
	public void aCancelledPressOpensNoMenu() {
		MolPrimeActivity home = AppDriver.startHome();
		MoleculeView v = AppDriver.items(home).get(0);
		AppDriver.touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		// A DOWN cancelled before the long-press delay must open no menu, even after 700 ms have
		// passed.
		AppDriver.touch(v, MotionEvent.ACTION_CANCEL, v.getWidth() / 2f, v.getHeight() / 2f);
		AppDriver.wait(700);
		assertNull(shownMenu(home));
	}

	@Test
	public void menuKeyTogglesTheSelectedItemsMenuAndBackLeaves() {
		MolPrimeActivity home = AppDriver.startHome();
		// Waits first so the tap is not paired with an earlier one; a single tap selects item 2
		// without opening its menu.
		AppDriver.wait(400);
		AppDriver.tap(AppDriver.items(home).get(2));
		assertNull(shownMenu(home));
		key(home, KeyEvent.KEYCODE_MENU);
		// The menu key opens the selected item's menu, whose moleculeIndex is that item's row, and
		// a second press closes it.
		assertEquals(2, AppDriver.field(shownMenu(home), MoleculeMenu.class, "moleculeIndex"));
		key(home, KeyEvent.KEYCODE_MENU);
		assertNull(shownMenu(home));
		assertFalse(home.isFinishing());
		// With no menu open, Back finishes the home activity.
		key(home, KeyEvent.KEYCODE_BACK);
		assertTrue(home.isFinishing());
	}

	private static Table sheet() {
		return Store.instance.getCurrent();
	}

	private static Molecule molecule(int row) {
		return sheet().getStructure(row, sheet().indexOfColumn("Molecule"));
	}

	private static String name(int row) {
		return sheet().getCellText(row, sheet().indexOfColumn("Name"));
	}

	/** The molecule a grid item shows. */
	private static Molecule shown(MolPrimeActivity home, int row) {
		return (Molecule) AppDriver.field(AppDriver.items(home).get(row), MoleculeView.class, "molecule");
	}

	/** Taps a button of the home screen's header: "addButton" or "helpButton". */
	private static void header(MolPrimeActivity home, String button) {
		AppDriver.tap((View) AppDriver.field(AppDriver.homePage(home), GridPanelView.class, button));
	}

	/** Taps the add button, and gives the latest prompt. */
	private static AlertDialog prompt(MolPrimeActivity home) {
		header(home, "addButton");
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The open menu of a grid item, or null. */
	private static MoleculeMenu shownMenu(MolPrimeActivity home) {
		List<MoleculeMenu> m = AppDriver.find(AppDriver.homePage(home), MoleculeMenu.class);
		return m.isEmpty() ? null : m.get(0);
	}

	/** Opens a grid item's menu with a long press and presses one of its buttons. */
	private static void choose(MolPrimeActivity home, int row, int button) {
		// Presses the button inside the menu that the long press opened on that row.
		AppDriver.longPress(AppDriver.items(home).get(row));
		AppDriver.pressButton(shownMenu(home), button);
	}

	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		AppDriver.idle();
	}

	private static void rename(MolPrimeActivity home, String to, int button) {
		choose(home, 0, 2);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The rename dialog's first EditText receives the new name before the chosen button is
		// clicked.
		AppDriver.find(d.getWindow().getDecorView(), EditText.class).get(0).setText(to);
		click(button);
	}

	private static void key(android.app.Activity a, int code) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		AppDriver.idle();
	}

	/** Adds an N atom from the Atom submenu, then goes back to the main menu. */
	private static void addAtom(DrawActivity d) {
		AppDriver.pressButton(AppDriver.topBubble(d), 13);
		AppDriver.pressButton(AppDriver.topBubble(d), 4);
		// Back closes the Atom submenu so the main menu, whose button 1 returnHome presses, is on
		// top again.
		key(d, KeyEvent.KEYCODE_BACK);
	}

	/** Accepts the drawing from its main menu, and brings the home screen back to the front. */
	private static void returnHome(MolPrimeActivity home, DrawActivity d) {
		AppDriver.pressButton(AppDriver.topBubble(d), 1);
		assertTrue(d.isFinishing());
		// mInstrumentation is a private field of Activity; pausing and resuming through it runs
		// the home screen's onPause and onResume as when it comes back to the front.
		android.app.Instrumentation in = (android.app.Instrumentation) AppDriver.field(home, android.app.Activity.class, "mInstrumentation");
		in.callActivityOnPause(home);
		in.callActivityOnResume(home);
		AppDriver.idle();
	}

	/** The height a view measures at an exact width. */
	private static int heightAt(View v, int width) {
		// Exact width with unspecified height lets the view choose the height its content needs at
		// that width.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	private static int colours(Bitmap b) {
		java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		// Samples every second pixel in both directions, a quarter of the bitmap, which is enough
		// to count distinct colours.
		for (int y = 0; y < b.getHeight(); y += 2)
			for (int x = 0; x < b.getWidth(); x += 2)
				seen.add(b.getPixel(x, y));
		return seen.size();
	}
}
