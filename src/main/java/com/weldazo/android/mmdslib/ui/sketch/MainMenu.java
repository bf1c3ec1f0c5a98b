/*
 * Builds the top-level six-column grid of the drawing screen and sends each press directly to the
 * activity or board, to a submenu, or to an editing command. Save, close, undo, redo,
 * fit-to-screen and atom editing act at once and leave the command code at 0. Select all, delete,
 * cut, copy, paste and select-side map to command codes that run on a snapshot of the board. A
 * successful command's result normally replaces the board state, except paste, whose result goes
 * to the template fuse step. Any message is then shown as a tooltip.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

/**
 * Grid of buttons and submenus used to initiate commands that modify the
 * selection, move atoms, and etc. Some of these options open submenus that
 * provide additional actions.
 */

public final class MainMenu extends ButtonGridView {

    /**
     * Owning activity, used to reach the board, the bubbles, close and atom editing, and passed to
     * every submenu.
     */
    private DrawActivity activity;

    public MainMenu(DrawActivity activity) {
        super(activity, activity.getBubbles());
        this.activity = activity;

        setMaxColumns(6);

        addButtonWithHelp(1, R.drawable.actions_generic_accept, "Save the diagram.");
        addButtonWithHelp(2, R.drawable.actions_generic_reject, "Close without saving.");

        addButtonWithHelp(5, R.drawable.actions_main_undo, "Undo last change.");
        addButtonWithHelp(6, R.drawable.actions_main_redo, "Cancel last undo.");
        addButtonWithHelp(7, R.drawable.actions_main_zoom_fit, "Show whole diagram onscreen.");

        addButtonWithHelp(11, R.drawable.actions_main_edit, "Edit the current atom.");
        addButtonWithHelp(12, R.drawable.actions_main_sel_side, "Select alternate side of current atom or bond.");

        addButtonWithHelp(3, R.drawable.actions_main_sel_all, "Select all atoms.");
        addButtonWithHelp(4, R.drawable.actions_main_delete, "Delete selected atoms and bonds.");

        addButtonWithHelp(8, R.drawable.actions_main_cut, "Copy selection to clipboard, and remove.");
        addButtonWithHelp(9, R.drawable.actions_main_copy, "Copy selection to clipboard.");
        addButtonWithHelp(10, R.drawable.actions_main_paste, "Paste clipboard contents.");

        addButtonResource(13, R.drawable.actions_main_atom, "Open the Atom submenu.", true);
        addButtonResource(14, R.drawable.actions_main_bond, "Open the Bond submenu.", true);
        addButtonResource(15, R.drawable.actions_main_select, "Open the Selection submenu.", true);
        addButtonResource(16, R.drawable.actions_main_move, "Open the Move submenu.", true);
        addButtonResource(17, R.drawable.actions_main_template, "Open the Template submenu.", true);
        addButtonResource(18, R.drawable.actions_main_interop, "Open the Interoperability submenu.", true);
    }

    @Override
    public final void onButtonClick(int itemId) {
        BoardView view = activity.getBoard();
        BubbleContainer bubbles = activity.getBubbles();

        int code = 0;

        // Save and close both go through activity.close, with true for the save button and false
        // for close without saving. The code stays 0, so no command follows.
        if (itemId == 1) {
            activity.close(true);
            code = 0;
        } else if (itemId == 2) {
            activity.close(false);
            code = 0;
        } else if (itemId == 3) {
            code = 8;
        } else if (itemId == 4) {
            code = 1;
        } else if (itemId == 5) {
            // Undo and redo check availability first, so an empty history shows an error tooltip
            // instead of calling into the board.
            if (view.canUndo()) {
                view.undo();
                code = 0;
            } else {
                bubbles.showTooltip("There are no actions to undo.", true);
                code = 0;
            }
        } else if (itemId == 6) {
            if (view.canRedo()) {
                view.redo();
                code = 0;
            } else {
                bubbles.showTooltip("There are no actions to redo.", true);
                code = 0;
            }
        } else if (itemId == 7) {
            view.fitToContent();
            code = 0;
        } else if (itemId == 8) {
            // Cut, copy and paste map to codes 3, 4 and 7. Code 7 is checked again below to route
            // the pasted result.
            code = 3;
        } else if (itemId == 9) {
            code = 4;
        } else if (itemId == 10) {
            code = 7;
        } else if (itemId == 11) {
            activity.editCurrentAtom();
            code = 0;
        } else if (itemId == 12) {
            code = 11;
        } else if (itemId == 13) {
            // Each submenu is a new instance built on every press and shown through the bubble
            // container. The method then returns without running a command or touching the
            // tooltip.
            bubbles.showBubble(new ElementMenu(activity));
            return;
        } else if (itemId == 14) {
            bubbles.showBubble(new BondMenu(activity));
            return;
        } else if (itemId == 15) {
            bubbles.showBubble(new SelectionActions(activity));
            return;
        } else if (itemId == 16) {
            bubbles.showBubble(new MoveActions(activity));
            return;
        } else if (itemId == 17) {
            bubbles.showBubble(new TemplateActions(activity));
            return;
        } else if (itemId == 18) {
            bubbles.showBubble(new ExportActions(activity));
            return;
        }

        if (code != 0) {
            bubbles.removeTooltip();
            AtomSelection state = view.snapshot();
            // Main-menu commands take no argument, so null is passed in its place.
            Command command = new Command(activity, code, state, null);

            // On failure the message, if any, is shown with the flag true. On success the result
            // is handled below and the message is shown with the flag false.
            if (!command.execute(true)) {
                String msg = command.getMessage();
                if (msg != null) {
                    bubbles.showTooltip(msg, true);
                }
            } else {
                AtomSelection result = command.getResult();

                if (result != null) {
                    // pasted content is handed to the template fuse step instead of replacing the diagram
                    if (code == 7) {
                        // The fuse step receives only the result's source field, and restoreState
                        // is not called on this path.
                        TemplateMenu.startFuse(activity, this, result.source, null);
                    } else {
                        view.restoreState(result);
                    }
                }

                String msg = command.getMessage();
                if (msg != null) {
                    bubbles.showTooltip(msg, false);
                }
            }
        }
    }
}
