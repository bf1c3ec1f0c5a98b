/*
 * Carries out one editing command of the drawing screen against an AtomSelection snapshot, chosen
 * by a numeric id. perform clears result and message, rejects a subject with no molecule, then
 * dispatches on id. Each handler checks its preconditions and calls fail with a tooltip text when
 * one is not met. When apply is true, it builds into result either an edited copy of the molecule
 * (through edited) or a change of the checks and current items (through selected). Shared helpers
 * turn the subject into atom lists and into boolean masks indexed by atom number minus one, and
 * the inline abbreviation finishes later, in a dialog callback.
 */
package com.weldazo.android.mmdslib.layout2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.ClipboardManager;
import android.widget.EditText;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.graph.Graph;
import com.weldazo.android.mmdslib.io.MolfileWriter;
import com.weldazo.android.mmdslib.ui.sketch.DrawActivity;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * One editing command of the drawing screen, run against a snapshot of the board (the subject).
 * perform(false) is a cheap test without side effects of whether the command applies now;
 * perform(true) carries it out. Both return success. The subject's molecule is never changed: edits
 * go to a copy, which getResult hands back for BoardView.restoreState (source null keeps the
 * molecule, currentAtom/currentBond below 0 keep the current atom/bond, flags null keeps the checks and
 * an empty array clears them). Results that change the drawing are active; selection changes keep
 * the subject's active flag. getResult is null when the board stays as it is.
 */
public final class Command {

	/** Nudge steps in model units, for ids 24 (small), 25 (medium) and 26 (large). */
	private static final float[] NUDGE_STEPS = {0.1f, 0.5f, 1.5f};

	/**
	 * Distance from an atom to the new atoms bonded to it, and the gap to the right of the drawing
	 * where a label is added when no position was given.
	 */
	private static final float BOND_LENGTH = 1.5f;

	/** Atoms closer than this overlap; the same test as AngleLayout.mergeOverlapping (which merges them). */
	private static final float MERGE_DISTANCE = 0.2f;

	/**
	 * Indexed by bond order 0 to 4 for the "already" failure message of setBonds.
	 */
	private static final String[] ORDER_NAMES = {"zero-order", "single", "double", "triple", "quadruple"};

	/**
	 * Indexed by style value; the messages only use 1 to 3, because setBonds rejects any other
	 * style.
	 */
	private static final String[] STYLE_NAMES = {"plain", "inclined", "declined", "unknown stereochemistry"};

	private final DrawActivity activity;
	private final int id;
	private final AtomSelection subject;
	private final Object arg;
	/**
	 * posX and posY count only once positioned is true. setLabel sets them itself when no position
	 * was given.
	 */
	private float posX = 0f;
	private float posY = 0f;
	private boolean positioned = false;
	/**
	 * result and message are reset at the start of every perform, so they only describe the last
	 * call.
	 */
	private AtomSelection result = null;
	private String message = null;

	public Command(DrawActivity activity, int id, AtomSelection subject) {
		this(activity, id, subject, null);
	}

	public Command(DrawActivity activity, int id, AtomSelection subject, Object arg) {
		this.activity = activity;
		this.id = id;
		this.subject = subject;
		this.arg = arg;
	}

	/** The long-press point in board coordinates; without it new atoms go to the origin. */
	public void setPosition(float x, float y) {
		posX = x;
		posY = y;
		positioned = true;
	}

	/** The new board state, or null when the board is unchanged. */
	public AtomSelection getResult() {
		return result;
	}

	/** Tooltip text, or null. */
	public String getMessage() {
		return message;
	}

	/** Same as perform. */
	public boolean execute(boolean apply) {
		return perform(apply);
	}

	public boolean perform(boolean apply) {
		// On a test run, and on commands that leave the board alone (such as copying), result
		// stays null.
		result = null;
		message = null;
		// Checked before the switch so that every handler can read subject.source without checking
		// it for null.
		if (subject == null || subject.source == null) {
			return fail("There is no structure to edit.");
		}
		switch (id) {
			case 1: return delete(apply);
			case 2: return clear(apply);
			case 3: return copySelection(apply, true);
			case 4: return copySelection(apply, false);
			case 5: return copyMolfile(apply);
			case 7: return paste(apply);
			case 8: return selectAll(apply, true);
			case 9: return selectAll(apply, false);
			// Without an argument, intArg(1) selects the next component.
			case 10: return selectComponent(apply, intArg(1));
			case 11: return selectOtherSide(apply);
			case 12: return unsetCurrent(apply);
			case 13: return setLabel(apply);
			case 14: return changeCharge(apply);
			case 15: return connect(apply);
			case 16: return disconnect(apply);
			case 17: return setBonds(apply, false);
			case 18: return setBonds(apply, true);
			case 19: return applyGeometry(apply);
			case 20: return cycleGeometry(apply);
			case 21: return addTwoBonds(apply);
			case 22: return insertMethylene(apply);
			case 23: return mergeAtoms(apply);
			case 24: case 25: case 26: return nudge(apply, NUDGE_STEPS[id - 24]);
			case 27: case 28: case 29: return transform(apply);
			// With no argument, intArg(0) gives mode 0, which ends in the unknown-change failure.
			case 31: return changeSelection(apply, intArg(0));
			case 32: return cycleBondOrder(apply);
			case 34: return inlineAbbreviation(apply);
			case 35: return inlineFormula(apply);
			default: return false; // 6 has no button, 30 and 33 are unused
		}
	}

	// ---- 1-5, 7: delete, clear and the clipboard

