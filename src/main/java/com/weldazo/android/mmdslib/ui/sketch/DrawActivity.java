package com.weldazo.android.mmdslib.ui.sketch;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;

import com.weldazo.android.mmdslib.datasheet.Selection;
import com.weldazo.android.mmdslib.datasheet.Store;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;

import java.lang.reflect.Constructor;

/** Activity hosting the structure drawing surface. */
public class DrawActivity extends Activity {
	private BubbleContainer bubbles;
	private BoardView board;
	private Tool sketcher;
	private int directoryIndex, rowIndex, colIndex;
	private boolean interactive;

	/**
	 * An index of -1 means no table cell, and close then writes nothing to a table.
	 */
	public DrawActivity() {
		bubbles = null;
		board = null;
		sketcher = null;
		directoryIndex = -1;
		rowIndex = -1;
		colIndex = -1;
		interactive = true;
	}

	/** Access the bubble container managed by this activity. */
	public final BubbleContainer getBubbles() {
		return bubbles;
	}

	/** On a double tap on empty space, display a dialog of atom properties for a new atom there. */
	public final void openMenuAt(float x, float y) {
		Molecule molecule = board.getBoard().copy();
		int atom = molecule.findOrAddAtom("C", x, y);
		AtomSelection selection = new AtomSelection(molecule, atom, 0, null);

		SelectionDialog dialog = new SelectionDialog(this, selection);
		dialog.show();
	}

	/** Turn board interaction on or off. */
	public final void setInteractive(boolean interactive) {
		this.interactive = interactive;
	}

	/** Access the board managed by this activity. */
	public final BoardView getBoard() {
		return board;
	}

	/**
	 * Close the activity, saving the molecule or asking whether to save it.
	 * 
	 * @param save
	 *            If true, save changes to the directory table.
	 */
	public final void close(boolean save) {
		// Boards that are not editable finish without saving.
		if (!board.isEditable()) {
			Selection.clear();
			finish();
		} else if (save) {
			Molecule change = board.getBoard();
			if (directoryIndex >= 0) {
				Store store = Store.instance;
				Table table = store.loadTable(directoryIndex);
				// With no row but a valid column, a new row 0 is inserted to hold the structure.
				if (rowIndex < 0 && colIndex >= 0) {
					rowIndex = 0;
					table.insertRow(0);
				}
				if (rowIndex >= 0 && colIndex >= 0) {
					table.setStructure(rowIndex, colIndex, change);
				}
				store.saveTable(directoryIndex, table);
				updateSelection();
			}
			finish();
			Selection.clear();
		} else {
			// With save false, the user chooses between Save, Discard and Cancel in a dialog.
			bubbles.restoreBubble();
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Save changes to molecule?");
			builder.setCancelable(true);
			builder.setPositiveButton("Save", new ConfirmListener(this));
			builder.setNeutralButton("Discard", new ExitListener(this));
			builder.setNegativeButton("Cancel", new CancelListener(this));

			final AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/** Access the sketching tool of this activity. */
	public final Tool getSketcher() {
		return sketcher;
	}

	/** Access the molecule on the board. */
	public final Molecule getMolecule() {
		return board.getBoard();
	}

	/** Whether the board takes touches. */
	public final boolean isEditing() {
		return interactive;
	}

	public final void editCurrentAtom() {
		int count = board.snapshot().getAtomCount();
		if (count == 0) {
			bubbles.showTooltip("At least one atom selection is required.", true);
		} else {
			(new SelectionDialog(this, board.snapshot())).show();
		}
	}

	/** Remember the current board selection for this table cell. */
	public final void updateSelection() {
		AtomSelection current = board.snapshot();
		if (current != null) {
			Selection.set(directoryIndex, rowIndex, colIndex, current);
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Initialize the bubble container and board.
		bubbles = new BubbleContainer(this);
		board = new BoardView(this);
		bubbles.setFullScreenView(board);
		setContentView(bubbles);

		// Use the specified class for the drawing tool.
		Bundle extras = getIntent().getExtras();
		String className = extras == null ? null : extras.getString("sketcher");
		if (GeometryUtil.isNotEmpty(className)) {
			try {
				// The "sketcher" extra names a Tool class. It uses the first constructor whose
				// single parameter type this activity is an instance of.
				Class<?> candidate = Class.forName(className);
				Constructor<?>[] ctors = candidate.getDeclaredConstructors();
				for (int i = 0; i < ctors.length; i++) {
					Class<?>[] carg = ctors[i].getParameterTypes();
					if (carg.length != 1) {
						continue;
					} else if (carg[0].isAssignableFrom(getClass())) {
						sketcher = (Tool) ctors[i].newInstance(new Object[] { this });
						break;
					}
				}
			} catch (Exception oops) {
				// Any reflection failure is rethrown as ClassCastException naming the class.
				throw new ClassCastException("Invalid sketcher class: " + className + ". " + oops.getMessage());
			}
		} else {
			// Without the extra, the plain GestureHandler is used.
			sketcher = new GestureHandler(this);
		}
		sketcher.onEnter();

		// Retrieve the molecule to display.
		Molecule current = null;
		// editable stays false unless it comes from the remembered Selection.
		boolean editable = false;
		if (extras != null) {
			directoryIndex = extras.getInt("diridx", -1);
			rowIndex = extras.getInt("rowidx", -1);
			colIndex = extras.getInt("colidx", -1);

			Store store = Store.instance;
			if (store == null) {
				throw new NullPointerException("Directory object not defined, from DrawActivity.");
			} else if (directoryIndex == Selection.directoryIndex && rowIndex == Selection.rowIndex
					&& colIndex == Selection.colIndex && Selection.snapshot != null) {
				current = Selection.snapshot.source;
				editable = Selection.snapshot.active;
			} else if (directoryIndex < 0 || directoryIndex >= store.getEntryCount() || rowIndex < 0
					|| colIndex < 0) {
				current = null;
			} else {
				Table table = store.loadTable(directoryIndex);
				// Cells out of range, or in a column whose type is not 1, load no structure.
				if (rowIndex >= table.getRowCount() || colIndex >= table.getColumnCount()
						|| table.getColumnType(colIndex) != 1) {
					current = null;
				} else {
					current = table.getStructure(rowIndex, colIndex);
				}
			}
			String encoded = extras.getString("molecule");
			// A "molecule" extra overrides any table structure; a string that fails to parse
			// throws.
			if (GeometryUtil.isNotEmpty(encoded)) {
				current = Molecule.parse(encoded);
				if (current == null) {
					throw new IllegalArgumentException("Invalid molecule string: " + encoded);
				}
			}
		}
		if (current == null) {
			current = new Molecule();
		}
		board.setBoard(current, false);
		board.setEditable(editable);
		// setBoard remembered the drawing as modified; remember its real state instead.
		updateSelection();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Check with the sketcher whether leaving is allowed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handled = true;
			// Back acts only when the sketcher allows it. With one bubble left it closes with the
			// save prompt; otherwise it pops the top bubble.
			if (sketcher.allowsSwitch()) {
				if (bubbles.getBubbleCount() == 1) {
					close(false);
				} else {
					bubbles.dismissTopBubble();
				}
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// Toggle any material in the modal bubble.
			bubbles.toggleBubble();
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			// D-pad keys are consumed and otherwise ignored.
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
			handled = true;
		} else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			handled = true;
		}
		return handled;
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
