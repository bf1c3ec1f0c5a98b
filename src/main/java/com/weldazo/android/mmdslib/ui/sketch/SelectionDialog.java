/*
 * Lets the user pick an element in an ElementPanel and applies it to the subject atoms of a
 * selection through a Command. On success the changed molecule is pushed onto the board with
 * restoreState and the dialog closes. On failure the dialog stays open and shows the command's
 * message.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.app.Dialog;
import android.view.ViewGroup;

import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.ToastHelper;

/**
 * Dialog of atom properties: sets the element of the subject atoms of a selection. The
 * selection's molecule may be a copy that differs from the board (a double tap on empty space adds
 * a new atom to a copy), so the edit reaches the board only through restoreState, which also
 * records it for undo.
 */
public final class SelectionDialog extends Dialog {
	/**
	 * Kept so the dialog can build the command and reach the board once the panel reports a
	 * symbol.
	 */
	private DrawActivity activity;
	private AtomSelection selection;

	public SelectionDialog(DrawActivity activity, AtomSelection selection) {
		super(activity);
		this.activity = activity;
		this.selection = selection;
		setTitle("Atom Element");

		// Both callers pass at least one subject atom; the field starts with the first one's element.
		setContentView(new ElementPanel(activity, this, selection.source.getSymbol(selection.getAtomIndices()[0])));
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Sets the subject atoms to symbol (command 13) and puts the result on the board, then closes.
	 * The command fails only on a blank symbol: the dialog then stays open and says so.
	 */
	final void applyElement(String symbol) {
		Command command = new Command(activity, 13, selection, symbol);
		if(!command.execute(true)) {
			ToastHelper.show(activity, command.getMessage());
			return;
		}
		BoardView board = activity.getBoard();
		AtomSelection result = command.getResult();
		// A null result means every subject atom has the symbol already. A double tap on empty
		// space passes a copy holding a new atom, which still has to land.
		if(result == null && selection.source.getAtomCount() != board.getBoard().getAtomCount()) {
			// Wraps the source molecule, which already holds the new atom, so that restoreState
			// has a selection to place.
			result = new AtomSelection(selection.source, selection.currentAtom, -1, null);
		}
		if(result != null) {
			board.restoreState(result);
		}
		dismiss();
	}
}