	/** A current bond on its own (no checks, no current atom) loses just the bond; otherwise the subject atoms go. */
	private boolean delete(boolean apply) {
		int[] atoms = subjectAtoms();
		if (atoms.length == 0) {
			return fail("Nothing is selected.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			// The lone current bond counts only when there are no checks and no current atom.
			// Otherwise subjectAtoms would give its two end atoms, and deleting those would remove
			// more than the bond.
			if (!subject.hasAtoms() && subject.currentAtom <= 0 && subject.currentBond > 0) {
				mol.removeBond(subject.currentBond);
			} else {
				removeAtoms(mol, mask(mol.numAtoms(), atoms));
			}
			// Atom and bond numbers may shift after removal, so the current atom and bond are
			// reset to 0 and the checks are cleared with an empty array.
			edited(mol, 0, 0, new boolean[0]);
		}
		return true;
	}

	private boolean clear(boolean apply) {
		if (subject.source.numAtoms() == 0) {
			return fail("The diagram is already empty.");
		}
		if (apply) {
			// An empty array rather than null, so the old checks are cleared along with the atoms.
			edited(new Molecule(), 0, 0, new boolean[0]);
		}
		return true;
	}

	/** Puts the subject atoms, as native text, on the clipboard; a cut then deletes them. */
	private boolean copySelection(boolean apply, boolean cut) {
		int[] atoms = subjectAtoms();
		if (atoms.length == 0) {
			return fail("Nothing is selected.");
		}
		if (!apply) {
			return true;
		}
		Molecule mol = subject.source.copy();
		boolean[] chosen = mask(mol.numAtoms(), atoms);
		// The clipboard gets the subset's toString text, which clipboardMolecule later reads back
		// through Molecule.parse.
		if (!putClipboard(subset(mol, chosen).toString())) {
			return fail("The clipboard is not available.");
		}
		// The message is set before the cut, so copy and cut both report it, e.g. "3 atoms cut to
		// the clipboard."
		message = plural(atoms.length, "atom") + (cut ? " cut" : " copied") + " to the clipboard.";
		if (cut) {
			removeAtoms(mol, chosen);
			edited(mol, 0, 0, new boolean[0]);
		}
		return true;
	}

	/** The whole molecule as MDL MOL text; the board is unchanged. */
	private boolean copyMolfile(boolean apply) {
		if (subject.source.numAtoms() == 0) {
			return fail("There is nothing to copy.");
		}
		if (!apply) {
			return true;
		}
		StringWriter text = new StringWriter();
		try {
			new MolfileWriter(text, subject.source.copy()).write();
		} catch (Exception e) {
			// Any exception while writing becomes a tooltip failure, and the clipboard is then
			// left untouched.
			return fail("The molecule could not be written as MDL MOL.");
		}
		if (!putClipboard(text.toString())) {
			return fail("The clipboard is not available.");
		}
		message = "Molecule copied to the clipboard in MDL MOL format.";
		return true;
	}

	/** The result's source is the clipboard fragment alone; the callers place it by fusing. */
	private boolean paste(boolean apply) {
		// A test run also reads and parses the clipboard, so the paste button fails whenever the
		// clipboard holds no structure.
		Molecule frag = clipboardMolecule();
		if (frag == null || frag.numAtoms() == 0) {
			return fail("The clipboard holds no structure.");
		}
		if (apply) {
			// A current atom and bond of -1 and null flags keep the board's current items and
			// checks. active marks this as a change.
			result = new AtomSelection(frag, -1, -1, null);
			result.active = true;
		}
		return true;
	}

	// ---- 8-12, 31: selection

	private boolean selectAll(boolean apply, boolean all) {
		int n = subject.source.numAtoms();
		int checked = count(currentChecks(n));
		// Select-all fails on an empty diagram or when every atom is already checked, and clearing
		// fails when none is. For example, with 5 atoms and 5 checked, select-all fails.
		if (all ? (n == 0 || checked == n) : checked == 0) {
			return fail(all ? "All atoms are already selected." : "No atoms are selected.");
		}
		if (apply) {
			// Select-all gives n true flags; clearing gives an empty array, which clears the
			// checks.
			boolean[] flags = new boolean[all ? n : 0];
			Arrays.fill(flags, true);
			selected(-1, -1, flags);
		}
		return true;
	}

	/** Selects the connected component after (+1) or before (-1) the first subject atom's, wrapping round. */
	private boolean selectComponent(boolean apply, int step) {
		Molecule mol = subject.source;
		if (mol.numAtoms() == 0) {
			return fail("The diagram is empty.");
		}
		if (!apply) {
			return true;
		}
		// The largest component id is taken as total, and the formula below treats the ids as
		// running from 1 to total.
		int[] ids = new Graph(mol).componentIds();
		int total = 0;
		for (int i = 0; i < ids.length; i++) {
			total = Math.max(total, ids[i]);
		}
		int[] atoms = subjectAtoms();
		// With nothing selected, next gives the first component and previous the last.
		int current = atoms.length > 0 ? ids[atoms[0] - 1] : (step > 0 ? 0 : 1);
		// Steps one component forward or back and wraps within 1..total. With total 3: current 3
		// and step +1 gives ((2+1)%3+3)%3+1 = 1, and current 1 and step -1 gives ((0-1)%3+3)%3+1 =
		// 3. With nothing selected, current 0 or 1 makes the result the first or the last
		// component.
		int target = ((current - 1 + (step < 0 ? -1 : 1)) % total + total) % total + 1;
		boolean[] flags = new boolean[ids.length];
		for (int i = 0; i < ids.length; i++) {
			flags[i] = ids[i] == target;
		}
		// -1 keeps the current atom and bond; only the checks change.
		return selected(-1, -1, flags);
	}

	/**
	 * The sides of the current atom (what hangs on each neighbour) or of the current bond (what
	 * hangs on each end; none for a ring bond). When the checks already equal one side, the next
	 * one is selected, else the first.
	 */
	private boolean selectOtherSide(boolean apply) {
		Molecule mol = subject.source;
		boolean[][] sides = new boolean[0][];
		if (subject.currentAtom > 0) {
			int atom = subject.currentAtom;
			int[] nbrs = mol.atomNeighbours(atom);
			boolean[] covered = new boolean[mol.numAtoms()];
			// A neighbour already covered by an earlier side shares a ring with it, so that side
			// is not added a second time.
			for (int i = 0; i < nbrs.length; i++) {
				if (!covered[nbrs[i] - 1]) {
					// The search starts at the neighbour and never enters the current atom, so it
					// collects only what hangs on that neighbour.
					boolean[] side = reach(mol, nbrs[i], atom, 0);
					for (int k = 0; k < side.length; k++) {
						covered[k] |= side[k];
					}
					sides = Arrays.copyOf(sides, sides.length + 1);
					sides[sides.length - 1] = side;
				}
			}
		} else if (subject.currentBond > 0) {
			int bond = subject.currentBond;
			boolean[] first = reach(mol, mol.bondFrom(bond), 0, bond);
			// If the far end can be reached without the bond, the bond lies in a ring and there
			// are no sides.
			if (!first[mol.bondTo(bond) - 1]) {
				boolean[] second = reach(mol, mol.bondTo(bond), 0, bond);
				// The smaller side comes first, so the first press selects it. Equal sizes keep
				// the side of bondFrom first.
				sides = count(second) < count(first) ? new boolean[][] {second, first} : new boolean[][] {first, second};
			}
		}
		if (sides.length == 0) {
			return fail("There is no side to select: make an atom or a non-ring bond current.");
		}
		if (apply) {
			boolean[] now = currentChecks(mol.numAtoms());
			// pick stays 0 unless the checks equal some side i, and then it becomes the next side.
			// Repeated presses therefore cycle through the sides and wrap after the last one.
			int pick = 0;
			for (int i = 0; i < sides.length; i++) {
				if (Arrays.equals(now, sides[i])) {
					pick = (i + 1) % sides.length;
				}
			}
			selected(-1, -1, sides[pick]);
		}
		return true;
	}

	private boolean unsetCurrent(boolean apply) {
		if (subject.currentAtom <= 0 && subject.currentBond <= 0) {
			return fail("There is no current atom or bond.");
		}
		if (apply) {
			// 0 clears the current atom and bond, and null flags keep the checks.
			selected(0, 0, null);
		}
		return true;
	}

	/**
	 * 1 toggles the current atom (or both ends of the current bond) in the checks; 2 checks every
	 * atom of the current element; 3 adds the neighbours of the subject atoms; 4 drops the exterior
	 * ones (those with an unselected neighbour, or failing that the ends of the selection); 5, 6 and
	 * 7 add the non-ring atoms reachable from them, the rings of 3 to 7 atoms through them, and
	 * their ring blocks. Fails when the checks would not change.
	 */
	private boolean changeSelection(boolean apply, int mode) {
		Molecule mol = subject.source;
		int n = mol.numAtoms();
		boolean[] now = currentChecks(n);
		// base is what the new selection is compared with: the checks for modes 1 and 2, and the
		// subject atoms for modes 3 to 7 (set below).
		boolean[] base = now;
		boolean[] sel = now.clone();
		if (mode == 1) {
			if (subject.currentAtom > 0) {
				sel[subject.currentAtom - 1] = !sel[subject.currentAtom - 1];
			} else if (subject.currentBond > 0) {
				int a1 = mol.bondFrom(subject.currentBond) - 1;
				int a2 = mol.bondTo(subject.currentBond) - 1;
				// Both ends are unchecked if both were checked; otherwise both become checked.
				sel[a1] = sel[a2] = !(sel[a1] && sel[a2]);
			} else {
				return fail("There is no current atom or bond.");
			}
		} else if (mode >= 2 && mode <= 7) {
			int[] atoms = subjectAtoms();
			if (atoms.length == 0) {
				return fail("Nothing is selected.");
			}
			boolean[] from = mask(n, atoms);
			if (mode == 2) {
				// Uses the current atom's element, else that of the first subject atom. The new
				// checks hold exactly the atoms of that element, so earlier checks on other
				// elements are dropped.
				String el = mol.atomElement(subject.currentAtom > 0 ? subject.currentAtom : atoms[0]);
				for (int a = 1; a <= n; a++) {
					sel[a - 1] = el.equals(mol.atomElement(a));
				}
			} else {
				// Modes 3 to 7 start from the subject atoms, which are the current atom or the
				// current bond's ends when nothing is checked.
				base = from;
				sel = from.clone();
				if (mode == 4) {
					shrink(mol, sel);
				} else if (mode == 6) {
					for (int size = 3; size <= 7; size++) {
						int[][] rings = mol.findRingsOfSize(size);
						for (int r = 0; r < rings.length; r++) {
							boolean touched = false;
							// A ring is added whole when any of its atoms is in from, the
							// unchanged start set. Rings found later therefore do not grow from
							// atoms that earlier rings added.
							for (int k = 0; k < rings[r].length; k++) {
								touched |= from[rings[r][k] - 1];
							}
							for (int k = 0; touched && k < rings[r].length; k++) {
								sel[rings[r][k] - 1] = true;
							}
						}
					}
				} else {
					grow(mol, sel, mode);
				}
			}
		} else {
			return fail("Unknown selection change.");
		}
		// For example, mode 3 on an isolated atom adds nothing and fails here.
		if (Arrays.equals(sel, base)) {
			return fail("The selection would not change.");
		}
		if (apply) {
			// An all-false selection becomes an empty array, which clears the checks instead of
			// storing a mask of falses.
			selected(-1, -1, count(sel) == 0 ? new boolean[0] : sel);
		}
		return true;
	}

	/** Mode 3 adds one layer of neighbours; 5 repeatedly adds non-ring neighbours; 7 repeatedly follows ring bonds. */
	private static void grow(Molecule mol, boolean[] sel, int mode) {
		// Each pass compares against a snapshot (before), so atoms added during a pass are only
		// expanded in the next pass. Mode 3 never sets more, so it stops after one pass.
		boolean more = true;
		while (more) {
			more = false;
			boolean[] before = sel.clone();
			for (int b = 1; b <= mol.numBonds(); b++) {
				int a1 = mol.bondFrom(b);
				int a2 = mol.bondTo(b);
				// Skips bonds whose ends are both in or both out; mode 7 also skips bonds that are
				// not in a ring.
				if (before[a1 - 1] == before[a2 - 1] || mode == 7 && !mol.bondInRing(b)) {
					continue;
				}
				int other = before[a1 - 1] ? a2 : a1;
				// Mode 5 does not add atoms whose atomRingBlock is not 0, so its growth stops
				// there.
				if (mode == 5 && mol.atomRingBlock(other) != 0) {
					continue;
				}
				sel[other - 1] = true;
				more = mode != 3;
			}
		}
	}

	private static void shrink(Molecule mol, boolean[] sel) {
		// outer marks selected atoms that have an unselected neighbour, and inside counts each
		// atom's bonds to other selected atoms.
		boolean[] outer = new boolean[sel.length];
		int[] inside = new int[sel.length];
		for (int b = 1; b <= mol.numBonds(); b++) {
			int a1 = mol.bondFrom(b) - 1;
			int a2 = mol.bondTo(b) - 1;
			if (sel[a1] && sel[a2]) {
				inside[a1]++;
				inside[a2]++;
			} else if (sel[a1] || sel[a2]) {
				outer[sel[a1] ? a1 : a2] = true;
			}
		}
		// When some atom is exterior, only the exterior atoms go. Otherwise no selected atom
		// touches an unselected one, and atoms with at most one selected neighbour go, e.g. the
		// two ends of a fully selected chain, or an isolated atom.
		boolean any = count(outer) > 0;
		for (int i = 0; i < sel.length; i++) {
			if (any ? outer[i] : inside[i] <= 1) {
				sel[i] = false;
			}
		}
	}

	// ---- 13-18, 32: atoms and bonds

	/**
	 * Sets the label of the subject atoms (dropping any stored expansion), or with no subject adds an
	 * atom at the position (without one: the origin, or a bond length right of the drawing). When
	 * every subject atom has the label already, it succeeds with a null result (SelectionDialog
	 * relies on that).
	 */
	private boolean setLabel(boolean apply) {
		// A non-string argument counts as no label.
		String label = arg instanceof String ? ((String) arg).trim() : "";
		if (label.length() == 0) {
			return fail("No element or label was given.");
		}
		Molecule src = subject.source;
		int[] atoms = subjectAtoms();
		// With no subject atoms there is always a change, because a new atom is added.
		boolean change = atoms.length == 0;
		for (int i = 0; i < atoms.length; i++) {
			// An atom that already has the label but holds a stored expansion still counts as a
			// change, because the expansion gets dropped.
			change |= !label.equals(src.atomElement(atoms[i])) || src.atomExpansion(atoms[i]) != null;
		}
		if (apply && change) {
			Molecule mol = src.copy();
			if (atoms.length == 0) {
				if (!positioned && mol.numAtoms() > 0) { // no place given: a bond length right of the drawing
					// This also sets positioned, so a later apply on the same Command reuses the
					// spot. On an empty molecule with no position given, the atom goes to (0, 0).
					setPosition(mol.maxX() + BOND_LENGTH, 0.5f * (mol.minY() + mol.maxY()));
				}
				// The new atom becomes current with no current bond, and null flags keep the
				// checks.
				edited(mol, mol.addAtom(label, posX, posY), 0, null);
			} else {
				for (int i = 0; i < atoms.length; i++) {
					mol.setSymbol(atoms[i], label);
					if (mol.atomExpansion(atoms[i]) != null) {
						mol.setAtomExpansion(atoms[i], null);
					}
				}
				edited(mol, -1, -1, null);
			}
		}
		return true;
	}

	private boolean changeCharge(boolean apply) {
		// intArg(0), so a missing argument fails with the no-change message.
		int delta = intArg(0);
		int[] atoms = subjectAtoms();
		if (atoms.length == 0) {
			return fail("Nothing is selected.");
		}
		if (delta == 0) {
			return fail("No charge change was given.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			for (int i = 0; i < atoms.length; i++) {
				// delta is added to each atom's own charge: +1 on charges -1 and 0 gives 0 and +1.
				mol.setCharge(atoms[i], mol.atomCharge(atoms[i]) + delta);
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	private boolean connect(boolean apply) {
		int[] atoms = subjectAtoms();
		// pickClosePairs returns atom numbers two by two, or null when there is nothing to
		// connect. Fewer than two atoms never reach it.
		int[] pairs = atoms.length < 2 ? null : AngleLayout.pickClosePairs(subject.source, atoms);
		if (pairs == null) {
			return fail("Select two or more unbonded atoms to connect.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			for (int i = 0; i + 1 < pairs.length; i += 2) {
				// A pair that is already bonded, or that repeats an earlier pair, adds no second
				// bond.
				if (mol.bondIndex(pairs[i], pairs[i + 1]) == 0) {
					mol.addBond(pairs[i], pairs[i + 1], 1);
				}
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	private boolean disconnect(boolean apply) {
		int[] bonds = innerBonds(subject.source, mask(subject.source.numAtoms(), subjectAtoms()));
		if (bonds.length == 0) {
			return fail("There are no bonds among the selected atoms.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			// Removes from the highest bond number down, as removeAtoms does with atoms, so the
			// lower numbers still to be removed stay valid even if removal renumbers later bonds.
			for (int i = bonds.length - 1; i >= 0; i--) {
				mol.removeBond(bonds[i]);
			}
			// The current bond is cleared because it may be gone; the current atom is kept.
			edited(mol, -1, 0, null);
		}
		return true;
	}

	/**
	 * Order (17, arg 0-4) or stereo style (18, arg 1 inclined, 2 declined, 3 unknown). Two unbonded
	 * subject atoms get a new bond from the first to the second, which becomes current. Otherwise the
	 * bonds among the subject atoms, else the current bond, are set. An order makes the bonds plain;
	 * a wedge or hash makes them single, and on bonds that all have it already reverses them (the
	 * narrow end moves to the other atom).
	 */
	private boolean setBonds(boolean apply, boolean stereo) {
		// intArg(-1), so a missing argument fails the range check for both orders and styles.
		int value = intArg(-1);
		if (stereo ? value < 1 || value > 3 : value < 0 || value > 4) {
			return fail(stereo ? "Unknown bond style." : "Unknown bond order.");
		}
		Molecule src = subject.source;
		int[] atoms = subjectAtoms();
		int[] bonds = innerBonds(src, mask(src.numAtoms(), atoms));
		// Two subject atoms with no bond between them get a new bond, with order 1 when a style is
		// being set.
		if (bonds.length == 0 && atoms.length == 2) {
			if (apply) {
				Molecule mol = src.copy();
				int bond = mol.addBond(atoms[0], atoms[1], stereo ? 1 : value);
				if (stereo) {
					mol.setBondType(bond, value);
				}
				edited(mol, -1, bond, null);
			}
			return true;
		}
		if (bonds.length == 0 && subject.currentBond > 0) {
			bonds = new int[] {subject.currentBond};
		}
		if (bonds.length == 0) {
			return fail("Select two atoms or some bonds.");
		}
		boolean change = false;
		for (int i = 0; i < bonds.length; i++) {
			// change is true when any bond differs from value, or, when setting an order, when a
			// bond still carries a stereo type.
			change |= (stereo ? src.bondType(bonds[i]) : src.bondOrder(bonds[i])) != value || !stereo && src.bondType(bonds[i]) != 0;
		}
		// With no change, an order or the unknown style (3) fails, while a wedge or hash (1 or 2)
		// goes on and reverses the bonds.
		if (!change && !(stereo && value < 3)) {
			return fail("The bonds are already " + (stereo ? STYLE_NAMES : ORDER_NAMES)[value] + ".");
		}
		if (apply) {
			Molecule mol = src.copy();
			for (int i = 0; i < bonds.length; i++) {
				int b = bonds[i];
				if (!stereo) {
					setOrder(mol, b, value);
				} else if (change) {
					mol.setBondType(b, value);
					// A wedge or hash makes the bond single; the unknown style keeps the existing
					// order.
					mol.setBondOrder(b, value < 3 ? 1 : mol.bondOrder(b));
				} else {
					// Swapping the two atoms moves the narrow end to the other atom.
					int from = mol.bondFrom(b);
					mol.setBondAtom1(b, mol.bondTo(b));
					mol.setBondAtom2(b, from);
				}
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	/**
	 * The double-tapped bond (currentBond). No tooltip names this command, so the choice is ours: it
	 * cycles the order single, double, triple, back to single (any other order becomes single), and
	 * the bond becomes current.
	 */
	private boolean cycleBondOrder(boolean apply) {
		int bond = subject.currentBond;
		// The range check keeps a stale bond number from reaching the copy.
		if (bond <= 0 || bond > subject.source.numBonds()) {
			return fail("There is no bond to change.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			int order = mol.bondOrder(bond);
			// 1 gives 2 and 2 gives 3; anything else, 3 included, gives 1.
			setOrder(mol, bond, order == 1 ? 2 : order == 2 ? 3 : 1);
			// The current atom is cleared so the bond alone is current.
			edited(mol, 0, bond, null);
		}
		return true;
	}

	/** Sets the order of a plain bond: any stereo style is cleared. */
	private static void setOrder(Molecule mol, int bond, int order) {
		mol.setBondOrder(bond, order);
		mol.setBondType(bond, 0);
	}

	// ---- 19-23: geometry

	private boolean applyGeometry(boolean apply) {
		int atom = subjectAtom();
		// key indexes AngleLayout.IDEAL_ANGLES, which the range check below guards.
		int key = intArg(-1);
		if (atom == 0) {
			return fail("Make one atom current first.");
		}
		if (key < 0 || key >= AngleLayout.IDEAL_ANGLES.length) {
			return fail("Unknown geometry.");
		}
		// rebalanceBonds also runs on a test run, because its null result (no fit, or nothing
		// would move) decides success.
		Molecule moved = AngleLayout.rebalanceBonds(subject.source, atom, key);
		if (moved == null) {
			return fail("This geometry does not fit the atom's bonds, or is already in place.");
		}
		if (apply) {
			edited(moved, -1, -1, null);
		}
		return true;
	}

	/**
	 * The likely geometries are the keys AngleLayout.candidateGeometries gives for the bare element
	 * (for an atom with bonds it only returns geometries that already fit), with linear added for
	 * two bonds. Each press applies the next one after the last that already fits which moves
	 * anything, wrapping round.
	 */
	private boolean cycleGeometry(boolean apply) {
		int atom = subjectAtom();
		if (atom == 0) {
			return fail("Make one atom current first.");
		}
		Molecule src = subject.source;
		int degree = src.atomNeighbours(atom).length;
		// A one-atom molecule holding just the element, so candidateGeometries is not limited by
		// the atom's real bonds.
		Molecule probe = new Molecule();
		probe.addAtom(src.atomElement(atom), 0f, 0f);
		int[] candidates = AngleLayout.candidateGeometries(probe, 1, 0);
		// One spare slot is kept for the linear key 0, which goes first when the atom has two
		// bonds.
		int[] keys = new int[candidates.length + 1];
		int count = 0;
		if (degree == 2) {
			keys[count++] = 0;
		}
		for (int i = 0; i < candidates.length; i++) {
			// Key 0 is skipped here because it is added only for two bonds, and keys with fewer
			// ideal angles than the atom has bonds are dropped.
			if (candidates[i] != 0 && AngleLayout.IDEAL_ANGLES[candidates[i]].length >= degree) {
				keys[count++] = candidates[i];
			}
		}
		Molecule[] moved = new Molecule[count];
		int current = -1;
		boolean any = false;
		for (int i = 0; i < count; i++) {
			// A null result marks a geometry that is already in place or does not fit. The last
			// such index becomes current, or it stays -1 if there is none.
			moved[i] = AngleLayout.rebalanceBonds(src, atom, keys[i]);
			if (moved[i] == null) {
				current = i;
			} else {
				any = true;
			}
		}
		if (!any) {
			return fail("There is no other geometry for this atom.");
		}
		// Tries the keys after current in order and wraps round. With 3 keys and current 1 it
		// tries 2, 0, then 1; with current -1 it starts at 0.
		for (int j = 1; apply && j <= count; j++) {
			int k = (current + j) % count;
			if (moved[k] != null) {
				return edited(moved[k], -1, -1, null);
			}
		}
		// Reached only on a test run, because any guarantees that applying finds a non-null
		// result.
		return true;
	}

	/** Two new single bonds to new carbons, each placed along the best free direction at the time. */
	private boolean addTwoBonds(boolean apply) {
		int atom = subjectAtom();
		if (atom == 0) {
			return fail("Make one atom current first.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			// The angle is chosen again for the second bond, so that choice takes the first new
			// atom into account.
			for (int k = 0; k < 2; k++) {
				float angle = newBondAngle(mol, atom);
				int added = mol.addAtom("C", mol.atomX(atom) + BOND_LENGTH * (float) Math.cos(angle),
					mol.atomY(atom) + BOND_LENGTH * (float) Math.sin(angle));
				mol.addBond(atom, added, 1);
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	private static float newBondAngle(Molecule mol, int atom) {
		// Tries preferredAngles first, then allowedAngles when there are two or more neighbours,
		// then the 120-degree fallback.
		float[] angles = AngleLayout.preferredAngles(mol, atom, 1);
		int[] nbrs = mol.atomNeighbours(atom);
		if (angles.length == 0 && nbrs.length >= 2) {
			angles = AngleLayout.allowedAngles(mol, atom);
		}
		if (angles.length == 0) {
			// One neighbour and no ideal fit: either side, 120 degrees away from the bond.
			float back = (float) Math.atan2(mol.atomY(nbrs[0]) - mol.atomY(atom), mol.atomX(nbrs[0]) - mol.atomX(atom));
			// 2.0943952 is 2*pi/3 radians, i.e. 120 degrees.
			angles = new float[] {back + 2.0943952f, back - 2.0943952f};
		}
		return AngleLayout.bestAngle(mol, atom, angles);
	}

	/**
	 * The subject bond becomes two single bonds through a new carbon, which becomes current. It sits
	 * off the bond's midpoint on the less crowded side, where the two new bonds meet at 120 degrees.
	 */
	private boolean insertMethylene(boolean apply) {
		int bond = subjectBond();
		if (bond == 0) {
			return fail("Make a bond current first.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			int a1 = mol.bondFrom(bond);
			int a2 = mol.bondTo(bond);
			// The new atom sits at distance h = L/(2*sqrt(3)) from the midpoint of a bond of
			// length L. Each new bond then makes atan((L/2)/h) = 60 degrees with the
			// perpendicular, so the two meet at 120 degrees.
			float mx = 0.5f * (mol.atomX(a1) + mol.atomX(a2));
			float my = 0.5f * (mol.atomY(a1) + mol.atomY(a2));
			// 1/(2*sqrt(3)) of the bond length, perpendicular to it
			float px = -0.28867513f * (mol.atomY(a2) - mol.atomY(a1));
			float py = 0.28867513f * (mol.atomX(a2) - mol.atomX(a1));
			// Keeps the side with the lower positionScore; a tie keeps the +(px, py) side.
			if (GeometryUtil.positionScore(mol, mx - px, my - py) < GeometryUtil.positionScore(mol, mx + px, my + py)) {
				px = -px;
				py = -py;
			}
			// The old bond goes first, so the two new single bonds are the only link between its
			// ends.
			mol.removeBond(bond);
			int added = mol.addAtom("C", mx + px, my + py);
			mol.addBond(a1, added, 1);
			mol.addBond(added, a2, 1);
			edited(mol, added, 0, null);
		}
		return true;
	}

	/** Joins atoms closer than 0.2: each atom with an overlapping lower-numbered atom takes its place (a carbon gives way to a heteroatom). */
	private boolean mergeAtoms(boolean apply) {
		Molecule src = subject.source;
		int n = src.numAtoms();
		boolean[] later = new boolean[n];
		for (int i = 1; i <= n; i++) {
			for (int j = i + 1; j <= n; j++) {
				float dx = src.atomX(i) - src.atomX(j);
				float dy = src.atomY(i) - src.atomY(j);
				// Compares squared distances. later marks every atom that has a lower-numbered
				// atom within 0.2: for atom 1 at (0, 0) and atom 2 at (0.1, 0.1), 0.02 < 0.04, so
				// atom 2 is marked.
				later[j - 1] |= dx * dx + dy * dy < MERGE_DISTANCE * MERGE_DISTANCE;
			}
		}
		if (count(later) == 0) {
			return fail("No atoms overlap.");
		}
		if (apply) {
			Molecule mol = src.copy();
			AngleLayout.mergeOverlapping(mol, later);
			// The number removed is the drop in atom count after mergeOverlapping.
			message = "Overlapping atoms joined: " + plural(n - mol.numAtoms(), "atom") + " removed.";
			edited(mol, 0, 0, new boolean[0]);
		}
		return true;
	}

	// ---- 24-29: moving (the subject atoms, or every atom when there are none)

	/** arg 1 up, 2 down, 3 left, 4 right; y is up in model coordinates. */
	private boolean nudge(boolean apply, float step) {
		int dir = intArg(0);
		int[] atoms = movingAtoms();
		if (dir < 1 || dir > 4) {
			return fail("Unknown direction.");
		}
		if (atoms.length == 0) {
			return fail("There are no atoms to move.");
		}
		if (apply) {
			// Only one axis moves. Up adds step to y because y points up in model coordinates; a
			// medium step right adds 0.5 to x.
			float dx = dir == 3 ? -step : dir == 4 ? step : 0f;
			float dy = dir == 1 ? step : dir == 2 ? -step : 0f;
			Molecule mol = subject.source.copy();
			for (int i = 0; i < atoms.length; i++) {
				mol.setPosition(atoms[i], mol.atomX(atoms[i]) + dx, mol.atomY(atoms[i]) + dy);
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	/**
	 * About the centre of the atoms' bounding box: 27 flips (Boolean FALSE mirrors left-right, TRUE
	 * upside down), 28 scales by the Float factor, 29 rotates by the Float degrees, positive
	 * counter-clockwise.
	 */
	private boolean transform(boolean apply) {
		int[] atoms = movingAtoms();
		// 27 needs a Boolean, while 28 and 29 need a Number. Anything else fails before the atoms
		// are checked.
		if (id == 27 ? !(arg instanceof Boolean) : !(arg instanceof Number)) {
			return fail("Missing amount.");
		}
		float value = id == 27 ? 0f : ((Number) arg).floatValue();
		// !(value > 0) also rejects NaN.
		if (id == 28 && !(value > 0f)) {
			return fail("The scale factor must be positive.");
		}
		// Fewer than two moving atoms fail, even when the whole drawing is meant.
		if (atoms.length < 2) {
			return fail("Select at least two atoms.");
		}
		if (apply) {
			Molecule mol = subject.source.copy();
			// The centre is the middle of the moving atoms' bounding box, computed before anything
			// moves.
			float[] centre = centre(mol, atoms);
			boolean vertical = Boolean.TRUE.equals(arg);
			double radians = Math.toRadians(value);
			float cos = (float) Math.cos(radians);
			float sin = (float) Math.sin(radians);
			for (int i = 0; i < atoms.length; i++) {
				float x = mol.atomX(atoms[i]) - centre[0];
				float y = mol.atomY(atoms[i]) - centre[1];
				if (id == 27) {
					// Mirroring left-right negates x, and turning upside down negates y.
					x = vertical ? x : -x;
					y = vertical ? -y : y;
				} else if (id == 28) {
					x *= value;
					y *= value;
				} else {
					// Rotation with y up, so positive degrees turn counter-clockwise: 90 degrees
					// takes (1, 0) to (0, 1).
					float turned = x * cos - y * sin;
					y = x * sin + y * cos;
					x = turned;
				}
				mol.setPosition(atoms[i], centre[0] + x, centre[1] + y);
			}
			edited(mol, -1, -1, null);
		}
		return true;
	}

	private int[] movingAtoms() {
		int[] atoms = subjectAtoms();
		// With no subject atoms, every atom from 1 to n moves.
		if (atoms.length == 0) {
			atoms = new int[subject.source.numAtoms()];
			for (int i = 0; i < atoms.length; i++) {
				atoms[i] = i + 1;
			}
		}
		return atoms;
	}

	private static float[] centre(Molecule mol, int[] atoms) {
		// The bounds start beyond any real coordinate, so the first atom sets all four of them.
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int i = 0; i < atoms.length; i++) {
			minX = Math.min(minX, mol.atomX(atoms[i]));
			maxX = Math.max(maxX, mol.atomX(atoms[i]));
			minY = Math.min(minY, mol.atomY(atoms[i]));
			maxY = Math.max(maxY, mol.atomY(atoms[i]));
		}
		return new float[] {0.5f * (minX + maxX), 0.5f * (minY + maxY)};
	}

	// ---- 34, 35: inline abbreviation and formula

	/** Asks for a name; on OK the group is abbreviated through BoardView.restoreState. The result stays null. */
	private boolean inlineAbbreviation(boolean apply) {
		final int bond = groupBond();
		if (bond == 0) {
			// Returns false with the message groupBond has already set.
			return false;
		}
		if (!apply) {
			return true;
		}
		if (activity == null) {
			return fail("The abbreviation dialog is not available.");
		}
		// The group mask and bond are fixed now, from this subject, and kept final for the dialog
		// callback, which runs after perform has returned.
		final boolean[] group = mask(subject.source.numAtoms(), subjectAtoms());
		final EditText name = new EditText(activity);
		name.setSingleLine(true);
		name.setHint("e.g. Ph or OMe");
		new AlertDialog.Builder(activity)
			.setTitle("Inline abbreviation")
			.setMessage("Name of the abbreviation:")
			.setView(name)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String label = name.getText().toString().trim();
					if (label.length() == 0) {
						activity.getBubbles().showTooltip("The abbreviation needs a name.", true);
					} else {
						// The result goes straight to the board, because perform has already
						// returned with a null result.
						activity.getBoard().restoreState(abbreviated(group, bond, label));
					}
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		return true;
	}

	/** The group becomes one atom labelled with its formula (Hill-like: C, H, then the rest alphabetically). */
	private boolean inlineFormula(boolean apply) {
		int bond = groupBond();
		if (bond == 0) {
			return false;
		}
		if (apply) {
			boolean[] group = mask(subject.source.numAtoms(), subjectAtoms());
			// Unlike the abbreviation, the result is set here, and the label is the formula
			// markup.
			result = abbreviated(group, bond, formula(subject.source, group));
		}
		return true;
	}

	/** The one bond joining the subject atoms to the rest, or 0 with a message. */
	private int groupBond() {
		int[] atoms = subjectAtoms();
		if (atoms.length == 0) {
			fail("Select the atoms to abbreviate.");
			return 0;
		}
		Molecule mol = subject.source;
		boolean[] group = mask(mol.numAtoms(), atoms);
		int found = 0;
		for (int b = 1; b <= mol.numBonds(); b++) {
			// A bond with one end in the group and one end out crosses the boundary. A second such
			// bond sets found to -1 and stops the loop.
			if (group[mol.bondFrom(b) - 1] != group[mol.bondTo(b) - 1]) {
				if (found != 0) {
					found = -1;
					break;
				}
				found = b;
			}
		}
		// found 0 means no crossing bond, and -1 means more than one.
		if (found <= 0) {
			fail("The group must be joined to the rest of the structure by exactly one bond.");
			return 0;
		}
		return found;
	}

	/**
	 * Replaces the group by one atom with the label, placed where the group's attachment atom was
	 * and bonded like it to the rest. The group is stored as the atom's expansion, with the
	 * attachment atom as fragment atom 1. The new atom becomes current and the checks are cleared.
	 */
	private AtomSelection abbreviated(boolean[] group, int bond, String label) {
		Molecule mol = subject.source.copy();
		int from = mol.bondFrom(bond);
		int to = mol.bondTo(bond);
		// attach is the end of the crossing bond that lies inside the group.
		int attach = group[from - 1] ? from : to;
		// The fragment is built before the group is removed, while atom numbers still match the
		// mask.
		Molecule frag = fragment(mol, group, attach);
		// Added after all others, the new atom stays the highest-numbered one once the group is
		// removed. That is why the state below makes mol.numAtoms() current.
		int atom = mol.addAtom(label, mol.atomX(attach), mol.atomY(attach));
		if (attach == from) {
			// The new atom takes attach's end of the bond, from or to, with the old order and
			// type.
			mol.replaceBond(atom, to, mol.bondOrder(bond), mol.bondType(bond));
		} else {
			mol.replaceBond(from, atom, mol.bondOrder(bond), mol.bondType(bond));
		}
		mol.setAtomExpansion(atom, frag);
		removeAtoms(mol, group);
		AtomSelection state = new AtomSelection(mol, mol.numAtoms(), 0, new boolean[0]);
		state.active = true;
		return state;
	}

	/** The group's atoms with the attachment atom first, the rest in their old order, and their bonds. */
	private static Molecule fragment(Molecule mol, boolean[] group, int attach) {
		// head holds attach alone, so it becomes fragment atom 1 and copyFrom brings in the rest
		// after it.
		boolean[] head = new boolean[group.length];
		head[attach - 1] = true;
		boolean[] rest = group.clone();
		rest[attach - 1] = false;
		Molecule frag = subset(mol, head);
		frag.copyFrom(subset(mol, rest));
		// index maps an old atom number minus one to a fragment number. With group {3, 5, 6} and
		// attach 5: 5 becomes 1, 3 becomes 2, and 6 becomes 3.
		int[] index = new int[group.length];
		index[attach - 1] = 1;
		for (int i = 0, next = 2; i < group.length; i++) {
			if (rest[i]) {
				index[i] = next++;
			}
		}
		for (int b = 1; b <= mol.numBonds(); b++) {
			int a1 = mol.bondFrom(b);
			int a2 = mol.bondTo(b);
			// Bonds among the rest came with their own subset. Only bonds between attach and the
			// rest are missing, because the two subsets were built separately.
			if (a1 == attach && rest[a2 - 1] || a2 == attach && rest[a1 - 1]) {
				frag.replaceBond(index[a1 - 1], index[a2 - 1], mol.bondOrder(b), mol.bondType(b));
			}
		}
		return frag;
	}

	/** Formula with subscripts in label markup, e.g. "C{2}H{5}"; stored expansions count by their atoms. */
	private static String formula(Molecule mol, boolean[] group) {
		// A TreeMap keeps the remaining symbols in alphabetical order once C and H are taken out.
		TreeMap<String, Integer> counts = new TreeMap<String, Integer>();
		for (int a = 1; a <= group.length; a++) {
			if (group[a - 1]) {
				countAtom(mol, a, 0, counts);
			}
		}
		StringBuffer text = new StringBuffer();
		// remove gives null when an element is absent, and appendCount skips null. For example, C
		// 2, H 6 and O 1 give "C{2}H{6}O".
		appendCount(text, "C", counts.remove("C"));
		appendCount(text, "H", counts.remove("H"));
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			appendCount(text, entry.getKey(), entry.getValue());
		}
		return text.toString();
	}

	/**
	 * Counts an atom and its hydrogens. lost is the total order of bonds the atom had outside its
	 * fragment: an automatic hydrogen count, computed without them, is that much too high.
	 */
	private static void countAtom(Molecule mol, int atom, int lost, TreeMap<String, Integer> counts) {
		Molecule inner = mol.atomExpansion(atom);
		if (inner != null) {
			int[] bonds = mol.atomBonds(atom);
			for (int i = 0; i < bonds.length; i++) {
				// Only the outer atom's bond orders are added up, and they go only to fragment
				// atom 1, the attachment atom, which is where those bonds were.
				lost += mol.bondOrder(bonds[i]);
			}
			for (int i = 1; i <= inner.numAtoms(); i++) {
				countAtom(inner, i, i == 1 ? lost : 0, counts);
			}
			return;
		}
		int hydrogens = mol.atomHydrogens(atom);
		// Only an automatic count (atomHExplicit below 0) is lowered; an explicit count is kept.
		// The result never drops below 0.
		if (mol.atomHExplicit(atom) < 0) {
			hydrogens = Math.max(0, hydrogens - lost);
		}
		addCount(counts, mol.atomElement(atom), 1);
		addCount(counts, "H", hydrogens);
	}

	private static void addCount(TreeMap<String, Integer> counts, String key, int n) {
		Integer old = counts.get(key);
		counts.put(key, (old == null ? 0 : old) + n);
	}

	private static void appendCount(StringBuffer text, String symbol, Integer n) {
		if (n != null && n > 0) {
			text.append(symbol);
			// A count of 1 is written without a subscript.
			if (n > 1) {
				text.append('{').append(n).append('}');
			}
		}
	}

	// ---- shared helpers

	/** AtomSelection.getAtomIndices: checked atoms, else the current atom, else the current bond's ends; never null. */
	private int[] subjectAtoms() {
		int[] atoms = subject.getAtomIndices();
		return atoms == null ? new int[0] : atoms;
	}

	/** The current atom, else the only subject atom, else 0. */
	private int subjectAtom() {
		int[] atoms = subjectAtoms();
		// With no current atom and exactly one subject atom, such as a single checked atom, that
		// atom is used. A current bond's two ends give 0.
		return subject.currentAtom > 0 ? subject.currentAtom : atoms.length == 1 ? atoms[0] : 0;
	}

	/** The bond between two subject atoms, else the current bond, else 0. */
	private int subjectBond() {
		int[] atoms = subjectAtoms();
		// bondIndex gives 0 for two unbonded atoms, and the current bond is then used, with any
		// negative value becoming 0.
		int bond = atoms.length == 2 ? subject.source.bondIndex(atoms[0], atoms[1]) : 0;
		return bond > 0 ? bond : Math.max(subject.currentBond, 0);
	}

	/** The subject's checks, one per atom. */
	private boolean[] currentChecks(int n) {
		boolean[] checks = new boolean[n];
		if (subject.flags != null) {
			// Copies as many flags as fit. A shorter or null array leaves the remaining atoms
			// unchecked, and extra flags are ignored.
			System.arraycopy(subject.flags, 0, checks, 0, Math.min(n, subject.flags.length));
		}
		return checks;
	}

	private static boolean[] mask(int n, int[] atoms) {
		boolean[] flags = new boolean[n];
		for (int i = 0; i < atoms.length; i++) {
			// Atom numbers outside 1..n are ignored.
			if (atoms[i] >= 1 && atoms[i] <= n) {
				flags[atoms[i] - 1] = true;
			}
		}
		return flags;
	}

	private static int count(boolean[] flags) {
		int n = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				n++;
			}
		}
		return n;
	}

	/** Bonds with both ends flagged, in ascending order. */
	private static int[] innerBonds(Molecule mol, boolean[] flags) {
		// Sized for the worst case, then trimmed to the n bonds found.
		int[] bonds = new int[mol.numBonds()];
		int n = 0;
		for (int b = 1; b <= mol.numBonds(); b++) {
			if (flags[mol.bondFrom(b) - 1] && flags[mol.bondTo(b) - 1]) {
				bonds[n++] = b;
			}
		}
		return Arrays.copyOf(bonds, n);
	}

	/** Atoms reachable from start without entering skipAtom or crossing skipBond (0 for none). */
	private static boolean[] reach(Molecule mol, int start, int skipAtom, int skipBond) {
		// A depth-first search with an explicit stack. Each atom is marked seen when it is pushed,
		// so it is pushed at most once and the stack of numAtoms entries is enough.
		boolean[] seen = new boolean[mol.numAtoms()];
		int[] stack = new int[mol.numAtoms()];
		int top = 0;
		seen[start - 1] = true;
		stack[top++] = start;
		while (top > 0) {
			int atom = stack[--top];
			int[] nbrs = mol.atomNeighbours(atom);
			for (int i = 0; i < nbrs.length; i++) {
				int next = nbrs[i];
				// Atom numbers start at 1, so skipAtom 0 never matches and means no atom is
				// skipped.
				if (next != skipAtom && !seen[next - 1] && (skipBond == 0 || mol.bondIndex(atom, next) != skipBond)) {
					seen[next - 1] = true;
					stack[top++] = next;
				}
			}
		}
		return seen;
	}

	/** Removes the flagged atoms, highest first so the lower numbers stay valid. */
	private static void removeAtoms(Molecule mol, boolean[] gone) {
		for (int a = gone.length; a > 0; a--) {
			if (gone[a - 1]) {
				mol.removeAtom(a);
			}
		}
	}

	/** A copy holding only the kept atoms and the bonds among them. */
	private static Molecule subset(Molecule mol, boolean[] keep) {
		Molecule part = mol.copy();
		for (int a = keep.length; a > 0; a--) {
			if (!keep[a - 1]) {
				part.removeAtom(a);
			}
		}
		return part;
	}

	private boolean edited(Molecule mol, int atom, int bond, boolean[] flags) {
		// active marks a change of the drawing.
		result = new AtomSelection(mol, atom, bond, flags);
		result.active = true;
		return true;
	}

	private boolean selected(int atom, int bond, boolean[] flags) {
		// Built from the atom count alone. active is copied from the subject, so a selection
		// change never counts as an edit.
		result = new AtomSelection(subject.source.numAtoms());
		result.currentAtom = atom;
		result.currentBond = bond;
		result.flags = flags;
		result.active = subject.active;
		return true;
	}

	private boolean fail(String text) {
		// Every failure sets message, so callers can show why a test or an apply did not succeed.
		message = text;
		return false;
	}

	private int intArg(int fallback) {
		// Any Number is cut down by intValue, so 2.7f gives 2.
		return arg instanceof Number ? ((Number) arg).intValue() : fallback;
	}

	private static String plural(int n, String word) {
		return n + " " + word + (n == 1 ? "" : "s");
	}

	private ClipboardManager clipboard() {
		// Without an activity, or with a service of another type, there is no clipboard and the
		// callers fail.
		Object service = activity == null ? null : activity.getSystemService(Context.CLIPBOARD_SERVICE);
		return service instanceof ClipboardManager ? (ClipboardManager) service : null;
	}

	private boolean putClipboard(String text) {
		ClipboardManager clipboard = clipboard();
		if (clipboard == null) {
			return false;
		}
		clipboard.setText(text);
		return true;
	}

	/** The clipboard's native text as a molecule, or null. */
	private Molecule clipboardMolecule() {
		ClipboardManager clipboard = clipboard();
		CharSequence text = clipboard == null ? null : clipboard.getText();
		if (text == null) {
			return null;
		}
		try {
			// Parse errors that are RuntimeExceptions become null, which paste reports as no
			// structure.
			return Molecule.parse(text.toString());
		} catch (RuntimeException e) {
			return null;
		}
	}
}
