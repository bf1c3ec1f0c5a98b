/*
 * Builds a five-column popup grid of bond actions and turns each button press into an editing
 * command. onButtonClick maps each button id to a command code and, for most buttons, an integer
 * argument. It then snapshots the board's current selection state and runs the command on it. On
 * success any returned state is written back to the board, and in either case the command's
 * message, if any, is shown as a tooltip.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

/** Grid of buttons used to set the orders, stereo flags and geometry of bonds. */

public final class BondMenu extends ButtonGridView {

    /**
     * Owning activity, set once in the constructor and used on every click to reach the board and
     * the bubble container.
     */
    private DrawActivity activity;

    public BondMenu(DrawActivity activity) {
        super(activity, activity.getBubbles());
        this.activity = activity;

        setMaxColumns(5);

        // Button ids are the values onButtonClick switches on, not grid positions. The order of
        // these calls only sets where each button appears, so the zero-order button with id 1 is
        // placed after quadruple.
        addButtonWithHelp(2, R.drawable.actions_bond_one, "Create or set bonds to single.");
        addButtonWithHelp(3, R.drawable.actions_bond_two, "Create or set bonds to double.");
        addButtonWithHelp(4, R.drawable.actions_bond_three, "Create or set bonds to triple.");
        addButtonWithHelp(5, R.drawable.actions_bond_four, "Create or set bonds to quadruple.");
        addButtonWithHelp(1, R.drawable.actions_bond_zero, "Create or set bonds to zero-order.");
        addButtonWithHelp(6, R.drawable.actions_bond_up, "Create or set bonds to inclined.");
        addButtonWithHelp(7, R.drawable.actions_bond_down, "Create or set bonds to declined.");
        addButtonWithHelp(8, R.drawable.actions_bond_squig, "Create or set bonds to unknown stereochemistry.");

        addButtonWithHelp(19, R.drawable.actions_bond_add_two, "Add two new bonds to the subject atom.");
        addButtonWithHelp(20, R.drawable.actions_bond_insert, "Insert a methylene into the subject bond.");

        addButtonWithHelp(9, R.drawable.actions_bond_linear, "Apply linear geometry.");
        addButtonWithHelp(10, R.drawable.actions_bond_trigonal, "Apply trigonal geometry.");
        addButtonWithHelp(11, R.drawable.actions_bond_tetra1, "Apply tetrahedral geometry #1.");
        addButtonWithHelp(12, R.drawable.actions_bond_tetra2, "Apply tetrahedral geometry #2.");
        addButtonWithHelp(18, R.drawable.actions_bond_switch, "Cycle through likely bond geometries.");
        addButtonWithHelp(13, R.drawable.actions_bond_sq_plan, "Apply square planar geometry.");
        addButtonWithHelp(14, R.drawable.actions_bond_octa1, "Apply octahedral geometry #1.");
        addButtonWithHelp(15, R.drawable.actions_bond_octa2, "Apply octahedral geometry #2.");

        addButtonWithHelp(16, R.drawable.actions_bond_connect, "Connect selected atoms, by proximity.");
        addButtonWithHelp(17, R.drawable.actions_bond_disconnect, "Disconnect selected atoms.");
    }

    @Override
    public final void onButtonClick(int itemId) {
        BoardView view = activity.getBoard();
        BubbleContainer bubbles = activity.getBubbles();

        // A code of 0 means the id matched no case, and the command block below is skipped. arg
        // stays null for the connect, disconnect, cycle, add-two and insert buttons.
        int code = 0;
        Integer arg = null;

        // For bond-order buttons the argument is the order itself, one less than the id: id 2
        // (single) gives code 17 with 1, and id 1 (zero-order) gives code 17 with 0.
        if (itemId == 1) {
            code = 17;
            arg = 0;
        } else if (itemId == 2) {
            code = 17;
            arg = 1;
        } else if (itemId == 3) {
            code = 17;
            arg = 2;
        } else if (itemId == 4) {
            code = 17;
            arg = 3;
        } else if (itemId == 5) {
            code = 17;
            arg = 4;
        } else if (itemId == 6) {
            code = 18;
            arg = 1;
        } else if (itemId == 7) {
            code = 18;
            arg = 2;
        } else if (itemId == 8) {
            code = 18;
            arg = 3;
        } else if (itemId == 9) {
            code = 19;
            arg = 0;
        } else if (itemId == 10) {
            code = 19;
            arg = 2;
        } else if (itemId == 11) {
            code = 19;
            arg = 3;
        } else if (itemId == 12) {
            code = 19;
            arg = 4;
        } else if (itemId == 13) {
            code = 19;
            arg = 5;
        } else if (itemId == 14) {
            code = 19;
            arg = 8;
        } else if (itemId == 15) {
            code = 19;
            arg = 9;
        } else if (itemId == 16) {
            code = 15;
        } else if (itemId == 17) {
            code = 16;
        } else if (itemId == 18) {
            code = 20;
        } else if (itemId == 19) {
            code = 21;
        } else if (itemId == 20) {
            code = 22;
        }

        if (code != 0) {
            // Any tooltip still showing is removed before the command runs, so the only one left
            // afterwards is a message this command produced.
            bubbles.removeTooltip();
            // The command receives a snapshot of the board's current selection state together with
            // the code and argument.
            AtomSelection state = view.snapshot();
            Command command = new Command(activity, code, state, arg);

            // On failure the command's message, if any, is shown with the flag true and nothing is
            // restored. On success a non-null result is restored onto the board and the message is
            // shown with the flag false.
            if (!command.execute(true)) {
                String msg = command.getMessage();
                if (msg != null) {
                    bubbles.showTooltip(msg, true);
                }
            } else {
                AtomSelection result = command.getResult();
                if (result != null) {
                    view.restoreState(result);
                }

                String msg = command.getMessage();
                if (msg != null) {
                    bubbles.showTooltip(msg, false);
                }
            }
        }
    }
}
