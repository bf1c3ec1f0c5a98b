/*
 * A button grid of selection and structure actions. It uses the same dispatch as the move grid:
 * each button id maps to a command id and an optional argument. The Command runs on a board
 * snapshot, its result replaces the board state on success, and any message becomes a tooltip that
 * is flagged as an error on failure.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.molprime.R;

public final class SelectionActions extends ButtonGridView {

	private DrawActivity activity;
	
	public SelectionActions(DrawActivity activity) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		setMaxColumns(4);
		addButtonWithHelp(1, R.drawable.actions_main_sel_all,
			"Select all atoms.");
		addButtonWithHelp(2, R.drawable.actions_main_sel_none,
			"Clear selection.");
		addButtonWithHelp(6, R.drawable.actions_selection_grow,
			"Add adjacent atoms to selection.");
		addButtonWithHelp(7, R.drawable.actions_selection_shrink,
			"Unselect exterior atoms.");
		addButtonWithHelp(8, R.drawable.actions_selection_chain,
			"Extend selection to non-ring atoms.");
		addButtonWithHelp(9, R.drawable.actions_selection_sm_ring,
			"Extend selection to small rings.");
		addButtonWithHelp(10, R.drawable.actions_selection_ring_blk,
			"Extend selection to ring blocks.");
		addButtonWithHelp(5, R.drawable.actions_selection_cur_element,
			"Select all atoms of current element type.");
		addButtonWithHelp(3, R.drawable.actions_main_sel_prev,
			"Select previous connected component.");
		addButtonWithHelp(4, R.drawable.actions_main_sel_next,
			"Select next connected component.");
		addButtonWithHelp(11, R.drawable.actions_selection_toggle,
			"Toggle selection of current.");
		addButtonWithHelp(12, R.drawable.actions_selection_uncurrent,
			"Undefine current object.");
		addButtonWithHelp(13, R.drawable.actions_main_new,
			"Clear the diagram.");
		addButtonWithHelp(14, R.drawable.actions_move_join,
			"Overlapping atoms will be joined as one.");
		addButtonWithHelp(15, R.drawable.actions_atom_inline,
			"Make selected atoms into an inline abbreviation.");
		addButtonWithHelp(16, R.drawable.actions_atom_formula,
			"Make selected atoms into an inline formula.");
		}
	
	@Override
	public final void onButtonClick(int id) {
		final BoardView board = activity.getBoard();
		final BubbleContainer bubble = activity.getBubbles();

		int commandId = 0;
		Object args = null;
		
		// Ids 1, 2, 13, 12, 14, 15 and 16 run commands 8, 9, 2, 12, 23, 34 and 35 with a null
		// argument. Command 31 receives an Integer code: 1 for id 11, 2 for id 5, then 3 to 7 for
		// ids 6 to 10. Command 10 steps through components with -1 for id 3 and +1 for id 4.
		if (id == 1) {
			commandId = 8;
		} else if (id == 2) {
			commandId = 9;
		} else if (id == 6) {
			commandId = 31;
			args = 3;
		} else if (id == 7) {
			commandId = 31;
			args = 4;
		} else if (id == 8) {
			commandId = 31;
			args = 5;
		} else if (id == 9) {
			commandId = 31;
			args = 6;
		} else if (id == 10) {
			commandId = 31;
			args = 7;
		} else if (id == 5) {
			commandId = 31;
			args = 2;
		} else if (id == 3) {
			commandId = 10;
			args = -1;
		} else if (id == 4) {
			commandId = 10;
			args = 1;
		} else if (id == 11) {
			commandId = 31;
			args = 1;
		} else if (id == 13) {
			commandId = 2;
		} else if (id == 12) {
			commandId = 12;
		} else if (id == 14) {
			commandId = 23;
		} else if (id == 15) {
			commandId = 34;
		} else if (id == 16) {
			commandId = 35;
		}
		
		// A commandId of 0 means the id matched no branch, and nothing runs.
		if (commandId != 0) {
			bubble.removeTooltip();
			final AtomSelection sel = board.snapshot();
			final Command cmd = new Command(activity, commandId, sel, args);
			boolean success = cmd.execute(true);
			if (!success) {
				String msg = cmd.getMessage();
				if (msg != null)
					bubble.showTooltip(msg, true);
			} else {
				AtomSelection result = cmd.getResult();
				// Without a result the board keeps its state, though a message is still shown.
				if (result != null)
					board.restoreState(result);
				String msg = cmd.getMessage();
				if (msg != null)
					bubble.showTooltip(msg, false);
			}
		}
	}

}
