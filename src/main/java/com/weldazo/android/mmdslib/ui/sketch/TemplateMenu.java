package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.molprime.R;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.CandidateGenerator;
import com.weldazo.android.mmdslib.layout2.LayoutState;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.ButtonGridView;

/**
 * Panel of options shown while a template structure is displayed over the
 * canvas. The current template can be accepted, or the previous and next
 * candidates can be shown when more than one is available.
 */
public final class TemplateMenu extends ButtonGridView {

    private CandidateGenerator candidates;
    private DrawActivity activity;

    /**
     * Create a new menu to manage the current generated template.
     *
     * @param activity context from which menu items can be executed
     * @param candidates generated candidate templates
     */
    public TemplateMenu(DrawActivity activity, CandidateGenerator candidates) {
        // The bubble container is the same one that later shows and dismisses this menu.
        super(activity, activity.getBubbles());
        this.activity = activity;

        this.candidates = candidates;

        // direct template usage
        Molecule markedTemplate = candidates.getMarkedTemplate();

        if (markedTemplate != null) {
            for (int i = 1; i <= markedTemplate.atomCount(); i++) {
                markedTemplate.atomLabel(i).equals("X");
            }
        }

        // accept the template
        addButtonWithHelp(1, R.drawable.actions_generic_accept, "Accept the template geometry.");

        // previous and next templates
        if (candidates.getCandidateCount() > 1) {

            // Indices 2 and 3 must match the branches in onButtonClick. These buttons exist only
            // when there is more than one candidate to step through.
            addButtonWithHelp(2, R.drawable.actions_template_prev, "Previous template geometry.");
            addButtonWithHelp(3, R.drawable.actions_template_next, "Next template geometry.");
        }

        // refresh the trace
        LayoutState layout = candidates.getSelected();
        // The board shows the selected candidate's 'after' geometry from the start, so the first
        // candidate is visible before any button is pressed.
        activity.getBoard().setTrace(layout.after,layout.firstIndices,layout.secondIndices);
    }

    /**
     * Starts the asynchronous search for fused structures based on the current
     * board selection; the results are shown in a new template menu.
     *
     * @param activity  activity which called the template search
     * @param panel     panel disabled while the search runs (may be null)
     * @param molecule  template molecule to fuse
     * @param label     label passed on to the candidate generator
     */
    public static void startFuse(
            DrawActivity activity,
            ButtonGridView panel,
            Molecule molecule,
            String label) {
        // selection snapshot
        AtomSelection selection = activity.getBoard().snapshot();
        // asynchronous generation callback
        FuseTask task = new FuseTask(activity, panel, selection, molecule, label);
        task.execute();
    }

    /**
     * Handles the accept, previous and next buttons.
     *
     * @param index button index
     */
    @Override
    public void onButtonClick(int index) {
        if (index == 1) { // accept

            // template geometry
            Molecule template = candidates.getSelected().before;

            // setup the new selection
            AtomSelection selection = new AtomSelection(template.atomCount());
            // Zero in currentAtom and currentBond means no anchor atom and no bond. Flags start all
            // false and have one entry per template atom.
            selection.source = template;
            selection.currentAtom = 0;
            selection.currentBond = 0;
            selection.flags = GeometryUtil.newFlags(false, template.atomCount());

            // molecule currently on the board
            Molecule board = activity.getMolecule();

            // manual selection 'overrides' user indicated placement
            int anchorAtom = candidates.getSelected().anchorAtom;

            // Board atom positions are mapped onto the template by nearest position. Indices are
            // 1-based, and a result of 0 means no atom was matched.
            BoardView boardView = activity.getBoard();
            int selectedIndex = boardView.getSelection();
            int currentBond = boardView.getCurrentBond();

            // single anchor atom for the template structure
            if (anchorAtom > 0) {
                // A positive anchorAtom takes precedence over the user's selected atom as the
                // anchor.
                selection.currentAtom = anchorAtom;
            }
            else if (selectedIndex > 0) {
                // anchor atom user-selected location
                selection.currentAtom = GeometryUtil.nearestAtom(
                        template, board.atomX(selectedIndex), board.atomY(selectedIndex));
            }

            // binding specified
            if (currentBond > 0) {
                int first = GeometryUtil.nearestAtom(
                        template, board.atomX(board.bondFirst(currentBond)), board.atomY(board
                                .bondFirst(currentBond)));
                int second = GeometryUtil.nearestAtom(
                        template, board.atomX(board.bondSecond(currentBond)), board.atomY(board
                                .bondSecond(currentBond)));

                // The bond is set only when both board bond ends map onto template atoms.
                if (first > 0 && second > 0) {
                    selection.currentBond = template.bondIndex(first, second);
                }
            }

            // flag the template atoms nearest to the checked board atoms
            for (int i = 1; i <= board.atomCount(); i++) {

                if (boardView.isChecked(i)) {
                    int nearest = GeometryUtil.nearestAtom(
                            template, board.atomX(i), board.atomY(i));

                    if (nearest > 0) {
                        // Atom indices are 1-based but the flags array is 0-based, so template
                        // atom 3 sets flags[2].
                        selection.flags[nearest - 1] = true;
                    }
                }
            }

            // apply the command to the canvas state
            boardView.restoreState(selection);

            // The menu is dismissed only after the chosen geometry has been applied to the board.
            activity.getBubbles().dismissTopBubble();
        }
        // view previous template
        else if (index == 2) {
            // After every shift the trace must be redrawn, because the board shows whichever
            // candidate is selected.
            candidates.shiftSelection(-1);

            // refresh the displayed trace
            LayoutState layout = candidates.getSelected();
            activity.getBoard().setTrace(layout.after,layout.firstIndices,layout.secondIndices);
        }
        // view next template
        else if (index == 3) {
            candidates.shiftSelection(1);

            // refresh the displayed trace
            LayoutState layout = candidates.getSelected();
            activity.getBoard().setTrace(layout.after,layout.firstIndices,layout.secondIndices);
        }

    }

    /**
     * Clears the trace over the board when the menu is dismissed.
     */
    @Override
    public void onDismiss() {
        super.onDismiss();
        // The trace is cleared whenever the menu is dismissed, so no drawing is left behind from
        // an earlier menu.
        activity.getBoard().clearTrace();
    }

}
