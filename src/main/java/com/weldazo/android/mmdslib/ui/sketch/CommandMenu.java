/*
 * Builds the command-bank grid that a tutorial context-menu step opens, in two levels: level 0
 * holds the main command buttons and level 1 the atom-label submenu. The kind code (6 or 7, the
 * context steps of Sketcher) picks which button is animated: Atom at level 0, then O for 6 or N
 * for 7 at level 1. A press on the button whose id equals getPendingId moves on, either opening
 * the level-1 menu as the pending bubble or, at level 1, reporting to Sketcher.onAtomTapped; any
 * other press only shows a tooltip.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.molprime.R;

public final class CommandMenu extends ButtonGridView {
	private DrawActivity activity;
	/**
	 * Kind is the tutorial action code; level is 0 for the main bank and one more for each submenu
	 * opened from it.
	 */
	private int kind, level;

	/**
	 * Public entry point, which always starts at level 0.
	 */
	public CommandMenu(final DrawActivity activity, final int kind) {
		super (activity, activity.getBubbles());
		this.activity = activity;
		this.kind = kind;
		level = 0;
		buildButtons();
	}

	/**
	 * Used only by onButtonClick to open the next level with the same kind.
	 */
	private CommandMenu (final DrawActivity activity, final int kind, final int level) {
		super (activity, activity.getBubbles());
		this.activity = activity;
		this.kind = kind;
		this.level = level;
		buildButtons();
	}

	/**
	 * Levels other than 0 and 1 add no buttons, leaving the grid empty.
	 */
	private void buildButtons() {
		if (level == 0) {

			addButtonWithHelp(1, R.drawable.actions_main_atom, "Open the Atom submenu.");
			// Both context steps lead through the Atom submenu, so its button is animated for
			// either kind.
			if (kind == 7 || kind == 6) {
				startAnimation(1);
			}
			addButtonWithHelp(2, R.drawable.actions_main_bond, "Open the Bond submenu.");
			addButtonWithHelp(3, R.drawable.actions_main_select, "Open the Select submenu.");
			addButtonWithHelp(4, R.drawable.actions_main_move, "Open the Move submenu.");
			addButtonWithHelp(5, R.drawable.actions_context_small_rings, "Open Small Rings submenu.");
			addButtonWithHelp(6, R.drawable.actions_main_edit, "Edit the current atom.");
			addButtonWithHelp(7, R.drawable.actions_main_undo, "Undo last change.");
			addButtonWithHelp(8, R.drawable.actions_main_delete, "Delete selected atoms and bonds.");
			addButtonWithHelp(9, R.drawable.actions_main_cut, "Copy selection to clipboard, and remove.");
			addButtonWithHelp(10, R.drawable.actions_main_copy, "Copy selection to clipboard.");
			addButtonWithHelp(11, R.drawable.actions_atom_plus, "Increase the atom charge.");
			addButtonWithHelp(12, R.drawable.actions_atom_minus, "Decrease the atom charge.");
			addButtonWithHelp(13, R.drawable.actions_bond_zero, "Create or set bonds to zero-order.");
			addButtonWithHelp(14, R.drawable.actions_bond_one, "Create or set bonds to single.");
			addButtonWithHelp(15, R.drawable.actions_bond_two, "Create or set bonds to double.");
			addButtonWithHelp(16, R.drawable.actions_bond_three, "Create or set bonds to triple.");
			addButtonWithHelp(17, R.drawable.actions_bond_four, "Create or set bonds to quadruple.");
			addButtonWithHelp(18, R.drawable.actions_bond_up, "Create or set bonds to inclined.");
			addButtonWithHelp(19, R.drawable.actions_bond_down, "Create or set bonds to declined.");
			addButtonWithHelp(20, R.drawable.actions_bond_squig, "Create or set bonds to unknown stereochemistry.");
		} else if (level == 1) {
			addTextButton(1, "C", "Change subject atoms to C");
			addTextButton(2, "N", "Change subject atoms to N.");
			// Kind 7 (ContextN) animates N here; kind 6 (ContextO) animates O below.
			if (kind == 7) {
				startAnimation(2);
			}
			addTextButton(3, "O", "Change subject atoms to O.");
			if (kind == 6) {
				startAnimation(3);
			}
			addTextButton(4, "P", "Change subject atoms to P.");
			addTextButton(5, "S", "Change subject atoms to S.");
			addTextButton(6, "H", "Change subject atoms to H.");
			addTextButton(7, "F", "Change subject atoms to F.");
			addTextButton(8, "Cl", "Change subject atoms to Cl.");
			addTextButton(9, "Br", "Change subject atoms to Br.");
			addTextButton(10, "I", "Change subject atoms to I.");
			addButtonWithHelp(11, R.drawable.actions_atom_abbrev, "Open list of common labels.");
			addButtonWithHelp(12, R.drawable.actions_atom_sblock, "Open list of s-block elements.");
			addButtonWithHelp(13, R.drawable.actions_atom_pblock, "Open list of p-block elements.");
			addButtonWithHelp(14, R.drawable.actions_atom_dblock, "Open list of d-block elements.");
			addButtonWithHelp(15, R.drawable.actions_atom_fblock, "Open list of f-block elements.");
			addButtonWithHelp(16, R.drawable.actions_atom_noble, "Open list of noble elements.");
		}
	}

	@Override
	public final void onButtonClick(int buttonID) {
		BubbleContainer bubbles = activity.getBubbles();
		// The cast needs the activity's tool to be a Sketcher; any other Tool type throws
		// ClassCastException here.
		Sketcher sketcher = (Sketcher)activity.getSketcher();
		if (buttonID == getPendingId()) {
			// At level 1 the correct label press ends the step, since onAtomTapped checks the
			// board selection and advances.
			if (kind == 7 && level == 1) {
				sketcher.onAtomTapped();
			} else if (kind == 6 && level == 1) {
				sketcher.onAtomTapped();
			} else {
				// The deeper level keeps the kind, holds its button pressed and copies this grid's
				// fixed width and height.
				CommandMenu target = new CommandMenu(activity, kind, level + 1);
				target.setHoldPressed(true);
				target.setFixedSize(getFixedWidth(), getFixedHeight());
				bubbles.showPendingBubble(target);
			}
		} else {
			// Wrong buttons change nothing and only hint at the highlighted one.
			bubbles.showTooltip("Press the green-highlighted button.", true);
		}
	}
}
