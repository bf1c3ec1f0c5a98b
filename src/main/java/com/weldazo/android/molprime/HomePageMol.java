package com.weldazo.android.molprime;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.widget.EditText;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.AboutDialog;
import com.weldazo.android.mmdslib.ui.GridPanelView;
import com.weldazo.android.mmdslib.ui.PressableView;
import com.weldazo.android.mmdslib.ui.ShareDialog;
import com.weldazo.android.mmdslib.ui.ShareHelper;
import com.weldazo.android.mmdslib.ui.ToastHelper;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 *  Grid list view of all of the entries in a file.
 * 
 */

public class HomePageMol extends GridPanelView
{
	/** Column index used for molecule objects. */
	private int moleculeColumn;
	
	/** Column index for name strings. */
	int nameColumn;

	
	
	/**
	 * Explicit constructor called from XML loader.
	 * @param c an activity context
	 * @param a XML attributes for view domain
	 */
	
	public HomePageMol(Context c, AttributeSet a) {
		super(c, a);
		
		title = "MolPrime";
	
		// extra padding, scaled to the display
		
		int pd = Math.min(PaintUtils.scaled(20), Math.max(0, (PaintUtils.screenShortSide -  PaintUtils.scaled(320)) / 4));
		
		// Base sizes are 80 for items, 100 for columns and 130 for rows, times scale, each plus
		// the same padding. At scale 1.5 with pd 10, an item is 130.
		itemHeight = itemWidth = (int) FloatMath.floor(80 * PaintUtils.scale) + pd;
		minColumnWidth = (int) FloatMath.floor(100 * PaintUtils.scale) + pd;
		rowHeight  = (int) FloatMath.floor(130 * PaintUtils.scale) + pd;

		Table t = Store.instance.getCurrent();
		// Column positions are looked up once here and reused by every row operation in this view.
		moleculeColumn = t.indexOfColumn("Molecule");
		nameColumn = t.indexOfColumn("Name");
		
		addHelpButton(R.drawable.icon_help_norm, R.drawable.icon_help_high);
		addAddButton(R.drawable.icon_add_norm, R.drawable.icon_add_high);

		layoutItems();
	}

	/**
	 * Opens the action menu for a molecule.
	 * @param p a view containing the molecule
	 */

	private void openSelected(PressableView p) {
		p.cancelPressTimer();
		
		// The cast relies on layoutItems adding only MoleculeView items.
		MoleculeView view = (MoleculeView) p;

		MoleculeMenu mm = new MoleculeMenu(this, view.getRowIndex());
		showDetail(mm, p);
	}

	/**
	 * Launches Draw Activity for specified entry in table.
	 */
	
	final void launchDrawActivity(int n) {
		Intent i = new Intent(getContext(), DrawActivity.class);

		// rowidx is -1 for a new molecule; colidx tells the draw activity which column holds the
		// structure.
		i.putExtra("diridx", Store.instance.findCurrentIndex());
		i.putExtra("rowidx", n);
		i.putExtra("colidx", moleculeColumn);

		getContext().startActivity(i);
	}

	/**
	 * Launch Draw Activity for a molecule.
	 * @param p row index of the molecule, or -1 for new 
	 */
	
	public final void editMolecule(int p) {
		// The prompt appears only for new molecules, and only until the preference is set. Of its
		// three buttons, only Skip sets it here.
		if (p < 0 && !AppState.preferences.getBoolean("finishedTutorial", false)) {
			AlertDialog.Builder db = new AlertDialog.Builder(getContext());
			String s = "Before sketching a new molecule, you might want to consider following " +
					"the tutorial, which will guide you through the user interface. After you " +
					"have completed the tutorial, this message will not be shown again, but you " +
					"can access it from the 'about' menu.";

			db.setMessage(s);
			db.setCancelable(true);
			db.setPositiveButton("Tutorial", new TutorialListener(this));
			db.setNeutralButton("Later", new TutorialLaterListener(this));
			db.setNegativeButton("Skip Tutorial", new TutorialSkipListener(this));

			AlertDialog ad = db.create();
			ad.show();

		} else {
			launchDrawActivity(p);
		}
	}

	/**
	 * Implement selection callback.
	 * @param p a view for which selected state changed
	 * @param s true, if the view became selected, false otherwise
	 */
	
