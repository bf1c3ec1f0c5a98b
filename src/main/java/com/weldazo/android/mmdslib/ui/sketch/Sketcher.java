/*
 * Runs the structure drawing tutorial on top of GestureHandler's board handling. onEnter reads the
 * tutorial table from a raw resource, finds its columns by header name and loads row 0. Each
 * loadStep turns one row into a board molecule, a numeric actionCode, expected atom, bond or
 * selection subjects, and a caption. Gesture and menu callbacks call checkSelection, which
 * compares the board snapshot with those expectations and shows a hint tooltip on mismatch; when
 * it passes and the callback fits the step's actionCode, advance loads the next row. onEnter must
 * run first, since the other methods read the table and column indices it sets.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.weldazo.android.mmdslib.AppState;
import com.weldazo.android.mmdslib.datasheet.Table;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.CandidateGenerator;
import com.weldazo.android.mmdslib.layout2.LayoutState;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.molprime.R;

import java.io.IOException;

public class Sketcher extends GestureHandler {
	private Table tutorial;
	/**
	 * Column indices in tutorial, looked up by header name in onEnter.
	 */
	private int moleculeColumn;
	private int subjectColumn;
	private int actionColumn;
	private int instructionsColumn;
	private int fuse1Column;
	private int fuse2Column;
	private int stepIndex;
	/**
	 * Action code of the current step: 1 TemplateC6, 2 TemplateC5pi, 3 BondSingle, 4 BondDouble, 5
	 * AtomN, 6 ContextO, 7 ContextN, 8 GestureBond, 0 unknown.
	 */
	private int actionCode;
	/**
	 * Expected subjects for checkSelection; expectedAtom and expectedBond use 0 for none, and
	 * expectedSelection is null when the step names no atom list.
	 */
	private int[] expectedSelection;
	private int[] expectedAtoms;
	private int[] expectedBonds;
	private int expectedAtom;
	private int expectedBond;

	/**
	 * Loads one tutorial row into the board, the bubbles and the expectation fields; also used to
	 * reload the current step.
	 */
	private void loadStep(int stepIndex) {
		this.stepIndex = stepIndex;
		BoardView board = activity.getBoard();

		// Apply the structure.
		Molecule current = tutorial.getStructure(stepIndex, moleculeColumn);
		if (current == null) {
			current = new Molecule();
		}
		board.setBoard(current, false);
		// Drops any template preview left by the previous step.
		board.clearTrace();

		// Find the intended action.
		String actionLabel = tutorial.getCellText(stepIndex, actionColumn);
		// The end action only records the finished flag in preferences; actionCode keeps the
		// previous step's value.
		if (GeometryUtil.isEndAction(actionLabel)) {
			SharedPreferences.Editor editor = AppState.preferences.edit();
			editor.putBoolean("finishedTutorial", true);
			editor.commit();
		} else if (actionLabel.equals("TemplateC6")) {
			actionCode = 1;
		} else if (actionLabel.equals("TemplateC5pi")) {
			actionCode = 2;
		} else if (actionLabel.equals("BondSingle")) {
			actionCode = 3;
		} else if (actionLabel.equals("BondDouble")) {
			actionCode = 4;
		} else if (actionLabel.equals("AtomN")) {
			actionCode = 5;
		} else if (actionLabel.equals("ContextO")) {
			actionCode = 6;
		} else if (actionLabel.equals("ContextN")) {
			actionCode = 7;
		} else if (actionLabel.equals("GestureBond")) {
			actionCode = 8;
		} else {
			// Unknown labels get code 0 and a warning in the log.
			actionCode = 0;
			GeometryUtil.logWarning("** unknown action: " + actionLabel);
		}

		// Reset before parsing so nothing from the previous step carries over.
		expectedSelection = null;
		expectedAtoms = null;
		expectedBonds = null;
		expectedBond = 0;
		expectedAtom = 0;

		// Find the expected subjects of the action.
		String subjects = tutorial.getCellText(stepIndex, subjectColumn);
		// Subject forms: "A3" gives expectedAtom 3, "B2" gives expectedBond 2, and "1,4,5" gives
		// expectedSelection {1, 4, 5}, which is also marked as atoms. An empty cell leaves every
		// expectation unset.
		if (subjects.length() > 0) {
			if (subjects.startsWith("A")) {
				expectedAtom = GeometryUtil.parseInt(subjects.substring(1), 0);
				expectedAtoms = new int[] { expectedAtom };
			} else if (subjects.startsWith("B")) {
				expectedBond = GeometryUtil.parseInt(subjects.substring(1), 0);
				expectedBonds = new int[] { expectedBond };
			} else {
				String choices[] = subjects.split(",");
				expectedSelection = new int[choices.length];
				for (int i = 0; i < choices.length; i++) {
					expectedSelection[i] = GeometryUtil.parseInt(choices[i], 0);
				}
				expectedAtoms = expectedSelection;
			}
		}
		board.setMarkedAtoms(expectedAtoms);
		board.setMarkedBonds(expectedBonds);

		// Display instructions as the board caption.
		String instructions = tutorial.getCellText(stepIndex, instructionsColumn);
		if (instructions != null) {
			// Steps are shown 1-based, so row 0 reads "Tutorial (step 1): ...".
			instructions = "Tutorial (step " + (stepIndex + 1) + "): " + instructions;
		}
		board.setCaption(instructions);

		BubbleContainer bubbles = activity.getBubbles();
		// Clears every bubble and the pending one so no menu from the previous step stays open.
		while (bubbles.getBubbleCount() > 0) {
			bubbles.dismissTopBubble();
		}
		bubbles.removePendingBubble();
		// Codes 1 to 5 open the step's action menu at once; codes 6 to 8 start from a context menu
		// or a bond gesture instead.
		if (actionCode == 1
				|| actionCode == 2
				|| actionCode == 3
				|| actionCode == 4
				|| actionCode == 5) {
			bubbles.showBubble(new ActionMenu(activity, actionCode));
			bubbles.restoreBubble();
		}
		board.fitToContent();
	}

	private void advance() {
		loadStep(stepIndex + 1);
	}

	/**
	 * Passes only if current atom and bond equal the expected ones and the selected atom indices
	 * equal expectedSelection element by element, so order counts: expected {1,4,5} matches
	 * selected {1,4,5} but not {4,1,5}.
	 */
	private boolean checkSelection() {
		AtomSelection subjects = activity.getBoard().snapshot();
		// No selected atoms becomes null, which counts as length 0 like a null expectedSelection
		// in the test below.
		int[] selected = subjects.hasAtoms() ? subjects.getAtomIndices() : null;
		boolean pass = true;
		if (subjects.currentAtom != expectedAtom || subjects.currentBond != expectedBond
				|| (expectedSelection == null ? 0 : expectedSelection.length) != (selected == null ? 0 : selected.length)) {
			pass = false;
		} else if (expectedSelection != null) {
			for (int i = 0; i < expectedSelection.length; i++) {
				if (expectedSelection[i] != selected[i]) {
					pass = false;
					break;
				}
			}
		}
		if (!pass) {
			String message;
			// Hints are tried in order: selection mismatches first, then current atom, then
			// current bond; "!" covers any case none of them names.
			if (GeometryUtil.count(selected) > 0 && GeometryUtil.count(expectedSelection) == 0) {
				message = "Clear selection by tapping away from the molecule.";
			} else if (GeometryUtil.count(selected) == 0 && GeometryUtil.count(expectedSelection) > 0) {
				message = "Select the indicated atoms first.";
			} else if (GeometryUtil.count(selected) > 0 && GeometryUtil.count(expectedSelection) > 0) {
				message = "Wrong atoms selected: tap away from molecule, try again.";
			} else if (subjects.currentAtom > 0 && expectedAtom == 0) {
				message = "Clear current atom by tapping away from the molecule.";
			} else if (subjects.currentAtom == 0 && expectedAtom > 0) {
				message = "Tap on the indicated atom.";
			} else if (subjects.currentAtom > 0 && expectedAtom > 0) {
				message = "Tap on the indicated atom to make it current.";
			} else if (subjects.currentBond > 0 && expectedBond == 0) {
				message = "Clear current bond by tapping away from the molecule.";
			} else if (subjects.currentBond == 0 && expectedBond > 0) {
				message = "Tap on the indicated bond.";
			} else if (subjects.currentBond > 0 && expectedBond > 0) {
				message = "Tap on the indicated bond to make it current.";
			} else {
				message = "!";
			}
			BubbleContainer bubbles = activity.getBubbles();
			bubbles.showTooltip(message, true);
		}
		return pass;
	}

	public Sketcher(DrawActivity activity) {
		super (activity);
	}

	/**
	 * Reads the tutorial and starts at row 0 after GestureHandler's own entry setup.
	 */
	@Override
	public final void onEnter() {
		super.onEnter();
		try {
			tutorial = GeometryUtil.readTable(activity.getResources().openRawResource(
					R.raw.sketcher_tutorial));
		} catch (IOException oops) {
			GeometryUtil.logError("Tutorial source not found.", oops);
		}

		// Index the columns of the tutorial steps.
		moleculeColumn = tutorial.indexOfColumn("Molecule");
		subjectColumn = tutorial.indexOfColumn("Subject");
		actionColumn = tutorial.indexOfColumn("Action");
		instructionsColumn = tutorial.indexOfColumn("Instructions");
		fuse1Column = tutorial.indexOfColumn("Fuse1");
		fuse2Column = tutorial.indexOfColumn("Fuse2");

		// Start with the first tutorial step.
		loadStep(0);
	}

	/**
	 * Always returns false, so the caller never leaves by itself: on the last row this closes with
	 * saving at once, otherwise a dialog lets Quit close with saving or Resume keep going.
	 * Example: with 10 rows, step index 9 closes at once.
	 */
	@Override
	public final boolean allowsSwitch() {
		// Before switching away: at the end of the tutorial, switch
		// silently; otherwise, confirm the decision to leave.
		if (stepIndex >= tutorial.getRowCount() - 1) {
			activity.close(true);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Exit structure drawing tutorial?");
			builder.setCancelable(true);
			builder.setPositiveButton("Quit", new QuitListener(this));
			builder.setNegativeButton("Resume", new ResumeListener(this));

			AlertDialog alert = builder.create();
			alert.show();
		}
		return false;
	}

	/**
	 * Reloading resets the board to the row's molecule and markers, dropping any partial edits.
	 */
	@Override
	public final void onLayoutChanged() {
		// Reload the current exercise.
		loadStep(stepIndex);
	}

	/**
	 * Only the context steps (6 and 7) open a CommandMenu, sized from the touch-down values downX0
	 * and downY0; other steps just point the user to the command bank.
	 */
	@Override
	protected final void showContextMenu() {
		BubbleContainer bubbles = activity.getBubbles();
		if (actionCode == 6 || actionCode == 7) {
			if (checkSelection()) {
				CommandMenu menu = new CommandMenu(activity, actionCode);
				menu.setHoldPressed(true);
				menu.setFixedSize(downX0, downY0);
				activity.getBubbles().showPendingBubble(menu);
			}
		} else {
			if (!bubbles.isBubbleShowing()) {
				bubbles.showTooltip("Hit the menu button to raise the command bank.", true);
			} else {
				bubbles.showTooltip("Use the command bank buttons on the bottom of the screen.", true);
			}
		}
	}

	@Override
	protected final void applyBondGesture() {
		// A correct bond gesture completes the step.
		if (checkSelection()) {
			// Other action codes accept a passing gesture without advancing.
			if (actionCode == 8) {
			   advance();
			}
		}
	}

	/**
	 * Called from CommandMenu when the animated label is pressed; advances on any action code once
	 * the check passes.
	 */
	public final void onAtomTapped() {
		if (checkSelection()) {
			advance();
		}
	}

	public final void onBondChosen() {
		if (checkSelection()) {
			advance();
		}
	}

	/**
	 * Code 1 builds a six-membered ring template, generates its rotations against an empty
	 * molecule, offers them in an ActionMenu and previews the selected layout; code 2 uses the
	 * tutorial's own fuse structures.
	 */
	public final void onRingChosen() {
		if (checkSelection()) {
			if (actionCode == 1) {
				Molecule template = SketchMenu.buildRingTemplate(6, false, 0f);
				CandidateGenerator candidates = new CandidateGenerator(new Molecule(), template, null);
				candidates.generateRotations();
				ActionMenu menu = new ActionMenu(activity, actionCode, candidates);
				activity.getBubbles().showBubble(menu);
				LayoutState current = candidates.getSelected();
				activity.getBoard().setTrace(current.after, current.firstIndices, current.secondIndices);
			} else if (actionCode == 2) {
				// Code 2 previews the Fuse1 structure; onTemplateNext then shows Fuse2.
				Molecule fuse = tutorial.getStructure(stepIndex, fuse1Column);
				activity.getBoard().setTrace(fuse, null, null);
				activity.getBubbles().showBubble(new ActionMenu(activity, actionCode, 3));
			}
		}
	}

	/**
	 * Template steps (codes 1 and 2) finish when the previewed template is accepted.
	 */
	public final void onTemplateAccepted() {
		if (checkSelection()) {
			if (actionCode == 1) {
				advance();
			} else if (actionCode == 2) {
				advance();
			}
		}
	}

	/**
	 * Passes 4 to the menu here where the Fuse1 preview passed 3.
	 */
	public final void onTemplateNext() {
		if (checkSelection()) {
			if (actionCode == 2) {
				Molecule fuse = tutorial.getStructure(stepIndex, fuse2Column);
				activity.getBoard().setTrace(fuse, null, null);
				activity.getBubbles().showBubble(new ActionMenu(activity, actionCode, 4));
			}
		}
	}
}
