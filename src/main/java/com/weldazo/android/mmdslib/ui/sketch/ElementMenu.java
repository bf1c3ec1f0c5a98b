/*
 * Builds popup grids for changing atom elements and charges, and turns each press into an editing
 * command. The public constructor makes the top-level six-column grid of common elements, charge
 * buttons and buttons that open submenus. Each submenu is another instance, made by the private
 * constructor from one of the static label lists. A click maps to a command code and an argument,
 * either a label string or a charge step, which run against a board snapshot. On success any
 * returned state is restored, and any message is shown as a tooltip.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

/**
 * Grid of buttons used to set the types and charges of selected atoms.
 */

public final class ElementMenu extends ButtonGridView {

    /**
     * Label lists shown in the submenus. Each entry becomes a text button whose id is its index
     * plus one, so reordering an array changes which label an id selects.
     */
    public static final String[] nobleGases = {
        "He", "Ar", "Kr", "Xe", "Rn",
    };

    public static final String[] sBlockElements = {
        "Li", "Na", "K",  "Rb", "Cs", "Fr",
        "Sc", "Be", "Mg", "Ca", "Sr", "Ba", "Ra", "Y",
    };

    public static final String[] pBlockElements = {
        "B",  "Al", "Si", "Ga",
        "Ge", "As", "Se", "In",
        "Sn", "Sb", "Te", "Tl",
        "Pb", "Bi", "Po", "At",
    };

    public static final String[] dBlockElements = {
        "Ti", "V",  "Cr", "Mn", "Fe", "Co", "Ni", "Cu", "Zn",
        "Zr", "Nb", "Mo", "Tc", "Ru", "Rh", "Pd", "Ag", "Cd",
        "Hf", "Ta", "W",  "Re", "Os", "Ir", "Pt", "Au", "Hg",
    };

    public static final String[] fBlockElements = {
        "La", "Ce", "Pr", "Nd", "Sm", "Eu", "Gd", "Tb", "Dy",
        "Ho", "Er", "Tm", "Yb", "Lu", "Ac", "Th", "Pa", "U",
    };

    /**
     * Labels for the common-labels submenu opened by button 13. They are passed to the command as
     * strings, exactly like element symbols.
     */
    public static final String[] rGroupLabels = {
        "X",  "Y",  "Z",  "Q",  "M",  "L",  "E",  "A",  "R",
        "R0", "R1", "R2", "R3", "R4", "R5", "R6", "R7", "R8",
    };

    private DrawActivity activity;
    /**
     * Null for the top-level grid and set to a label array for submenus. onButtonClick tests it to
     * choose between the two id schemes.
     */
    private String[] customLabels = null;

    public ElementMenu(DrawActivity activity) {
        super(activity, activity.getBubbles());
        this.activity = activity;

        setMaxColumns(6);

        // Ids are independent of placement: H has id 12 but is added sixth. onButtonClick must
        // keep the same id-to-symbol pairs as these calls.
        addTextButton(3, "C", "Change subject atoms to C.");
        addTextButton(4, "N", "Change subject atoms to N.");
        addTextButton(5, "O", "Change subject atoms to O.");
        addTextButton(6, "P", "Change subject atoms to P.");
        addTextButton(7, "S", "Change subject atoms to S.");
        addTextButton(12, "H", "Change subject atoms to H.");
        addTextButton(8, "F", "Change subject atoms to F.");
        addTextButton(9, "Cl", "Change subject atoms to Cl.");
        addTextButton(10, "Br", "Change subject atoms to Br.");
        addTextButton(11, "I", "Change subject atoms to I.");

        addButtonWithHelp(1, R.drawable.actions_atom_plus, "Increase the atom charge.");
        addButtonWithHelp(2, R.drawable.actions_atom_minus, "Decrease the atom charge.");

        addButtonResource(13, R.drawable.actions_atom_abbrev, "Open list of common labels.", true);
        addButtonResource(14, R.drawable.actions_atom_sblock, "Open list of s-block elements.", true);
        addButtonResource(15, R.drawable.actions_atom_pblock, "Open list of p-block elements.", true);
        addButtonResource(16, R.drawable.actions_atom_dblock, "Open list of d-block elements.", true);
        addButtonResource(17, R.drawable.actions_atom_fblock, "Open list of f-block elements.", true);
        addButtonResource(18, R.drawable.actions_atom_noble, "Open list of noble elements.", true);
    }

    /**
     * Submenu constructor: assigns ids 1 to labels.length in array order, which lets onButtonClick
     * recover a label as customLabels[itemId - 1].
     */
    private ElementMenu(DrawActivity activity, String[] labels) {
        super(activity, activity.getBubbles());
        this.activity = activity;
        customLabels = labels;

        for (int i = 0; i < labels.length; ++i) {
            addTextButton(i + 1, labels[i], "Change subject atoms to " + labels[i] + ".");
        }
    }

    @Override
    public final void onButtonClick(int itemId) {
        BoardView view = activity.getBoard();
        BubbleContainer bubbles = activity.getBubbles();

        int code = 0;
        Object arg = null;

        // In a submenu every id is an element change. For example, in the s-block list id 3 reads
        // customLabels[2], which is K, giving code 13 with argument K. An id outside 1 to
        // labels.length would throw ArrayIndexOutOfBoundsException.
        if (customLabels != null) {
            code = 13;
            arg = customLabels[itemId - 1];
        } else {
            // Top-level ids work as follows: 1 and 2 change the charge by +1 and -1 under code 14;
            // 3 to 12 set an element under code 13; 13 to 18 open a submenu.
            if (itemId == 1) {
                code = 14;
                arg = 1;
            } else if (itemId == 2) {
                code = 14;
                arg = -1;
            } else if (itemId == 3) {
                code = 13;
                arg = "C";
            } else if (itemId == 4) {
                code = 13;
                arg = "N";
            } else if (itemId == 5) {
                code = 13;
                arg = "O";
            } else if (itemId == 6) {
                code = 13;
                arg = "P";
            } else if (itemId == 7) {
                code = 13;
                arg = "S";
            } else if (itemId == 8) {
                code = 13;
                arg = "F";
            } else if (itemId == 9) {
                code = 13;
                arg = "Cl";
            } else if (itemId == 10) {
                code = 13;
                arg = "Br";
            } else if (itemId == 11) {
                code = 13;
                arg = "I";
            } else if (itemId == 12) {
                code = 13;
                arg = "H";
            } else if (itemId == 13) {
                // Opening a submenu returns at once, so no command runs and the current tooltip is
                // left as it is.
                bubbles.showBubble(new ElementMenu(activity, rGroupLabels));
                return;
            } else if (itemId == 14) {
                bubbles.showBubble(new ElementMenu(activity, sBlockElements));
                return;
            } else if (itemId == 15) {
                bubbles.showBubble(new ElementMenu(activity, pBlockElements));
                return;
            } else if (itemId == 16) {
                bubbles.showBubble(new ElementMenu(activity, dBlockElements));
                return;
            } else if (itemId == 17) {
                bubbles.showBubble(new ElementMenu(activity, fBlockElements));
                return;
            } else if (itemId == 18) {
                bubbles.showBubble(new ElementMenu(activity, nobleGases));
                return;
            }
        }

        // Code 0 is reached only for an unmatched top-level id. Every submenu id yields code 13.
        if (code != 0) {
            bubbles.removeTooltip();
            AtomSelection state = view.snapshot();
            Command command = new Command(activity, code, state, arg);

            // On failure the message, if any, is shown with the flag true and nothing is restored.
            // On success a non-null result is restored onto the board and the message is shown
            // with the flag false.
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