	@Override
	public final void onSelectionChanged(PressableView p, boolean s) {
		super.onSelectionChanged(p, s);
		
		if (s) {
			openSelected(p);
		}
	}

	/**
	 * Shows dialog box to rename the molecule at specified index.
	 * @param i index of molecule in table
	 */
	
	public final void renameMolecule(int i) {
		Table t = Store.instance.getCurrent();
		String s = t.getCellText(i, nameColumn);

		AlertDialog.Builder db = new AlertDialog.Builder(getContext());
		db.setMessage("Rename molecule");

		EditText e = new EditText(getContext());
		// A null name is shown as empty text.
		e.setText(s == null ? "" : s);

		db.setView(e);
		db.setCancelable(true);
		// The original, possibly null, name is passed so that accepting an unchanged name writes
		// nothing.
		db.setPositiveButton("Accept", new RenameListener(this, e, s, t, i));
		db.setNegativeButton("Reject", new RenameCancelListener(this));

		AlertDialog ad = db.create();
		ad.show();
	}

	/**
	 * Implement open callback (implicit selection).
	 * @param p a view that was opened
	 */
	
	@Override
	public final void onOpen(PressableView p) {
		super.onOpen(p);
		
		openSelected(p);
	}
	
	/**
	 * Shows the about panel.
	 */
	
	@Override
	protected final void onHelpClicked() {
		AboutDialog a = new AboutDialog(getContext(), 0, "Thank you for using "
				+ "MolPrime for Android.\n\nThis app provides a simple interface "
				+ "for chemical structure drawing. Structures can be used to calculate "
				+ "properties, generate graphics, share data or interoperate with other "
				+ "apps.");
		a.show();
	}
	
	/**
	 * Shows confirmation dialog prior to deletion.
	 */
	
	public final void confirmDelete(int i) {
		AlertDialog.Builder db = new AlertDialog.Builder(getContext());
		db.setMessage("Delete molecule?");
		db.setCancelable(true);
		// Only the index is captured; DeleteListener checks it again against the table when the
		// button is clicked.
		db.setPositiveButton("Yes", new DeleteListener(this, i));
		db.setNegativeButton("No", new DeleteCancelListener(this));

		AlertDialog ad = db.create();
		ad.show();
	}
	
	/**
	 * Opens a molecule from the view into the drawing page.
	 * @param p a view that was closed
	 */
	
	@Override
	public final void onClose(PressableView p) {
		super.onClose(p);
		
		MoleculeView e = (MoleculeView) p;
		
		editMolecule(e.getRowIndex());
	}

	/**
	 * Goes to create a new molecule.
	 */
	
	@Override
	protected final void onAddClicked() {
		// The add button starts a new molecule (-1), which can bring up the tutorial
		// prompt.
		editMolecule(-1);
	}

	/**
	 * Copies the specified molecule to the clipboard.
	 */
	
	public final void copyMolecule(int i) {
		Table e = Store.instance.getCurrent();
		
		// An out-of-range index does nothing, here and in the other row actions below.
		if (i < 0 || i >= e.getRowCount()) {
			return;
		}
		
		Molecule m = e.getStructure(i, moleculeColumn);
		
		// Only copying reports a blank molecule; export, web sharing and open-with return without a
		// message.
		if (GeometryUtil.isBlank(m)) {
			ToastHelper.show(getContext(), "Molecule is blank.");
		} else {
			String s = m.toString();
			int n = m.numAtoms();

			ClipboardManager cb = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			cb.setText(s);

			// Singular only for exactly one: 1 gives "1 atom", 3 gives "3 atoms".
			s = "Molecule with " + n + " atom" + (n == 1 ? "" : "s") + " copied to clipboard.";
			ToastHelper.show(getContext(), s);
		}
		
	}

	/**
	 * Opens the specified molecule with the LabSolvents app.
	 */
	
