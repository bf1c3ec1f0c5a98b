/*
 * A button grid of export actions for the drawing activity. One button runs a board command whose
 * help text describes a clipboard copy. The other builds a molecular formula from the board's
 * atoms and shows it with the molecular weight in a message. Button ids from the constructor
 * arrive in onButtonClick, and ids without a case do nothing.
 */
package com.weldazo.android.mmdslib.ui.sketch;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.AtomSelection;
import com.weldazo.android.mmdslib.layout2.Command;
import com.weldazo.android.mmdslib.layout2.Molecule;
import com.weldazo.android.mmdslib.ui.BubbleContainer;
import com.weldazo.android.mmdslib.ui.ButtonGridView;
import com.weldazo.android.mmdslib.ui.Messages;
import com.weldazo.android.molprime.R;

public final class ExportActions extends ButtonGridView {

	private DrawActivity activity;
	
	public ExportActions(DrawActivity activity) {
		super(activity, activity.getBubbles());
		this.activity = activity;
		addButtonWithHelp(5, R.drawable.actions_interop_copy_mol,
			"Copy to clipboard using MDL MOL format.");
		addButtonWithHelp(8, R.drawable.actions_interop_mfmw,
			"Display molecule formula and weight.");
		}
		
	@Override
	public final void onButtonClick(int id) {
		final BoardView board = activity.getBoard();
		final BubbleContainer bubble = activity.getBubbles();
		
		switch (id) {
			case 1 :
			case 2 :
			case 3 :
			case 4 :
				break;
			// Ids 5 and 6 both run a Command whose id equals the button id, over a snapshot of the
			// board.
			case 5 : // copy as MOL
			case 6 :
				AtomSelection sel = board.snapshot();
				int cmdId = (id == 5) ? 5 : 6;
				Command cmd = new Command(activity, cmdId, sel);
				boolean success = cmd.execute(true);
				String msg = cmd.getMessage();
				// A tooltip appears only when the command leaves a message, and it is flagged as
				// an error when execute returned false.
				if (msg != null)
					bubble.showTooltip(msg, !success);
				break;
			case 8 : // formula and weight
				Molecule input = board.getBoard();
				Molecule mol = input;
				// Atoms are numbered from 1. When any atom needs expansion, the board molecule is
				// duplicated first, so expandAtoms changes only the copy. The scan stops at the
				// first such atom.
				for (int i = 1; i <= mol.numAtoms(); i++) {
					if (GeometryUtil.atomNeedsExpansion(mol, i)) {
						mol = input.duplicate();
						GeometryUtil.expandAtoms(mol, false);
						break;
					}
				}
				
				// Carbon and hydrogen are only counted and leave an empty string in their slot,
				// while every other element keeps its symbol. Implicit hydrogens from
				// atomHydrogens are added for all atoms. For example, atoms C, C, O carrying 3, 2
				// and 1 hydrogens give C2, H6 and the slots "", "", "O".
				String[] symbols = new String[mol.numAtoms()];
				int carbonCount = 0;
				int hydrogenCount = 0;
				for (int i = 1; i <= mol.numAtoms(); i++) {
					hydrogenCount += mol.atomHydrogens(i);
					String symbol = mol.atomElement(i);
					symbols[i - 1] = "";
					if (symbol.equals("C"))
						carbonCount++;
					else if (symbol.equals("H"))
						hydrogenCount++;
					else
						symbols[i - 1] = symbol;
				}
				
				String[] sortedSymbols = GeometryUtil.copyOf(symbols);
				// Arrays above 50 entries are ordered through an index permutation. Shorter ones
				// use an in-place swap sort. In both cases empty strings sort first.
				if (symbols.length > 50) { // long lists: sort via index permutation
					int[] permut = GeometryUtil.sortIndices(symbols);
					for (int i = permut.length - 1; i >= 0; i--)
						sortedSymbols[i] = symbols[permut[i]];
				} else {
					// A swap moves the smaller string left and steps back one place, so it keeps
					// sinking until it is in order. The loop ends only when i reaches count-1. An
					// empty array gives count-1 = -1, so the loop is skipped.
					for (int i = 0, count = sortedSymbols.length; i < count - 1;) {
						if (sortedSymbols[i].compareTo(sortedSymbols[i + 1]) > 0) {
							String temp = sortedSymbols[i];
							sortedSymbols[i] = sortedSymbols[i + 1];
							sortedSymbols[i + 1] = temp;
							if (i > 0) i--; // backtrack
						} else {
							i++;
						}
					}
				}

				// Carbon comes first, then hydrogen, then the other symbols alphabetically, and a
				// count of 1 is omitted.
				StringBuffer formula = new StringBuffer();
				if (carbonCount > 0) formula.append("C");
				if (carbonCount > 1) formula.append(String.valueOf(carbonCount));
				if (hydrogenCount > 0) formula.append("H");
				if (hydrogenCount > 1) formula.append(String.valueOf(hydrogenCount));
				// Empty slots are skipped. A run of equal symbols is counted by advancing i, so
				// the outer i++ lands past the run. For example, "", "N", "O", "O" appends N then
				// O2.
				for (int i = 0; i < sortedSymbols.length; i++) {
					if (sortedSymbols[i].length() > 0) {
						int count = 1;
						while (i + 1 < sortedSymbols.length &&
									sortedSymbols[i].equals(sortedSymbols[i + 1])) {
							i++;
							count++;
						}
						formula.append(sortedSymbols[i]);
						if (count > 1) formula.append(String.valueOf(count));
					}
				}
				// The weight is taken from the unexpanded input molecule and printed as a float.
				double weight = GeometryUtil.molecularWeight(input);
				msg = "Formula: " + formula.toString() + "\n" +
						"Weight: " + ((float)weight);
				Messages.show(activity, msg);
				break;
			}
		}

	}
