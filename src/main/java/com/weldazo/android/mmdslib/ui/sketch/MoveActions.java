/*
 * A button grid that shifts, rotates, flips and scales the board's subject atoms. onButtonClick
 * maps each button id to a command id and an argument. It then runs a Command on a snapshot of the
 * board, and on success it loads the command's result back into the board. A message the command
 * leaves is shown as a tooltip, flagged as an error only on failure. An id that matches no branch
 * leaves commandId at 0, and nothing runs.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.molprime.R;

public final class MoveActions extends ButtonGridView {

	private DrawActivity activity;
	
	public MoveActions(DrawActivity activity) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		setMaxColumns(6);
		addButtonWithHelp(1, R.drawable.actions_move_up,
			"Move subject atoms up slightly.");
		addButtonWithHelp(2, R.drawable.actions_move_down,
			"Move subject atoms down slightly.");
		addButtonWithHelp(5, R.drawable.actions_move_up_lots,
			"Move subject atoms up somewhat.");
		addButtonWithHelp(6, R.drawable.actions_move_down_lots,
			"Move subject atoms down somewhat.");
		addButtonWithHelp(9, R.drawable.actions_move_up_far,
			"Move subject atoms far up.");
		addButtonWithHelp(10, R.drawable.actions_move_down_far,
			"Move subject atoms far down.");
		addButtonWithHelp(3, R.drawable.actions_move_left,
			"Move subject atoms slightly to the left.");
		addButtonWithHelp(4, R.drawable.actions_move_right,
			"Move subject atoms slightly to the right.");
		addButtonWithHelp(7, R.drawable.actions_move_left_lots,
			"Move subject atoms somewhat to the left.");
		addButtonWithHelp(8, R.drawable.actions_move_right_lots,
			"Move subject atoms somewhat to the right.");
		addButtonWithHelp(11, R.drawable.actions_move_left_far,
			"Move subject atoms far to the left.");
		addButtonWithHelp(12, R.drawable.actions_move_right_far,
			"Move subject atoms far to the right.");
		addButtonWithHelp(17, R.drawable.actions_move_rot_p01,
			"Rotate 1° counter-clockwise.");
		addButtonWithHelp(18, R.drawable.actions_move_rot_m01,
			"Rotate 1° clockwise.");
		addButtonWithHelp(19, R.drawable.actions_move_rot_p05,
			"Rotate 5° counter-clockwise.");
		addButtonWithHelp(20, R.drawable.actions_move_rot_m05,
			"Rotate 5° clockwise.");
		addButtonWithHelp(14, R.drawable.actions_move_hflip,
			"Flip subject atoms horizontally.");
		addButtonWithHelp(16, R.drawable.actions_move_shrink,
			"Decrease subject bond distances.");
		addButtonWithHelp(21, R.drawable.actions_move_rot_p15,
			"Rotate 15° counter-clockwise.");
		addButtonWithHelp(22, R.drawable.actions_move_rot_m15,
			"Rotate 15° clockwise.");
		addButtonWithHelp(23, R.drawable.actions_move_rot_p30,
			"Rotate 30° counter-clockwise.");
		addButtonWithHelp(24, R.drawable.actions_move_rot_m30,
			"Rotate 30° clockwise.");
		addButtonWithHelp(13, R.drawable.actions_move_vflip,
			"Flip subject atoms vertically.");
		addButtonWithHelp(15, R.drawable.actions_move_grow,
			"Increase subject bond distances.");
		}
		
	@Override
	public final void onButtonClick(int id) {
		final BoardView board = activity.getBoard();
		final BubbleContainer bubble = activity.getBubbles();
		
		int commandId = 0;
		// Integer literals box to Integer and float literals box to Float, so the argument's type
		// depends on the command id: direction codes, a flip Boolean, a scale factor or an angle.
		Object args = null;
		
		// direction args: 1 up, 2 down, 3 left, 4 right
		if (id == 1) {
			// Ids 1–4 use command 24, ids 5–8 use command 25 and ids 9–12 use command 26. Each
			// group covers up, down, left and right, and the groups match the slight, somewhat and
			// far distances in the help text.
			commandId = 24;
			args = 1;
		} else if (id == 2) {
			commandId = 24;
			args = 2;
		} else if (id == 3) {
			commandId = 24;
			args = 3;
		} else if (id == 4) {
			commandId = 24;
			args = 4;
		} else if (id == 5) {
			commandId = 25;
			args = 1;
		} else if (id == 6) {
			commandId = 25;
			args = 2;
		} else if (id == 7) {
			commandId = 25;
			args = 3;
		} else if (id == 8) {
			commandId = 25;
			args = 4;
		} else if (id == 9) {
			commandId = 26;
			args = 1;
		} else if (id == 10) {
			commandId = 26;
			args = 2;
		} else if (id == 11) {
			commandId = 26;
			args = 3;
		} else if (id == 12) {
			commandId = 26;
			args = 4;
		} else if (id == 13) {
			// Id 13 passes TRUE and its help text says vertical flip. Id 14 passes FALSE and its
			// help text says horizontal flip.
			commandId = 27;
			args = Boolean.TRUE;
		} else if (id == 14) {
			commandId = 27;
			args = Boolean.FALSE;
		} else if (id == 15) {
			// 0.9090909 is about 1/1.1, so one grow followed by one shrink returns bond distances
			// to roughly where they were.
			commandId = 28;
			args = 1.1f;
		} else if (id == 16) {
			commandId = 28;
			args = 0.9090909f;
		} else if (id == 17) {
			// Command 29 takes an angle in degrees. Positive values match the counter-clockwise
			// help text: ±1, ±5, ±15 and ±30.
			commandId = 29;
			args = 1f;
		} else if (id == 18) {
			commandId = 29;
			args = -1f;
		} else if (id == 19) {
			commandId = 29;
			args = 5f;
		} else if (id == 20) {
			commandId = 29;
			args = -5f;
		} else if (id == 21) {
			commandId = 29;
			args = 15f;
		} else if (id == 22) {
			commandId = 29;
			args = -15f;
		} else if (id == 23) {
			commandId = 29;
			args = 30f;
		} else if (id == 24) {
			commandId = 29;
			args = -30f;
		}
		
		if (commandId != 0) {
			// The old tooltip is cleared first so it doesn't linger beside the outcome of this
			// command.
			bubble.removeTooltip();
			final AtomSelection sel = board.snapshot();
			final Command cmd = new Command(activity, commandId, sel, args);
			boolean success = cmd.execute(true);
			if (!success) {
				String msg = cmd.getMessage();
				if (msg != null)
					bubble.showTooltip(msg, true);
			} else {
				// The board is replaced only when the command supplies a new selection state, and
				// a null result leaves the board as it was.
				AtomSelection result = cmd.getResult();
				if (result != null)
					board.restoreState(result);
				String msg = cmd.getMessage();
				if (msg != null)
					bubble.showTooltip(msg, false);
			}
		}
	}

}
