/*
 * Builds the context-sensitive bubble of buttons for the sketch board and runs whichever button is
 * pressed. Both constructors fill the grid through the add*Item helpers, and each helper appends a
 * MenuItemEntry to the shared items list that pairs the button id with a command number, an
 * argument and a keepOpen flag. Most action buttons appear only if their Command reports success
 * on a dry run against a snapshot of the board, so the menu shows only what can currently be done.
 * onButtonClick looks up the entry for the pressed id. Positive numbers run a document Command for
 * real, negative numbers trigger local board actions, and some negative numbers open one of the
 * submenus built by the private constructor.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.graphics.Bitmap;
import android.util.FloatMath;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.layout.LabelRenderer;
import com.weldazo.android.mmdslib.layout.RenderOptions;
import com.weldazo.android.mmdslib.layout.RenderParams;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.PaintUtils;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

import java.util.ArrayList;

// Generates the buttons and labels on the big context-sensitive bubble.
public final class SketchMenu extends ButtonGridView
{
    /**
     * One MenuItemEntry per button actually added, in insertion order; onButtonClick searches it
     * by itemId, so it must stay in step with the buttons in the grid.
     */
    private ArrayList items = new ArrayList();
    /**
     * Source of the board, the bubble container and the Command context; every helper reads it, so
     * it is assigned before any item is added.
     */
    private DrawActivity activity;

    // Main menu.

    public SketchMenu(DrawActivity activity)
    {
        super(activity, activity.getBubbles());
        this.activity = activity;
        final BoardView board = this.activity.getBoard();
        // The buttons offered depend on this snapshot, taken once when the menu is built, so a
        // menu reflects the board as it was when it was opened.
        AtomSelection selection = board.snapshot();

        int undoIcon = 0;
        int redoIcon = 0;
        // With atoms on the board, the element choices sit behind the Atom submenu; on an empty
        // board the common element buttons go straight onto the main bubble.
        if (selection.source.numAtoms() > 0) {
            addSubmenuItem(R.drawable.actions_main_atom, "Open the Atom submenu.", -7, true, false);
        } else {
            addCommonElementItems();
        }
        if (selection.getAtomCount() > 0) {
            addSubmenuItem(R.drawable.actions_main_bond, "Open the Bond submenu.", -8, true, false);
        }
        if (selection.source.numAtoms() > 0) {
            addSubmenuItem(R.drawable.actions_main_select, "Open the Select submenu.", -9, true, false);
        }
        // && binds tighter than ||, so the Move submenu appears with two or more atoms, or with at
        // least one atom plus a selection; for example, one atom with nothing selected gives no
        // Move button.
        if (selection.source.numAtoms() >= 2 || selection.source.numAtoms() > 0 && selection.getAtomCount() > 0) {
            addSubmenuItem(R.drawable.actions_main_move, "Open the Move submenu.", -10, true, false);
        }
        // Offered only when at most two atoms are selected, such as none, one atom or the two ends
        // of a bond.
        if (selection.getAtomCount() <= 2) {
            addSubmenuItem(R.drawable.actions_context_small_rings, "Open Small Rings submenu.", -11, true, false);
        }
        // Editing needs a single subject, either a current atom or a selection of exactly one
        // atom.
        if (selection.currentAtom > 0 || selection.getAtomCount() == 1) {
            addSubmenuItem(R.drawable.actions_main_edit, "Edit the current atom.", -1, false, false);
        }
        // undoIcon and redoIcon stay 0 when the board cannot undo or redo, and that 0 is still
        // passed to mapIds below.
        if (board.canUndo()) {
            undoIcon = addSubmenuItem(R.drawable.actions_main_undo, "Undo last change.", -2, false, false);
        }
        if (board.canRedo()) {
            redoIcon = addSubmenuItem(R.drawable.actions_main_redo, "Cancel last undo.", -3, false, false);
        }
        // Each of these buttons is added only if its dry run succeeds, so the returned ids can be
        // 0 and the grid may hold fewer buttons than there are calls.
        addCommandItem(R.drawable.actions_main_delete, "Delete selected atoms and bonds.", 1);
        int cutIcon = addCommandItem(R.drawable.actions_main_cut, "Copy selection to clipboard, and remove.", 3);
        int copyIcon = addCommandItem(R.drawable.actions_main_copy, "Copy selection to clipboard.", 4);

        addCommandItem(R.drawable.actions_main_paste, "Paste clipboard contents.", 7);
        int plusIcon = addValueItem(R.drawable.actions_atom_plus, "Increase the atom charge.", 14, Integer.valueOf(1));
        int minusIcon = addValueItem(R.drawable.actions_atom_minus, "Decrease the atom charge.", 14, Integer.valueOf(-1));
        addValueItem(R.drawable.actions_bond_zero, "Create or set bonds to zero-order.", 17, Integer.valueOf(0));
        addValueItem(R.drawable.actions_bond_one, "Create or set bonds to single.", 17, Integer.valueOf(1));
        addValueItem(R.drawable.actions_bond_two, "Create or set bonds to double.", 17, Integer.valueOf(2));
        addValueItem(R.drawable.actions_bond_three, "Create or set bonds to triple.", 17, Integer.valueOf(3));
        addValueItem(R.drawable.actions_bond_four, "Create or set bonds to quadruple.", 17, Integer.valueOf(4));
        addValueItem(R.drawable.actions_bond_up, "Create or set bonds to inclined.", 18, Integer.valueOf(1));
        addValueItem(R.drawable.actions_bond_down, "Create or set bonds to declined.", 18, Integer.valueOf(2));
        addValueItem(R.drawable.actions_bond_squig, "Create or set bonds to unknown stereochemistry.", 18, Integer.valueOf(3));
        addCommandItem(R.drawable.actions_bond_switch, "Cycle through likely bond geometries.", 20);
        addCommandItem(R.drawable.actions_bond_add_two, "Add two new bonds to the subject atom.", 21);
        addCommandItem(R.drawable.actions_bond_insert, "Insert a methylene into the subject bond.", 22);
        addCommandItem(R.drawable.actions_move_join, "Overlapping atoms will be joined as one.", 23);
        // Each call pairs two opposite actions, such as undo and redo, cut and copy, or charge up
        // and charge down.
        mapIds(undoIcon, redoIcon);
        mapIds(cutIcon, copyIcon);
        mapIds(plusIcon, minusIcon);
    }

    // Submenu constructor (called from onButtonClick()).

    private SketchMenu(DrawActivity activity, int submenuType)
    {
        super(activity, activity.getBubbles());
        this.activity = activity;
        // submenuType follows the negative command numbers in onButtonClick: -7 to -11 give types
        // 1 to 5, and -101 to -106 give types 6 to 11.
        if (submenuType == 1) {
            addCommonElementItems();
        } else if (submenuType == 2) {
            addCommandItem(R.drawable.actions_bond_connect, "Connect selected atoms, by proximity.", 15);
            addCommandItem(R.drawable.actions_bond_disconnect, "Disconnect selected atoms.", 16);
            addValueItem(R.drawable.actions_bond_linear, "Apply linear geometry.", 19, Integer.valueOf(0));
            addValueItem(R.drawable.actions_bond_trigonal, "Apply trigonal geometry.", 19, Integer.valueOf(2));
            addValueItem(R.drawable.actions_bond_tetra1, "Apply tetrahedral geometry #1.", 19, Integer.valueOf(3));
            addValueItem(R.drawable.actions_bond_tetra2, "Apply tetrahedral geometry #2.", 19, Integer.valueOf(4));
            addValueItem(R.drawable.actions_bond_sq_plan, "Apply square planar geometry.", 19, Integer.valueOf(5));
            addValueItem(R.drawable.actions_bond_octa1, "Apply octahedral geometry #1.", 19, Integer.valueOf(8));
            addValueItem(R.drawable.actions_bond_octa2, "Apply octahedral geometry #2.", 19, Integer.valueOf(9));
        } else if (submenuType == 3) {
            // These selection items pass keepOpen true, so the bubble stays up and the user can
            // apply several selection steps in a row.
            addCheckedItem(R.drawable.actions_selection_toggle, "Toggle selection of current.", 31, Integer.valueOf(1), true);
            addCommandItem(R.drawable.actions_selection_uncurrent, "Undefine current object.", 12);
            addCommandItem(R.drawable.actions_main_sel_all, "Select all atoms.", 8);
            addCommandItem(R.drawable.actions_main_sel_none, "Clear selection.", 9);
            int prevIcon = addCheckedItem(R.drawable.actions_main_sel_prev, "Select previous connected component.", 10, Integer.valueOf(-1), true);
            int nextIcon = addCheckedItem(R.drawable.actions_main_sel_next, "Select next connected component.", 10, Integer.valueOf(1), true);
            addCheckedItem(R.drawable.actions_main_sel_side, "Select alternate side of current atom or bond.", 11, null, true);
            addCheckedItem(R.drawable.actions_selection_cur_element, "Select all atoms of current element type.", 31, Integer.valueOf(2), true);
            int growIcon = addCheckedItem(R.drawable.actions_selection_grow, "Add adjacent atoms to selection.", 31, Integer.valueOf(3), true);
            int shrinkIcon = addCheckedItem(R.drawable.actions_selection_shrink, "Unselect exterior atoms.", 31, Integer.valueOf(4), true);
            addCheckedItem(R.drawable.actions_selection_chain, "Extend selection to non-ring atoms.", 31, Integer.valueOf(5), true);
            addCheckedItem(R.drawable.actions_selection_sm_ring, "Extend selection to small rings.", 31, Integer.valueOf(6), true);
            addCheckedItem(R.drawable.actions_selection_ring_blk, "Extend selection to ring blocks.", 31, Integer.valueOf(7), true);
            // Zoom buttons skip the dry run and keep the bubble open, so they are always shown and
            // can be pressed again while viewing the result.
            addSubmenuItem(R.drawable.actions_main_zoom_fit, "Show whole diagram onscreen.", -4, false, true);
            int outIcon = addSubmenuItem(R.drawable.actions_main_zoom_out, "Zoom out.", -5, false, true);
            int inIcon = addSubmenuItem(R.drawable.actions_main_zoom_in, "Zoom in.", -6, false, true);
            addCommandItem(R.drawable.actions_atom_inline, "Convert selected atom group to an inline abbreviation.", 34);
            addCommandItem(R.drawable.actions_atom_formula, "Convert selected atom group to an inline formula.", 35);
            mapIds(prevIcon, nextIcon);
            mapIds(growIcon, shrinkIcon);
            mapIds(outIcon, inIcon);
        } else if (submenuType == 4) {
            int upSmallIcon = addCheckedItem(R.drawable.actions_move_up, "Move subject atoms up slightly.", 24, Integer.valueOf(1), true);
            int downSmallIcon = addCheckedItem(R.drawable.actions_move_down, "Move subject atoms down slightly.", 24, Integer.valueOf(2), true);
            int leftSmallIcon = addCheckedItem(R.drawable.actions_move_left, "Move subject atoms slightly to the left.", 24, Integer.valueOf(3), true);
            int rightSmallIcon = addCheckedItem(R.drawable.actions_move_right, "Move subject atoms slightly to the right.", 24, Integer.valueOf(4), true);
            int upBigIcon = addCheckedItem(R.drawable.actions_move_up_lots, "Move subject atoms up somewhat.", 25, Integer.valueOf(1), true);
            int downBigIcon = addCheckedItem(R.drawable.actions_move_down_lots, "Move subject atoms down somewhat.", 25, Integer.valueOf(2), true);
            int leftBigIcon = addCheckedItem(R.drawable.actions_move_left_lots, "Move subject atoms somewhat to the left.", 25, Integer.valueOf(3), true);
            int rightBigIcon = addCheckedItem(R.drawable.actions_move_right_lots, "Move subject atoms somewhat to the right.", 25, Integer.valueOf(4), true);
            int upHugeIcon = addCheckedItem(R.drawable.actions_move_up_far, "Move subject atoms far up.", 26, Integer.valueOf(1), true);
            int downHugeIcon = addCheckedItem(R.drawable.actions_move_down_far, "Move subject atoms far down.", 26, Integer.valueOf(2), true);
            int leftHugeIcon = addCheckedItem(R.drawable.actions_move_left_far, "Move subject atoms far to the left.", 26, Integer.valueOf(3), true);
            int rightHugeIcon = addCheckedItem(R.drawable.actions_move_right_far, "Move subject atoms far to the right.", 26, Integer.valueOf(4), true);
            // Rotation arguments are Floats in degrees; a positive value is counter-clockwise, as
            // the tooltips state.
            int rotPosOneIcon = addCheckedItem(R.drawable.actions_move_rot_p01, "Rotate 1\u00b0 counter-clockwise.", 29, Float.valueOf(1.0F), true);
            int rotNegOneIcon = addCheckedItem(R.drawable.actions_move_rot_m01, "Rotate 1\u00b0 clockwise.", 29, Float.valueOf(-1.0F), true);
            int rotPosFiveIcon = addCheckedItem(R.drawable.actions_move_rot_p05, "Rotate 5\u00b0 counter-clockwise.", 29, Float.valueOf(5.0F), true);
            int rotNegFiveIcon = addCheckedItem(R.drawable.actions_move_rot_m05, "Rotate 5\u00b0 clockwise.", 29, Float.valueOf(-5.0F), true);
            int rotPosFifteenIcon = addCheckedItem(R.drawable.actions_move_rot_p15, "Rotate 15\u00b0 counter-clockwise.", 29, Float.valueOf(15.0F), true);
            int rotNegFifteenIcon = addCheckedItem(R.drawable.actions_move_rot_m15, "Rotate 15\u00b0 clockwise.", 29, Float.valueOf(-15.0F), true);
            int rotPosThirtyIcon = addCheckedItem(R.drawable.actions_move_rot_p30, "Rotate 30\u00b0 counter-clockwise.", 29, Float.valueOf(30.0F), true);
            int rotNegThirtyIcon = addCheckedItem(R.drawable.actions_move_rot_m30, "Rotate 30\u00b0 clockwise.", 29, Float.valueOf(-30.0F), true);
            int flipLeftRightIcon = addCheckedItem(R.drawable.actions_move_hflip, "Flip subject atoms horizontally.", 27, Boolean.FALSE, true);
            int flipUpDownIcon = addCheckedItem(R.drawable.actions_move_vflip, "Flip subject atoms vertically.", 27, Boolean.TRUE, true);
            // 0.9090909 is 1/1.1, so pressing shrink after grow gives 1.1 × 0.9090909 ≈ 1.0 and
            // restores the original bond length.
            int shrinkIcon = addCheckedItem(R.drawable.actions_move_shrink, "Decrease subject bond distances.", 28, Float.valueOf(0.9090909F), true);
            int growIcon = addCheckedItem(R.drawable.actions_move_grow, "Increase subject bond distances.", 28, Float.valueOf(1.1F), true);
            mapIds(upSmallIcon, downSmallIcon);
            mapIds(leftSmallIcon, rightSmallIcon);
            mapIds(upBigIcon, downBigIcon);
            mapIds(leftBigIcon, rightBigIcon);
            mapIds(upHugeIcon, downHugeIcon);
            mapIds(leftHugeIcon, rightHugeIcon);
            mapIds(rotPosOneIcon, rotNegOneIcon);
            mapIds(rotPosFiveIcon, rotNegFiveIcon);
            mapIds(rotPosFifteenIcon, rotNegFifteenIcon);
            mapIds(rotPosThirtyIcon, rotNegThirtyIcon);
            mapIds(flipLeftRightIcon, flipUpDownIcon);
            mapIds(shrinkIcon, growIcon);
        } else if (submenuType == 5) {
            addRingItems();
        } else if (submenuType == 6) {
            addElementItems(ElementMenu.sBlockElements);
        } else if (submenuType == 7) {
            addElementItems(ElementMenu.pBlockElements);
        } else if (submenuType == 8) {
            addElementItems(ElementMenu.dBlockElements);
        } else if (submenuType == 9) {
            addElementItems(ElementMenu.fBlockElements);
        } else if (submenuType == 10) {
            addElementItems(ElementMenu.nobleGases);
        } else if (submenuType == 11) {
            addElementItems(ElementMenu.rGroupLabels);
        }
    }

    // Adds a button that performs some action.

    private int addCommandItem(int iconId, String tooltip, int commandId)
    {
        return addCheckedItem(iconId, tooltip, commandId, null, false);
    }

    // Adds a button that performs some action.

    private int addValueItem(int iconId, String tooltip, int commandId, Object argument)
    {
        return addCheckedItem(iconId, tooltip, commandId, argument, false);
    }

    // Adds an action button, but only if the action is valid.

    private int addCheckedItem(int iconId, String tooltip, int commandId, Object argument, boolean keepOpen)
    {
        // Stays 0 when the command is rejected, so callers get 0 instead of an id for buttons that
        // were never added.
        int itemIndex = 0;
        final BoardView board = activity.getBoard();
        AtomSelection selection = board.snapshot();
        // perform(false) is a trial run that only reports whether the command would succeed for
        // this selection and argument; each button takes a new snapshot.
        Command command = new Command(activity, commandId, selection, argument);
        if (command.perform(false)) {
            // Ids are 1-based and sequential: the fourth button added gets 3 + 1 = 4, so an id
            // also gives the button's position in the grid.
            itemIndex = getButtonCount() + 1;
            addButtonWithHelp(itemIndex, iconId, tooltip);
            MenuItemEntry entry = new MenuItemEntry();
            entry.itemId = itemIndex;
            entry.command = commandId;
            entry.argument = argument;
            entry.keepOpen = keepOpen;
            items.add(entry);
        }
        return itemIndex;
    }

    // Adds a button without checking whether its action is valid.

    private int addSubmenuItem(int iconId, String tooltip, int commandId, boolean notched, boolean keepOpen)
    {
        // Submenu and local-action buttons have no Command to test, so they are always added and
        // always get a nonzero id.
        int itemIndex = getButtonCount() + 1;
        addButtonResource(itemIndex, iconId, tooltip, notched);
        MenuItemEntry entry = new MenuItemEntry();
        entry.itemId = itemIndex;
        entry.command = commandId;
        entry.argument = null;
        entry.keepOpen = keepOpen;
        items.add(entry);
        return itemIndex;
    }

    /**
     * Dry-runs command 13 with the symbol as argument and adds a text button only if it passes.
     * The entry always records command 13 with keepOpen false, whatever commandId and keepOpen are
     * passed in.
     */
    private int addElementItem(String symbol, String tooltip, int commandId, Object argument, boolean keepOpen)
    {
        int itemIndex = 0;
        final BoardView board = activity.getBoard();
        AtomSelection selection = board.snapshot();
        Command command = new Command(activity, 13, selection, argument);
        if (command.perform(false)) {
            itemIndex = getButtonCount() + 1;
            addTextButton(itemIndex, symbol, tooltip);
            MenuItemEntry entry = new MenuItemEntry();
            entry.itemId = itemIndex;
            entry.command = 13;
            entry.argument = argument;
            entry.keepOpen = false;
            items.add(entry);
        }
        return itemIndex;
    }

    // Ring templates.

    public static final int[] ringSizes = {
        6,6,5,5,7,8,3,4
    };
    public static boolean[] aromaticFlags = new boolean[]{
        false,true,false,true,false,false,false,false
    };
    private static ArrayList ringTemplates = new ArrayList();

    public static Molecule buildRingTemplate(int count, boolean doubleBonds, float rotationRadians)
    {
        // Create polygonal ring(s).
        Molecule model = new Molecule();
        // Fraction of a full turn between neighbouring atoms, such as 1/6 for a hexagon; it is
        // multiplied by 2π for each atom's angle.
        float angleInc = 1.0F / count;
        float rotation = 0;
        // Starting angle in radians: π/4 for a square and π/8 for an octagon, otherwise π/2, which
        // puts one atom straight up (+y).
        if (count == 4) {
            rotation = 0.7853982F;
        } else if (count == 8) {
            rotation = 0.3926991F;
        } else {
            rotation = 1.5707964F;
        }
        float radiusScale = 1.5F;
        // Circumradius for a polygon with sides of 1.5: radius = 1.5 / (2·sin(π/count)); for a
        // hexagon sin(π/6) = 0.5, so radius = 1.5.
        float radiusDenominator = 2.0F * FloatMath.sin(3.1415927F * angleInc);
        float radius = radiusScale / radiusDenominator;
        float rotationOffset = 0.0F;
        for (int j = 0; j < count; j++) {
            float angle = j * 2 * 3.1415927F * angleInc + rotationOffset + rotation;
            float x = radius * FloatMath.cos(angle);
            float y = radius * FloatMath.sin(angle);
            model.addAtom("C", x, y);
        }
        for (int j = 0; j < count; ++j) {
            int a = j + 1;
            // Atoms are referenced by 1-based index; the last bond wraps back to atom 1 to close
            // the ring, for example 6–1 in a hexagon.
            int b = j < count - 1 ? j + 2 : 1;
            // With doubleBonds, odd j gets a double bond: a hexagon gets 2–3, 4–5 and 6–1, which
            // alternate; a five-membered ring gets 2–3 and 4–5.
            int order = doubleBonds && (j & 1) == 1 ? 2 : 1;
            model.addBond(a, b, order);
        }
        return model;
    }

    private void addElementItems(String[] labels)
    {
        for (int ii = 0; ii < labels.length; ii++) {
            String tooltip = "Change subject atoms to " + labels[ii];
            addElementItem(labels[ii], tooltip, 13, labels[ii], false);
        }
    }

    // Creates the central buttons for the initial diagram editor.

    private void addCommonElementItems()
    {
        addElementItem("C", "Change subject atoms to C", 13, "C", false);
        addElementItem("N", "Change subject atoms to N.", 13, "N", false);
        addElementItem("O", "Change subject atoms to O.", 13, "O", false);
        addElementItem("P", "Change subject atoms to P.", 13, "P", false);
        addElementItem("S", "Change subject atoms to S.", 13, "S", false);
        addElementItem("H", "Change subject atoms to H.", 13, "H", false);
        addElementItem("F", "Change subject atoms to F.", 13, "F", false);
        addElementItem("Cl", "Change subject atoms to Cl.", 13, "Cl", false);
        addElementItem("Br", "Change subject atoms to Br.", 13, "Br", false);
        addElementItem("I", "Change subject atoms to I.", 13, "I", false);
        addSubmenuItem(R.drawable.actions_atom_abbrev, "Open list of common labels.", -106, true, false);
        addSubmenuItem(R.drawable.actions_atom_sblock, "Open list of s-block elements.", -101, true, false);
        addSubmenuItem(R.drawable.actions_atom_pblock, "Open list of p-block elements.", -102, true, false);
        addSubmenuItem(R.drawable.actions_atom_dblock, "Open list of d-block elements.", -103, true, false);
        addSubmenuItem(R.drawable.actions_atom_fblock, "Open list of f-block elements.", -104, true, false);
        addSubmenuItem(R.drawable.actions_atom_noble, "Open list of noble elements.", -105, true, false);
    }

    // Creates the ring items in the submenu.

    private void addRingItems()
    {
        // Create polygonal rings only once.
        for (int ntemplate = ringTemplates.size(); ntemplate < ringSizes.length; ntemplate++) {
            // ringTemplates is static and lives beyond one menu, so starting the loop at its
            // current size builds only the missing templates, in ringSizes order.
            ringTemplates.add(buildRingTemplate(ringSizes[ntemplate], aromaticFlags[ntemplate], 0.0F));
        }

        // Create a small bitmap for each polygonal ring.
        RenderParams params = RenderParams.createDefault();
        // Scales the drawing to fit the icon, at 12 pixels per unit times the display scale, so a
        // hexagon with radius 1.5 spans about 36 scaled pixels.
        params.pixelsPerUnit = 12.0F * PaintUtils.scale;
        RenderOptions labelOptions = new RenderOptions();

        for (int ii = 0; ii < ringTemplates.size(); ii++) {
            Molecule model = (Molecule) ringTemplates.get(ii);
            // Each ring becomes a bitmap icon of iconSize by iconSize, and these buttons skip the
            // Command dry run.
            Bitmap bm = LabelRenderer.renderToBitmap(model, params, labelOptions, iconSize, iconSize);
            int itemIndex = getButtonCount() + 1;
            addButtonItem(itemIndex, bm, "Attach ring to structure.", false);
            MenuItemEntry entry = new MenuItemEntry();
            entry.itemId = itemIndex;
            entry.command = -201;
            // Stores the template's index (autoboxed) instead of the Molecule itself;
            // onButtonClick unboxes it and reads ringTemplates again.
            entry.argument = ii;
            entry.keepOpen = false;
            items.add(entry);
        }

        // Map the ring buttons to each other.
        for (int i = 0; i < ringTemplates.size() - 1; i += 2) {
            // Ring buttons are the first buttons in this submenu, so template i has id i + 1;
            // eight templates give the pairs (1,2), (3,4), (5,6) and (7,8).
            int b1 = i + 1;
            int b2 = i + 2;
            mapIds(b1, b2);
        }
    }

    // Executes a command when the user presses on a bubble item.

    @Override
    public final void onButtonClick(int id)
    {
        // Linear search for the pressed id; the break after the first match means only one entry
        // ever runs per click.
        for (int ii = 0; ii < items.size(); ii++) {
            MenuItemEntry entry = (MenuItemEntry) items.get(ii);
            if (entry.itemId == id) {
                // Buttons without keepOpen close the pending bubble before their action runs, so
                // results and submenus appear without it.
                if (!entry.keepOpen) {
                    activity.getBubbles().removePendingBubble();
                }
                final BoardView board = activity.getBoard();
                final BubbleContainer bubble = activity.getBubbles();
                SketchMenu submenu = null;
                if (entry.command > 0) {

                    // Perform a document command.
                    bubble.removeTooltip();
                    // A new snapshot is taken here because the board may have changed since the
                    // menu was built, for example through keepOpen buttons.
                    AtomSelection selection = board.snapshot();
                    Command command = new Command(activity, entry.command, selection, entry.argument);
                    // Hand the bubble's position, as converted by the board, to the command.
                    command.setPosition(board.toBoardX(getFixedWidth()), board.toBoardY(getFixedHeight()));

                    // perform(true) applies the command; on success its result selection, if any,
                    // decides what the board shows next.
                    if (command.perform(true)) {
                        AtomSelection newSelection = command.getResult();
                        if (newSelection != null) {
                            // The result of command 7 is not restored to the board; its molecule
                            // is handed to TemplateMenu.startFuse, together with this menu.
                            if (entry.command == 7) {
                                TemplateMenu.startFuse(activity, this, newSelection.source, null);
                            } else if (entry.command == 34) {
                                // The result of command 34 is not applied to the board.
                            } else {
                                // Replaces the board's state with the command's resulting
                                // structure and selection.
                                board.restoreState(newSelection);
                            }
                        }
                        // A message is shown as a tooltip after success (flag false) and after
                        // failure (flag true); blank messages produce no tooltip.
                        if (GeometryUtil.notBlank(command.getMessage())) {
                            bubble.showTooltip(command.getMessage(), false);
                        }
                    } else {
                        if (GeometryUtil.notBlank(command.getMessage())) {
                            bubble.showTooltip(command.getMessage(), true);
                        }
                    }
                } else if (entry.command == -1) {
                    activity.editCurrentAtom();
                } else if (entry.command == -2) {
                    // Checked again because undo or redo may have become unavailable since the
                    // menu was built.
                    if (board.canUndo()) {
                        board.undo();
                    }
                } else if (entry.command == -3) {
                    if (board.canRedo()) {
                        board.redo();
                    }
                } else if (entry.command == -4) {
                    board.fitToContent();
                } else if (entry.command == -5) {
                    board.zoomOut();
                } else if (entry.command == -6) {
                    board.zoomIn();
                } else if (entry.command == -201) {
                    // Unboxes the index stored by addRingItems and looks up the cached template,
                    // which is then passed to startFuse with no menu.
                    int index = (Integer) entry.argument;
                    Molecule model = (Molecule) ringTemplates.get(index);
                    TemplateMenu.startFuse(activity, null, model, null);
                } else if (entry.command == -7) {
                    submenu = new SketchMenu(activity, 1);
                } else if (entry.command == -8) {
                    submenu = new SketchMenu(activity, 2);
                } else if (entry.command == -9) {
                    submenu = new SketchMenu(activity, 3);
                } else if (entry.command == -10) {
                    submenu = new SketchMenu(activity, 4);
                } else if (entry.command == -11) {
                    submenu = new SketchMenu(activity, 5);
                } else if (entry.command == -101) {
                    submenu = new SketchMenu(activity, 6);
                } else if (entry.command == -102) {
                    submenu = new SketchMenu(activity, 7);
                } else if (entry.command == -103) {
                    submenu = new SketchMenu(activity, 8);
                } else if (entry.command == -104) {
                    submenu = new SketchMenu(activity, 9);
                } else if (entry.command == -105) {
                    submenu = new SketchMenu(activity, 10);
                } else if (entry.command == -106) {
                    submenu = new SketchMenu(activity, 11);
                }
                // A submenu whose dry runs all failed has no buttons and is not shown; otherwise
                // it takes this bubble's size and becomes the pending bubble.
                if (submenu != null && submenu.getButtonCount() > 0) {
                    submenu.setFixedSize(getFixedWidth(), getFixedHeight());
                    bubble.showPendingBubble(submenu);
                }
                break;
            }
        }
    }
}