	public final void openWithExternal(int i) {
		Table e = Store.instance.getCurrent();
		
		if (i < 0 || i >= e.getRowCount()) {
			return;
		}
		
		Molecule m = e.getStructure(i, moleculeColumn);
		
		if (GeometryUtil.isBlank(m)) {
			return;
		}

		// A fixed file name, so each call overwrites the previous temporary file.
		File f = new File(MolPrimeDataStore.typedInstance.getDataPath() + "/tmp_openwith.el");

		try {
			FileWriter w = new FileWriter(f);
			GeometryUtil.writeMolecule(w, m);

		} catch (IOException x) {
			// If writing fails, no activity is launched.
			GeometryUtil.logError("Failed to write temporary file", x);
			return;
		}

		Intent i2 = new Intent(Intent.ACTION_MAIN, null);

		i2.addCategory(Intent.CATEGORY_LAUNCHER);
		// NEW_TASK lets the other app start in its own task.
		i2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// An explicit component, so only that one app can receive the file.
		i2.setComponent(new ComponentName("com.weldazo.android.labsolvents", "com.weldazo.android.labsolvents.LabSolventsActivity"));

		i2.setDataAndType(Uri.fromFile(f), "chemical/x-sketchel");

		try {
			getContext().startActivity(i2);

		} catch (ActivityNotFoundException x) {
			ToastHelper.show(getContext(), "No compatible apps found for opening molecules.");
		}
	}

	/**
	 * Lays out a grid of thumbnails for current page of database.
	 */
	
	public final void layoutItems() {
		Table t = Store.instance.getCurrent();
		clearItems();
		
		// One view per row, so the item position equals the table row index.
		for (int i = 0; i < t.getRowCount(); i++) {
			MoleculeView v = new MoleculeView(getContext(), t, i);
			addItem(v);
		}
	}

	/**
	 * Shares the molecule as image and data attachments.
	 */
	
	public final void exportMolecule(int i) {
		Table e = Store.instance.getCurrent();
		
		if (i < 0 || i >= e.getRowCount()) {
			return;
		}
		
		Molecule m = e.getStructure(i, moleculeColumn);
		
		if (GeometryUtil.isBlank(m)) {
			return;
		}

		String n = e.getCellText(i, nameColumn);
		ShareHelper s = new ShareHelper(getContext());

		// The subject is "Molecule", or "Molecule: name" when the name is not empty.
		s.setSubject("Molecule" + (GeometryUtil.isEmpty(n) ? "" : ": " + n));
		s.setBody("Molecular structure from the MolPrime app for Android.\n" +
	"   http://vendor.example/products.html#molprime\n" +
	"   http://play.google.com/store/apps/details?id=com.weldazo.android.molprime\n\n");

		RenderParams prm = RenderParams.createDefault();
		prm.colors[0]  = 0x404040;
		prm.colors[1]  = 0x808080;
		prm.colors[6]  = 0x000000;
		prm.colors[7]  = 0x0000FF;
		prm.colors[8]  = 0xFF0000;
		prm.colors[9]  = 0xFF8080;
		prm.colors[15] = 0xFF8000;
		prm.colors[16] = 0x808000;
		prm.colors[17] = 0x00C000;
		prm.colors[35] = 0xC04000;
		
		// Only the image attachment receives prm and its colour overrides.
		s.attachImage("molprime.png", m, prm);
		s.attachTextFile("molprime.el", m);
		s.attachDocument("molprime.mol", m, n);
		
		s.send();
	}

	/**
	 * Hides the open menu, or opens the menu for the first selected molecule.
	 */
	
	public final void toggleSelectedMenu() {
		// The menu key toggles: an open detail popup is closed and nothing else happens.
		if (detailPopup != null) {
			hideDetail();
			return;
		}
		
		// If nothing is selected, no menu opens.
		for (int i = 0; i < items.size(); i++) {
			MoleculeView v = (MoleculeView) items.get(i);
			
			if (v.isHighlighted()) {
				MoleculeMenu mm = new MoleculeMenu(this, v.getRowIndex());
				showDetail(mm, v);
				break;
			}
		}
	}

	/**
	 * Opens the dialog that shares the molecule on the web.
	 */
	
	public final void shareOnWeb(int i) {
		Table e = Store.instance.getCurrent();

		if (i < 0 || i >= e.getRowCount()) {
			return;
		}

		Molecule m = e.getStructure(i, moleculeColumn);

		if (GeometryUtil.isBlank(m)) {
			return;
		}

		ShareDialog a = new ShareDialog(getContext(), m);
		a.show();
	}

}
