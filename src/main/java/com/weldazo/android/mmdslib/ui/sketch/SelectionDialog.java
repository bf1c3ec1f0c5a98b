package com.weldazo.android.mmdslib.ui.sketch;

import android.app.Dialog;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.ToastHelper;

/**
 * Dialog of atom properties: sets the element of the subject atoms of a selection. The
 * selection's molecule may be a copy that differs from the board (a long press adds the pressed
 * atom to a copy), so the edit reaches the board only through restoreState, which also records
 * it for undo.
 */
public final class SelectionDialog extends Dialog {
	private DrawActivity activity;
	private AtomSelection selection;

	public SelectionDialog(DrawActivity activity, AtomSelection selection) {
		super(activity);
		this.activity = activity;
		this.selection = selection;
		setTitle("Atom Element");

		// The field starts with the element of the first subject atom.
		String symbol = "";
		int[] atoms = selection.getAtomIndices();
		if(selection.source != null && atoms != null && atoms.length > 0) {
			symbol = selection.source.getSymbol(atoms[0]);
		}
		setContentView(new ElementPanel(activity, this, symbol));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Sets the subject atoms to symbol (command 13) and puts the result on the board, then closes.
	 * On failure the dialog stays open and the command's message is shown.
	 */
	final void applyElement(String symbol) {
		Command command = new Command(activity, 13, selection, symbol);
		if(command.execute(true)) {
			BoardView board = activity.getBoard();
			AtomSelection result = command.getResult();
			// A result of null means the element was already right. A long press on empty space
			// still has to land its copy, which holds the new atom.
			if(result == null && selection.source != null && selection.source.getAtomCount() != board.getBoard().getAtomCount()) {
				result = new AtomSelection(selection.source, selection.singleAtom, -1, null);
			}
			if(result != null) {
				board.restoreState(result);
			}
			dismiss();
		} else {
			String msg = command.getMessage();
			if(msg != null && msg.length() > 0) {
				ToastHelper.show(activity, msg);
			}
		}
	}
}
