/*
 * Builds and ranks candidate placements of a template molecule against a source molecule, each
 * kept as a LayoutState. A LayoutState holds the merged result (before), the placed template
 * (after), the source-to-template atom mapping, a depth, a done flag and a starting score. The
 * constructor strips bonded X atoms from the target and keeps an unstripped copy in
 * markedTemplate, together with their indices and neighbours. generateCandidates,
 * generateFromIndices and generateForNode each copy both models and call several add*Links helpers
 * that append raw candidates to a local list. They then pass that list to rankCandidates, which
 * removes duplicates, scores and filters the entries and appends the survivors to candidates.
 * Callers step through candidates with shiftSelection and read one with getSelected, while
 * generateRotations appends plain rotated placements directly.
 */
package com.weldazo.android.mmdslib.layout2;

import android.os.SystemClock;
import android.util.FloatMath;

import com.weldazo.android.mmdslib.geometry.FloatList;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.IntList;
import com.weldazo.android.mmdslib.graph.Graph;

import java.util.ArrayList;

public final class CandidateGenerator {
	/**
	 * Ranked LayoutState objects. rankCandidates and generateRotations only append to this list,
	 * so the results of successive generate calls accumulate in the one list that selectedIndex
	 * walks.
	 */
	private ArrayList candidates = new ArrayList();
	/**
	 * Position in candidates that getSelected reads. shiftSelection wraps it by at most one list
	 * length per call.
	 */
	private int selectedIndex = 0;
	/**
	 * The generate methods work on copies of this model, but rankCandidates reads it directly for
	 * the coordinates, symbols and bonds of source atoms.
	 */
	private Molecule sourceModel;
	/**
	 * Holds the target after markPinned has removed its bonded X atoms, so the constructor changes
	 * the object it was given.
	 */
	private Molecule targetModel;
	/**
	 * 1-based indices of the bonded X atoms, numbered as in markedTemplate and not as in
	 * targetModel after removal. Null when none were found.
	 */
	private int[] markedIndices = null;
	/**
	 * Distinct neighbours of those X atoms, numbered as in markedTemplate. Non-null whenever
	 * markedIndices is, because every atom collected there has degree above zero.
	 */
	private int[] markedPartners = null;
	/**
	 * Copy of the target taken before the X atoms are removed. It stays null when the target has
	 * no bonded X atom, and every branch that uses the marked arrays checks it first.
	 */
	private Molecule markedTemplate = null;
	private boolean initialized = false;

	/**
	 * Runs markPinned at once, so markedTemplate and the marked arrays are ready before any
	 * generate call. The title argument is not stored.
	 */
	public CandidateGenerator(Molecule sourceModel, Molecule targetModel, String title) {
		this.sourceModel = sourceModel;
		this.targetModel = targetModel;
		markPinned();
	}
	
	/**
	 * Cleans a freshly built candidate. It first drops mapping pairs whose template atom is X or
	 * XXX. Each X or XXX template atom then becomes carbon if the given molecule has an atom at
	 * its position, and is removed otherwise. Pairs are tested on the symbols before relabelling,
	 * so a pair mapped to an X is dropped even when that X later becomes carbon.
	 */
	private static void prune(LayoutState state, Molecule template) {
		
		GeometryUtil.normalizeMolecule(state.before);

		// Walks backwards so that removeIndex does not shift entries the loop has not yet visited.
		for (int i = state.secondIndices.length-1; i >= 0; i--) {
			String s = state.after.symbolAt(state.secondIndices[i]);
			if (s.equals("X") || s.equals("XXX")) {
				state.firstIndices = GeometryUtil.removeIndex(state.firstIndices, i);
				state.secondIndices = GeometryUtil.removeIndex(state.secondIndices, i);
			}
		}
		
		// Descending order keeps the indices below i valid after removeAtom. The range
		// getAtomCount down to 1 matches 1-based atom numbering.
		for (int i = state.after.getAtomCount(); i > 0 ; i--) {
			String s = state.after.symbolAt(i);
			if (!s.equals("X") && !s.equals("XXX")) continue;
	        // A positive result from atomAt at this position keeps the atom and relabels it as
	        // carbon; any other result removes it.
	        if (GeometryUtil.atomAt(template, state.after.getX(i), state.after.getY(i)) > 0) {
	        	state.after.setSymbol(i, "C");
	        } else {
	        	state.after.removeAtom(i);
	        	// keep secondIndices in step with the removed atom
	        	for (int j = 0; j < state.secondIndices.length; j++) {
	        		// For example, removing atom 4 turns mapped indices 5 and 7 into 4 and 6 and
	        		// leaves 2 as it is.
	        		if (state.secondIndices[j] > i) {
	        			state.secondIndices[j]--;
	        		}
	        	}
	        }
		}
		
	}

	/**
	 * Deduplicates, scores and filters the raw list, then appends the survivors to candidates.
	 * Done candidates come first, then the rest, each group in the order sortedIndices gives for
	 * the scores. A score of 1000 or more rejects a candidate only when at least one other
	 * candidate scores below 1000.
	 */
	private void rankCandidates(ArrayList list) {
		
		int length = list.size();
		// An empty list leaves candidates unchanged.
		if (length == 0) 
			return;
		
		/* ensure that equal candidates are pruned */
		boolean[] ok = GeometryUtil.filledBooleans(true, length);
		for (int i = 0; i < length-1; i++) {
			if (!ok[i]) continue;
			LayoutState state = (LayoutState)list.get(i);
			for (int k = i+1; k < length; k++) {
				if (!ok[k]) continue;
				LayoutState other = (LayoutState)list.get(k);
				// Candidates whose merged molecules coincide count as one. The one with the
				// smaller score plus depth is moved into the earlier slot i, and slot k is marked
				// as a duplicate.
				if (GeometryUtil.sameMolecule(state.before, other.before)) {
					if (state.score + state.depth > other.score + other.depth) {
						list.set(i, other);
						list.set(k, state);
					}
					ok[k] = false;
				}
			}				
		}
		
		/* score candidates */
		float[] score = new float[length];
		int accepted = 0;
		for (int k = 0; k < length; k++) {
			
			// Duplicates get a placeholder score, are not counted as accepted and never reach the
			// final sort.
			if (!ok[k]) {score[k] = 0; continue;}

			LayoutState state = (LayoutState)list.get(k);
			Molecule after = state.after;
			Molecule before = state.before;
			// The starting score plus a fifth of the depth. For example, a score of -51 with depth
			// 5 gives -50.
			score[k] = state.score + 0.2f*state.depth;
			
			/* count atom-to-atom overlaps */
			float overlaps = 0;
			int atomCount = before.getAtomCount();
			float[] x = GeometryUtil.xCoords(before);
			float[] y = GeometryUtil.yCoords(before);
			for (int i = 0; i < atomCount-1; i++) {
				for (int j = i+1; j < atomCount; j++) {
					float dx = x[i] - x[j], dy = y[i] - y[j];
					// Each atom pair adds its inverse squared distance, and 0.001 keeps coincident
					// atoms finite. Pairs 1 apart add about 1, pairs 0.1 apart about 91, and
					// coincident pairs 1000.
					overlaps += 1 / (dx*dx + dy*dy + 0.001f);
				}
			}
			// The atom count is subtracted once per candidate, after the pair sum is complete.
			score[k] = score[k] + overlaps - before.getAtomCount();

			/* penalize close atom pairs that are not mapped onto each other */
			int atomCount1 = sourceModel.getAtomCount(), atomCount2 = after.getAtomCount();
			// Coordinates are copied into 0-based arrays, so source atom i1+1 sits at x1[i1]. The
			// bond-angle check below reads the arrays the same way.
			float[] x1 = new float[atomCount1], y1 = new float[atomCount1];
			float[] x2 = new float[atomCount2], y2 = new float[atomCount2];
			for (int i = 0; i < atomCount1; i++) {
				x1[i] = sourceModel.getX(i+1);
				y1[i] = sourceModel.getY(i+1);
			}
			for (int j = 0; j < atomCount2; j++) {
				x2[j] = after.getX(j+1);
				y2[j] = after.getY(j+1);
			}
			for (int i1 = 0; i1 < atomCount1; i1++) {
				for (int j2 = 0; j2 < atomCount2; j2++) {
					float dx = x1[i1]-x2[j2], dy = y1[i1]-y2[j2];
					// 0.040000003 is 0.2 squared. Only pairs closer than 0.2 are checked, and each
					// such pair that is not a mapping pair adds 100.
					if (dx*dx + dy*dy > 0.040000003F) 
						continue;
					boolean known = false;
					for (int l = 0; l < state.firstIndices.length; l++) {
						if (state.firstIndices[l] == (i1+1) && state.secondIndices[l] == (j2+1)) {
							known = true; 
							break;
						}
					}
					if (!known) {
						score[k] += 100;
					}
				}
			}
			
			// The angle check applies only to candidates that are not marked done.
			if (!state.done) {
				
				/* check bond angles at mapped hetero atoms */
				for (int i = 0; i < state.firstIndices.length; i++) {
					
					final String s = sourceModel.symbolAt(state.firstIndices[i]);
					// Atoms with these symbols are skipped, so only mapped atoms of other elements
					// are checked.
					if (s.equals("C") || s.equals("O") || s.equals("S") || s.equals("N") || s.equals("P")) {
						continue;
					}
					
					int[] array1 = sourceModel.neighbours(state.firstIndices[i]);
					int[] array2 = after.neighbours(state.secondIndices[i]);
					
					// Checked only when the two mapped atoms together have at most three
					// neighbours, for example one on each side, or two plus one.
					if (array1.length + array2.length >= 4) {
						continue;
					}
					
					for (int j = 0; j < array1.length; j++) {
						for (int l = 0; l < array2.length; l++) {
							
							int to1 = array1[j];
							int to2 = array2[l];
							
							int bond = sourceModel.bondBetween(state.firstIndices[i], to1);
							int order = sourceModel.bondOrder(bond);
							bond = after.bondBetween(state.secondIndices[i], to2);
							int other = after.bondOrder(bond);
							
							float expected;
							
							// Bond orders set the expected angle between a source bond and a
							// template bond at the mapped atom. Single/single and single/double
							// expect 120 degrees, double/double and single/triple expect 180, and
							// any other pair is skipped.
							if ((order == 1 && other == 1)
			                 || (order == 1 && other == 2)
			                 || (order == 2 && other == 1)) {
								expected = 120;
							} else if ((order == 2 && other == 2)
							        || (order == 1 && other == 3)
							        || (order == 3 && other == 1)) {
								expected = 180;
							} else {
								continue;
							}
								
							float angle1 = GeometryUtil.atan2(
								y1[to1-1] - y1[state.firstIndices[i]-1], 
								x1[to1-1] - x1[state.firstIndices[i]-1]
							);
							
							float angle2 = GeometryUtil.atan2(
								y2[to2-1] - y2[state.secondIndices[i]-1], 
								x2[to2-1] - x2[state.secondIndices[i]-1]
							);
							
							float angle = GeometryUtil.angleDiff(angle1, angle2);
							// 57.295776 converts radians to degrees. A deviation above 5 degrees
							// adds 50, so 124 against an expected 120 passes and 126 does not.
							if (Math.abs(Math.abs(angle) * 57.295776F - expected) > 5.0F) {
								score[k] += 50;
							}
							
						}
					}
					
				}
			
			}
			
			/* penalize overvalent carbon and nitrogen */
			for (int i = 1; i <= before.getAtomCount(); i++) {
				if (!before.symbolAt(i).equals("C") && !before.symbolAt(i).equals("N")) 
					continue;
				int[] bonds = before.bondsOf(i);
				int orderSum = 0;
				for (int j = 0; j < bonds.length; j++) {
					int order = before.bondOrder(bonds[j]);
					orderSum += order;
					// A bond of order 0 clears the sum and ends the scan, so an atom with any such
					// bond is never penalised here.
					if (order == 0) { 
						orderSum = 0; 
						break; 
					}
				}
				// A bond order sum over 4 adds 10000, enough to reject the candidate: the other terms
				// take off at most about the atom count plus 51.
				if (orderSum > 4) { 
					score[k] += 10000;
				}
			}
			
			/* prefer candidates which contain original bond orders if appropriate */
			if (state.firstIndices.length >= 2) {
				// map flags, 0-based, the source atoms that appear in the mapping. A source bond
				// counts only when both of its ends are flagged.
				boolean[] map = GeometryUtil.filledBooleans(false, sourceModel.getAtomCount());
				for (int i = 0; i < state.firstIndices.length; i++) {
					map[state.firstIndices[i]-1] = true;
				}
				for (int bond = 1; bond <= sourceModel.bondCount(); bond++) {
					int first = sourceModel.bondFirst(bond);
					int second = sourceModel.bondSecond(bond);
					if (!map[first-1] || !map[second-1])
						continue;
					// indexOf turns each source atom into its position in firstIndices, and that
					// position picks the partner template atom from secondIndices.
					first = GeometryUtil.indexOf(first, state.firstIndices);
					second = GeometryUtil.indexOf(second, state.firstIndices);
					int otherBond = after.bondBetween(state.secondIndices[first], state.secondIndices[second]);
					if (otherBond == 0) 
						continue;
					// Each mapped bond that exists on both sides but with a different order adds
					// 1.
					if (sourceModel.bondOrder(bond) != after.bondOrder(otherBond)) {
						score[k] += 1;
					}
				}
			}

			// Scores under 1000 count as accepted.
			if (score[k] < 1000) {
				accepted++;
			}
		}
		
		// Rejection applies only when something was accepted. If every distinct candidate scored
		// 1000 or more, all of them are still ranked.
		if (accepted > 0) {
			for (int k = 0; k < length; k++) {
				if (ok[k] && score[k] >= 1000) {
					ok[k] = false;
				}
			}
		}
		
		FloatList scores = new FloatList();
		IntList indices = new IntList();

		// indices maps each position in scores back to its slot in list.
		for (int i = 0; i < length; i++) {
			if (ok[i]) {
				scores.add(score[i]);
				indices.add(i);
			}
		}
		
		// sort holds positions into scores, and indices turns those positions back into list
		// slots.
		int[] sort = GeometryUtil.sortedIndices(scores.toArray());
	
		// Two passes over the same sorted order append done candidates first and then the others,
		// so the sorted order holds within each group.
		for (int i = 0; i < sort.length; i++) {
			LayoutState state = (LayoutState)list.get(indices.get(sort[i]));
			if (state.done) 
				candidates.add(state);
		}
		
		for (int i = 0; i < sort.length; i++) {
			LayoutState state = (LayoutState)list.get(indices.get(sort[i]));
			if (!state.done) 
				candidates.add(state);
		}
	
	}

	/**
	 * Joins the template to the source by putting template atom secondIndex onto source atom
	 * firstIndex, giving one candidate per pair of directions. Three families of pairs are
	 * collected. Source bondAngles against template allowedAngles start at score -51. Source
	 * allowedAngles against template bondAngles start at 0, and so do allowed against allowed.
	 */
	private void addSingleLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndex, int secondIndex) {
		
		float[] angles1 = AngleLayout.allowedAngles(before, firstIndex);
		float[] angles2 = AngleLayout.allowedAngles(after, secondIndex);
		float[] bondAngles1 = AngleLayout.bondAngles(before, firstIndex);
		float[] bondAngles2 = AngleLayout.bondAngles(after, secondIndex);
		
		FloatList sourceAngles = new FloatList();
		FloatList templateAngles = new FloatList();
		FloatList scores = new FloatList();
		
		for (int i = 0; i < bondAngles1.length; i++) {
			for (int j = 0; j < angles2.length; j++) {
				sourceAngles.add(bondAngles1[i]);
				templateAngles.add(angles2[j]);
				scores.add(-51);
			}
		}
		
		for (int i = 0; i < angles1.length; i++) {
			for (int j = 0; j < bondAngles2.length; j++) {
				sourceAngles.add(angles1[i]);
				templateAngles.add(bondAngles2[j]);
				scores.add(0);
			}
		}

		for (int i = 0; i < angles1.length; i++) {
			for (int j = 0; j < angles2.length; j++) {
				sourceAngles.add(angles1[i]);
				templateAngles.add(angles2[j]);
				scores.add(0);
			}
		}

		Graph graph = new Graph(after);
		int[] depths = graph.distancesFrom(0);
		float x1 = before.getX(firstIndex), y1 = before.getY(firstIndex);
		float x2 = after.getX(secondIndex), y2 = after.getY(secondIndex);
		
		for (int j = 0; j < sourceAngles.size(); j++) {
		    
		    float angle = GeometryUtil.angleDiff(sourceAngles.get(j), templateAngles.get(j));
		    
			// For each direction pair, a fresh copy of the template has its atom moved onto the
			// source atom and is then rotated about that point.
			final Molecule linked = after.copy();
			GeometryUtil.translate(linked, x1 - x2, y1 - y2);
			GeometryUtil.rotate(linked, x1, y1, angle);

			final Molecule correct = before.copy();
			int oldCount = correct.getAtomCount();
			// The merged copy is indexed as source atoms 1..oldCount, followed by template atom k
			// at oldCount + k. identityOrder marks only the first block.
			correct.copyFrom(linked);

			// mergeOverlapping receives true for source atoms and false for appended template
			// atoms.
			AngleLayout.mergeOverlapping(correct, toBooleanMask(identityOrder(correct, before)));
			// If merging leaves no more atoms than the source had, the placement adds nothing and
			// is dropped.
			if (correct.getAtomCount() == oldCount) 
				continue;
			
			LayoutState candidate = new LayoutState();
			
			candidate.before = correct;
			candidate.after = linked;
			candidate.firstIndices = new int[] {firstIndex};
			candidate.secondIndices = new int[] {secondIndex};
			// depth is the template atom's entry in the array returned by Graph.distancesFrom(0),
			// read 0-based.
			candidate.depth = depths[secondIndex - 1];
			candidate.done = false;
			candidate.score = scores.get(j);
			
			// prune receives the unmerged source copy, so template X atoms lying on source atoms
			// are kept as carbon.
			prune(candidate, before);
			
			list.add(candidate);
			
		}
		
	}

	/**
	 * Places the template so that its atom pair (firstIndex2, secondIndex2) lies on the source
	 * pair (firstIndex1, secondIndex1). The pair midpoints are matched, and the template is
	 * rotated about that midpoint by the difference between the two pair directions. Both template
	 * atoms are then snapped exactly onto the source atoms. No starting score is set here.
	 */
	private void addPairLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndex1, int secondIndex1, int firstIndex2, int secondIndex2) {

		/* figure out the angle between sides */
		float angle1 = GeometryUtil.atan2(
            before.getY(secondIndex1) - before.getY(firstIndex1),
            before.getX(secondIndex1) - before.getX(firstIndex1)
        );
		float angle2 = GeometryUtil.atan2(
            after.getY(secondIndex2) - after.getY(firstIndex2),
            after.getX(secondIndex2) - after.getX(firstIndex2)
        );
		
		/* get center of reference molecule */
		float centerX = 0.5f * (before.getX(firstIndex1) + before.getX(secondIndex1));
		float centerY = 0.5f * (before.getY(firstIndex1) + before.getY(secondIndex1));
		
		/* center of linked molecule */
		float centerX1 = 0.5f * (after.getX(firstIndex2) + after.getX(secondIndex2));
		float centerY1 = 0.5f * (after.getY(firstIndex2) + after.getY(secondIndex2));
		
		final Molecule linked = after.copy();
		GeometryUtil.translate(linked, centerX - centerX1, centerY - centerY1);
		GeometryUtil.rotate(linked, centerX, centerY, angle1 - angle2);
		// Snapping after the rigid move takes up any length difference between the two pairs at
		// these two atoms only; the rest of the template keeps its own geometry.
		linked.setPosition(firstIndex2, before.getX(firstIndex1), before.getY(firstIndex1));
		linked.setPosition(secondIndex2, before.getX(secondIndex1), before.getY(secondIndex1));

		final Molecule correct = before.copy();
		int oldCount = correct.getAtomCount();
		correct.copyFrom(linked);

		AngleLayout.mergeOverlapping(correct, toBooleanMask(identityOrder(correct, before)));
		if (correct.getAtomCount() == oldCount) 
			return;
				
		Graph graph = new Graph(after);
		int[] depths = graph.distancesFrom(0);

		LayoutState candidate = new LayoutState();
		candidate.before = correct;
		candidate.after = linked;
		candidate.firstIndices = new int[]{firstIndex1, secondIndex1};
		candidate.secondIndices = new int[]{firstIndex2, secondIndex2};
		// The shallower of the two mapped template atoms sets the depth.
		candidate.depth = Math.min(depths[firstIndex2-1], depths[secondIndex2-1]);
		candidate.done = false;
		
		prune(candidate, before);
		
		list.add(candidate);
		
	}

	/**
	 * Maps the source pair (firstIndex1, secondIndex1) onto template atom firstIndex2 and its
	 * neighbour secondIndex2, which generateCandidates supplies as a marked atom and one of its
	 * neighbours. With rotating, the marked atom is put on firstIndex1 and source atom
	 * secondIndex1 is moved to the neighbour's new place. Otherwise, the neighbour is put on
	 * secondIndex1 and the marked atom is moved onto firstIndex1. Candidates are marked done.
	 */
	private void addSplitLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndex1, int secondIndex1, int firstIndex2, int secondIndex2, boolean rotating) {

		float x2 = before.getX(firstIndex1);
		float y2 = before.getY(firstIndex1);

		float fax = after.getX(firstIndex2);
		float fay = after.getY(firstIndex2);
		float sax = after.getX(secondIndex2);			
		float say = after.getY(secondIndex2);			
		
		float angle1 = GeometryUtil.atan2(
			before.getY(secondIndex1) - y2,
			before.getX(secondIndex1) - x2
		);

		float angle2 = GeometryUtil.atan2(say - fay, sax - fax);

		final Molecule correct = before.copy();
		final Molecule linked = after.copy();

		// The rotation is about the template's own firstIndex2 atom, before any translation, so
		// that the direction from that atom to its neighbour matches the source direction.
		GeometryUtil.rotate(linked, fax, fay, angle1 - angle2);
	
		if (rotating) {
			GeometryUtil.translate(linked, x2 - fax, y2 - fay);
			correct.setPosition(secondIndex1, linked.getX(secondIndex2), linked.getY(secondIndex2));
		} else {
			GeometryUtil.translate(linked, before.getX(secondIndex1) - linked.getX(secondIndex2), before.getY(secondIndex1) - linked.getY(secondIndex2));
			linked.setPosition(firstIndex2, x2, y2);
		}

		int oldCount = correct.getAtomCount();
		correct.copyFrom(linked);

		AngleLayout.mergeOverlapping(correct, toBooleanMask(identityOrder(correct, before)));
		if (correct.getAtomCount() == oldCount) 
			return;
			
		LayoutState candidate = new LayoutState();

		candidate.before = correct;
		candidate.after = linked;
		candidate.firstIndices = new int[]{firstIndex1, secondIndex1};
		candidate.secondIndices = new int[]{firstIndex2, secondIndex2};
		// Depth is 1 when source atom firstIndex1 has degree 1, and 0 otherwise.
		candidate.depth = (before.degree(firstIndex1) == 1 ? 1 : 0);
		candidate.done = true;

		prune(candidate, before);
		
		list.add(candidate);
		
	}

	/**
	 * Tries to lay template atoms over every source atom in firstIndices at once, so firstIndices
	 * needs at least two entries. Template atom secondIndex is moved onto firstIndices[0], and
	 * each suitable template atom j is turned onto the direction of firstIndices[1]. Every further
	 * source atom must then find an unused template atom within 0.1, and one miss drops that
	 * trial.
	 */
	private void addAnchoredLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndices[], int secondIndex) {

		float x, y, dx, dy;
		
		final Molecule inter = after.copy();
		float x2 = before.getX(firstIndices[0]);
		float y2 = before.getY(firstIndices[0]);
		GeometryUtil.translate(inter, x2 - inter.getX(secondIndex), y2 - inter.getY(secondIndex));

		float angle1 = GeometryUtil.atan2(
			before.getY(firstIndices[1]) - before.getY(firstIndices[0]), 
			before.getX(firstIndices[1]) - before.getX(firstIndices[0])
		);
		
		float bondLength = GeometryUtil.length(
			before.getX(firstIndices[1]) - before.getX(firstIndices[0]), 
			before.getY(firstIndices[1]) - before.getY(firstIndices[0])
		);
		
		Graph graph = new Graph(after);
		int[] depths = graph.distancesFrom(0);		
		
		IntList secondIndices = new IntList();
		
		for (int j = 1; j <= inter.getAtomCount(); j++) {

			if (secondIndex == j) 
				continue;

			dx = inter.getX(j) - inter.getX(secondIndex);
			dy = inter.getY(j) - inter.getY(secondIndex);

			// Only template atoms as far from secondIndex as the first source bond is long, within
			// 0.1, are tried as the second anchor.
			if (Math.abs(GeometryUtil.length(dx, dy) - bondLength) > 0.1f)
				continue;

			float angle = GeometryUtil.atan2(dy, dx);
			// inter is rotated in place, so each trial starts from the geometry left by earlier
			// ones. The angle is recomputed from the current positions each time.
			GeometryUtil.rotate(inter, x2, y2, angle1 - angle);

			secondIndices.clear();
			secondIndices.add(secondIndex);
			secondIndices.add(j);
			
			boolean matched = true;
			int index2, max;
			
			for (int i = 2; i < firstIndices.length; i++) {
				matched = false;
				for (index2 = 1, max = inter.getAtomCount(); index2 <= max; index2++) {
					if (secondIndices.indexOf(index2) >= 0) 
						continue;
					dx = before.getX(firstIndices[i]) - inter.getX(index2);
					dy = before.getY(firstIndices[i]) - inter.getY(index2);
					// 0.010000001 is 0.1 squared. The first unused template atom inside that
					// radius is taken, not necessarily the nearest one.
					if (dx*dx + dy*dy < 0.010000001F) {
						matched = true;
						secondIndices.add(index2);
						break;
					}
				}					
				if (!matched)
					break;
			}

			// Fewer matches than source atoms means the search above stopped at a miss.
			if (secondIndices.size() < firstIndices.length) 
				continue;
	
			int minDepth = depths.length;
			for (int i = 0; i < secondIndices.size(); i++) {
				minDepth = Math.min(minDepth, depths[secondIndices.get(i)-1]);
			}
	
			dx = 0;
			dy = 0;
			
			// The mean offset between each source atom and its matched template atom becomes a
			// final translation. For example, offsets (0.06, 0), (0, 0) and (-0.03, 0.03) shift
			// the template by (0.01, 0.01).
			for (int i = 0; i < firstIndices.length; i++) {
				dx += before.getX(firstIndices[i]) - inter.getX(secondIndices.get(i));
				dy += before.getY(firstIndices[i]) - inter.getY(secondIndices.get(i));
			}

			float delta = 1.f / firstIndices.length;
			dx *= delta; dy *= delta;

			GeometryUtil.translate(inter, dx, dy);

			final Molecule correct = before.copy();
			int oldCount = correct.getAtomCount();
			correct.copyFrom(inter);
			
			int[] permutation = identityOrder(correct, before);
			
			// Each matched template atom, found at oldCount plus its index, is moved exactly onto
			// its source atom so that mergeOverlapping joins the two.
			for (int i = 0; i < secondIndices.size(); i++) {
				x = correct.getX(firstIndices[i]);
				y = correct.getY(firstIndices[i]);
				correct.setPosition(secondIndices.get(i) + oldCount, x, y);
			}
			
			AngleLayout.mergeOverlapping(correct, toBooleanMask(permutation));
			if (correct.getAtomCount() == oldCount) 
				continue;
			
			LayoutState candidate = new LayoutState();

			candidate.before = correct;
			// A copy is stored because inter keeps being moved by later trials.
			candidate.after = inter.copy();
			candidate.firstIndices = GeometryUtil.copyOf(firstIndices);
			candidate.secondIndices = secondIndices.toArray();
			// Only the two anchor atoms set the depth, even though more atoms may be mapped.
			candidate.depth = Math.min(depths[secondIndex-1], depths[j-1]);
			candidate.done = false;
			
			prune(candidate, before);
			
			list.add(candidate);
	
		}
		
	}

	/**
	 * Superposes a template group onto a source group by their centroids. For every pair of source
	 * atom i and template atom j, the template is turned about its centroid so that j has the same
	 * bearing as i, and the centroids are then matched. Template atoms, highest index first, are
	 * each paired with the nearest still-unmapped source atom, and the template copy is folded
	 * into that atom. With probe false, source atoms are also moved onto the template positions.
	 * The callers pass groups of equal size, which keeps index1 nonzero.
	 */
	private void addGroupLinks(ArrayList list, final Molecule before, final Molecule after, int[] firstIndices, int secondIndices[], boolean probe) {
	
		float x1 = 0, y1 = 0, centerX1, centerY1;
		float x2 = 0, y2 = 0, centerX2, centerY2;
		
		for (int i = 0; i < firstIndices.length; i++) {
			x1 += before.getX(firstIndices[i]);
			y1 += before.getY(firstIndices[i]);
		}
		
		for (int j = 0; j < secondIndices.length; j++) {
			x2 += after.getX(secondIndices[j]);
			y2 += after.getY(secondIndices[j]);
		}

		centerX1 = x1 / firstIndices.length;
		centerY1 = y1 / firstIndices.length;
	
		centerX2 = x2 / secondIndices.length;
		centerY2 = y2 / secondIndices.length;
		
		int atomCount = before.getAtomCount();
		
		for (int i = 0; i < firstIndices.length; i++) {
			for (int j = 0; j < secondIndices.length; j++) {

				final Molecule correct = before.copy();

				final Molecule linked = after.copy();

				float oldAngle = GeometryUtil.atan2(
                    correct.getY(firstIndices[i]) - centerY1,
                    correct.getX(firstIndices[i]) - centerX1
                );
				float newAngle = GeometryUtil.atan2(
					linked.getY(secondIndices[j]) - centerY2,
					linked.getX(secondIndices[j]) - centerX2
				);
				GeometryUtil.rotate(linked, centerX2, centerY2, oldAngle-newAngle);
				GeometryUtil.translate(linked, centerX1 - centerX2, centerY1 - centerY2);

				correct.copyFrom(linked);
			
				int[] permutation = identityOrder(correct, before);
			
				int[] indices = new int[secondIndices.length];
				int[] sorted = GeometryUtil.copyOf(secondIndices);
				GeometryUtil.sort(sorted);

				// mapped is indexed by source atom minus 1, so each source atom is used only once.
				boolean[] mapped = GeometryUtil.filledBooleans(false, atomCount);
				
				// Handling the highest template index first means that removing its merged copy
				// does not renumber the copies still waiting.
				for (int k = sorted.length-1; k >= 0; k--) {

					int index1 = 0;
					float minimum = 0;
					// Template atom sorted[k] sits at atomCount + sorted[k] in the merged
					// molecule.
					int otherIndex = sorted[k]+atomCount;

					for (int l = 0; l < firstIndices.length; l++) {
						if (mapped[firstIndices[l]-1]) 
							continue;
						float dx = correct.getX(firstIndices[l]) - correct.getX(otherIndex);
						float dy = correct.getY(firstIndices[l]) - correct.getY(otherIndex);
						float delta = dx*dx + dy*dy;
						// index1 == 0 makes the first unmapped source atom the starting best
						// match.
						if (index1 == 0 || delta < minimum) {
							minimum = delta;
							index1 = firstIndices[l];
						}
					}

					if (!probe) {
						float dx = correct.getX(otherIndex) - correct.getX(index1);
						float dy = correct.getY(otherIndex) - correct.getY(index1);
						if (dx*dx + dy*dy > 0.010000001F) {
							// When the template atom lies more than 0.1 from its source atom, a
							// carbon is added to linked at the source position and joined to the
							// template atom by a bond of order 0.
							linked.addBond(linked.addAtom("C", correct.getX(index1), correct.getY(index1)), sorted[k], 0);
						}
						correct.setPosition(index1, correct.getX(otherIndex), correct.getY(otherIndex));
					}

					indices[k] = index1;
					mapped[index1-1] = true;
					int[] other = correct.neighbours(otherIndex);
					
					// The template copy's bonds are moved onto the source atom, with the same
					// order and type, before the copy is removed.
					for (int l = 0; l < other.length; l++) {
						int b = correct.bondBetween(otherIndex, other[l]);
						correct.replaceBond(index1, other[l], correct.bondOrder(b), correct.bondType(b));
					}
							
					correct.removeAtom(otherIndex);
					permutation = GeometryUtil.removeIndex(permutation, otherIndex-1);

					linked.setPosition(sorted[k], correct.getX(index1), correct.getY(index1));
				
				}

				// Appended atoms still labelled X are removed from the merged molecule, scanning
				// down from the last atom.
				for (int k = correct.getAtomCount(); k > atomCount; k--) {
					if (correct.symbolAt(k).equals("X")) {
						correct.removeAtom(k);
						permutation = GeometryUtil.removeIndex(permutation, k-1);
						for (int l = 0; l < sorted.length; l++) {
							if (k < sorted[l]) 
								sorted[l]--;
						}
					}
				}
				
				// Every X left in linked becomes carbon.
				for (int k = linked.getAtomCount(); k > 0; k--) {
					if (linked.symbolAt(k).equals("X"))
						linked.setSymbol(k, "C");
				}
					
				LayoutState candidate = new LayoutState();
			
				candidate.before = correct;
				candidate.after = linked;
				candidate.firstIndices = indices;
				candidate.secondIndices = sorted;
				candidate.depth = 0;
				candidate.done = true;
				
				prune(candidate, before);
				
				list.add(candidate);
				
			}
		}
		
	}

	/**
	 * Entries for the original atoms get their 1-based index, so they are nonzero and become true
	 * in toBooleanMask; entries for appended atoms keep what filledInts produced. Example: 3 original
	 * atoms in a 5-atom result give entries 1, 2, 3 first.
	 */
	private static int[] identityOrder(Molecule linked, Molecule molecule) {
		int[] permutation = GeometryUtil.filledInts(0, linked.getAtomCount());
		for (int i = molecule.getAtomCount(); i > 0; i--) {
			permutation[i-1] = i;
		}
		return permutation;
	}
	
	/**
	 * Runs only when both atoms count as saturated, meaning they have hydrogens or degree 3 or
	 * more. Instead of overlaying the atoms, it puts the template atom 1.5 units from the source
	 * atom along a source allowed direction and adds a single bond between them. For example, an
	 * allowed angle of 0 puts the template atom at (x1 + 1.5, y1).
	 */
	private void addOffsetLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndex, int secondIndex) {

		boolean saturated1 = (before.hydrogenCount(firstIndex) != 0) || (before.degree(firstIndex) >= 3);
		boolean saturated2 = (after.hydrogenCount(secondIndex) != 0) || (after.degree(secondIndex) >= 3);
	
		if (saturated1 && saturated2) {

		float[] angles1 = AngleLayout.allowedAngles(before, firstIndex);
		float[] angles2 = AngleLayout.allowedAngles(after, secondIndex);
		Graph graph = new Graph(after);
		int[] depths = graph.distancesFrom(0);
		int i, j;

		for (i = 0; i < angles1.length; i++) {
			for (j = 0; j < angles2.length; j++) {

				float x1 = before.getX(firstIndex), y1 = before.getY(firstIndex);
				float x2 = after.getX(secondIndex), y2 = after.getY(secondIndex);
				
				float offsetX = 1.5f * FloatMath.cos(angles1[i]);
				float offsetY = 1.5f * FloatMath.sin(angles1[i]);
			
				// 3.1415927 is pi, so the template's allowed direction is reversed and points back
				// toward the source atom.
				float angle = GeometryUtil.angleDiff(angles1[i], 3.1415927F + angles2[j]);
			
				final Molecule linked = after.copy();

				GeometryUtil.translate(linked, x1 - x2 + offsetX, y1 - y2 + offsetY);
				GeometryUtil.rotate(linked, x1 + offsetX, y1 + offsetY, angle);

				final Molecule correct = before.copy(); 
				// Computed before copyFrom, this is the index the template atom takes once it is
				// appended after the source atoms.
				int otherIndex = correct.getAtomCount() + secondIndex;
				int oldCount = correct.getAtomCount();
				
				correct.copyFrom(linked);
				
				int[] permutation = identityOrder(correct, before);

				correct.addBond(firstIndex, otherIndex, 1);

				// linked gets a carbon at the source atom's position bonded to the template atom,
				// and that new atom, not secondIndex, is mapped to firstIndex.
				int newIndex = linked.addAtom("C", x1, y1);
				linked.addBond(secondIndex, newIndex, 1);

				AngleLayout.mergeOverlapping(correct, toBooleanMask(permutation));
				if (correct.getAtomCount() == oldCount) 
					continue;
					
				LayoutState candidate = new LayoutState();

				candidate.before = correct;
				candidate.after = linked;
				candidate.firstIndices = new int[] {firstIndex};
				candidate.secondIndices = new int[] {newIndex};
				candidate.depth = depths[secondIndex-1];
				candidate.done = false;
				
				prune(candidate, before);
				
				list.add(candidate);
				
			}
		}
	
		}
		
	}

	/**
	 * Nonzero entries become true, so a mask built from identityOrder is true for the source
	 * atoms.
	 */
	private static boolean[] toBooleanMask(int[] values) {
		boolean[] mask = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			mask[i] = values[i] != 0;
		}
		return mask;
	}
	
	/**
	 * Attaches the template at source atom firstIndex through template atom secondIndex, giving
	 * one candidate per allowed angle of the source atom. The template is turned about its atom so
	 * that the mean direction to its neighbours points along that angle, and is then moved so that
	 * its atom lands on the source atom. A template atom of degree 0 yields nothing.
	 */
	private void addBranchLinks(ArrayList list, final Molecule before, final Molecule after, int firstIndex, int secondIndex) {

        if ((after.degree(secondIndex) == 0))
            return;
        
		float[] angles1 = AngleLayout.allowedAngles(before, firstIndex);

		// When the template atom has more than one bond and the source atom has any, the allowed
		// angles are kept as they are if one lies within 171.88733 degrees of the source atom's
		// mean neighbour direction. Otherwise they are passed through rotateAngles with that
		// direction.
		if ((after.degree(secondIndex) > 1) && (before.degree(firstIndex) > 0)) {
			float dx = 0, dy = 0;
			int[] n = before.neighbours(firstIndex);
			for (int i = 0; i < n.length; i++) {
				dx += before.getX(n[i]) - before.getX(firstIndex);
				dy += before.getY(n[i]) - before.getY(firstIndex);
			}
			float sourceMean = GeometryUtil.atan2(dy, dx);
			
			boolean contained = false;
			for (int i = 0; i < angles1.length; i++) {
				if (Math.abs(GeometryUtil.angleDiff(sourceMean, angles1[i])) * 57.295776F < 171.88733F) {
					contained = true;
					break;
				}
			}
			if (!contained) {
				angles1 = GeometryUtil.rotateAngles(angles1, sourceMean);
			}
		}
		
		float x2 = after.getX(secondIndex), y2 = after.getY(secondIndex);
		float dx = 0, dy = 0;
		int[] neighbours = after.neighbours(secondIndex);
		for (int i = 0; i < neighbours.length; i++) {
			dx += after.getX(neighbours[i]) - x2;
			dy += after.getY(neighbours[i]) - y2;
		}

		float templateMean = GeometryUtil.atan2(dy/neighbours.length, dx/neighbours.length);
		
		float bonus = 0;
		// The starting score is 1 when the template atom has one neighbour and that neighbour's
		// symbol equals the symbol of a non-carbon source atom.
		if (neighbours.length == 1) {
			String s1 = before.symbolAt(firstIndex);
			String s2 = after.symbolAt(neighbours[0]);
			if (!s1.equals("C") && s1.equals(s2)) {
				bonus = 1;
			}
		}
		
		for (int i = 0; i < angles1.length; i++) {
			
			Molecule linked = after.copy();

			// With exactly two marked atoms, the first other X is relabelled XXX so it can be
			// found and removed after merging.
			if (markedIndices.length == 2) {
				for (int j = 1; j <= linked.getAtomCount(); j++) {
					if (j != secondIndex) {
						String s = linked.symbolAt(j);
						if (s.equals("X")) {
							linked.setSymbol(j, "XXX");
							break;
						}
					}
				}
			}
			
			GeometryUtil.rotate(linked, x2, y2, angles1[i] - templateMean);
			GeometryUtil.translate(linked, before.getX(firstIndex) - x2, before.getY(firstIndex) - y2);

			Molecule correct = before.copy();
			int oldCount = correct.getAtomCount();

			correct.copyFrom(linked);
			int[] permutation = identityOrder(correct, before);

			AngleLayout.mergeOverlapping(correct, toBooleanMask(permutation));
			if (correct.getAtomCount() == oldCount) 
				continue;
			
			// After merging, the XXX atom is removed, and its single neighbour, renumbered for the
			// removal, is stored as anchorAtom. index1 stays 0 when there is no XXX atom or when
			// it has a different number of neighbours.
			int index1 = 0;
			for (int j = 1; j <= correct.getAtomCount(); j++) {
				if (!correct.symbolAt(j).equals("XXX")) 
					continue;
				int[] neighbours2 = correct.neighbours(j);
				if (neighbours2.length == 1) {
					index1 = neighbours2[0];
					if (index1 > j) {
						index1--;
					}
				}
				// After j--, j is the 0-based slot of the atom just removed.
				correct.removeAtom(j--);
				GeometryUtil.removeIndex(permutation, j);
				break;
			}
				
			LayoutState candidate = new LayoutState();
			
			candidate.before = correct;
			candidate.after = linked;
			candidate.firstIndices = new int[] {firstIndex};
			candidate.secondIndices = new int[] {secondIndex};
			candidate.depth = 0;
			candidate.done = true;
			candidate.score = bonus;
			candidate.anchorAtom = index1;
			
			prune(candidate, before);
			
			list.add(candidate);
			
		}
		
	}

	/**
	 * Finds every X atom in the target that has at least one bond and collects its distinct
	 * neighbours. It then copies the target into markedTemplate and afterwards removes those X
	 * atoms from the target.
	 */
	private void markPinned() {
		
		markedIndices = null;
		markedPartners = null;
		
		/* mark pinned X-atoms in target molecule */
		for (int i = 1; i <= targetModel.getAtomCount(); i++) {
			String s = targetModel.symbolAt(i);
			if (s.equals("X") && targetModel.degree(i) > 0) {
				markedIndices = GeometryUtil.append(markedIndices, i);
				int[] n = targetModel.neighbours(i);
				for (int j = 0; j < n.length; j++) {
					if (GeometryUtil.indexOf(n[j], markedPartners) >= 0)
						continue;
					markedPartners = GeometryUtil.append(markedPartners, n[j]);
				}
			}
		}
		
		int count = GeometryUtil.length(markedIndices);
		if (count <= 0) 
			return;
		
		markedTemplate = targetModel.copy();
		
		// Atoms are removed from the highest index down, because markedIndices is ascending and
		// each removal shifts the atoms after it.
		for (int i = markedIndices.length-1; i >= 0; i--) {
			targetModel.removeAtom(markedIndices[i]);
		}
		
	}

	/**
	 * @return the markedTemplate
	 */
	public final Molecule getMarkedTemplate() {
		return markedTemplate;
	}

	/**
	 * Wraps once in each direction. With 5 candidates, index 4 plus 1 gives 0, and index 0 minus 1
	 * gives 4. A delta larger than the list size is wrapped only once.
	 */
	public final void shiftSelection(int delta) {
		this.selectedIndex += delta;
		if (this.selectedIndex < 0) {
			this.selectedIndex += this.candidates.size();
		}
		if (this.selectedIndex >= this.candidates.size()) {
			this.selectedIndex -= this.candidates.size();
		}
	}

	/**
	 * Ranks placements that map the source atom pair (firstIndex, secondIndex) onto template atom
	 * pairs. Marked atom and neighbour pairs of markedTemplate go through addSplitLinks, and every
	 * bond of the stripped target goes through addPairLinks.
	 */
	public final void generateCandidates(int firstIndex, int secondIndex) {

		long time = SystemClock.uptimeMillis();
		
		final Molecule before = this.sourceModel.copy();
		final Molecule after = this.targetModel.copy();
		
		ArrayList list = new ArrayList();
	
		/* links through pinned template atoms */
		if (this.markedTemplate != null) {
			final Molecule mirrored = markedTemplate.copy();
			GeometryUtil.flipHorizontally(mirrored);
			for (int i = 0; i < GeometryUtil.length(markedIndices); i++) {
				// The 5000 ms budget is checked once per marked atom, so one atom's batch of calls
				// can run past it.
				if ((SystemClock.uptimeMillis() - time) > 5000) {
					break;
				}
				int markedIndex = markedIndices[i];
				int[] neighbours = this.markedTemplate.neighbours(markedIndex);
				for (int j = 0; j < neighbours.length; j++) {
					int thirdIndex = neighbours[j]; 
					// Every combination is tried: both orders of the source pair, original and
					// mirrored template, rotating and fixed.
					addSplitLinks(list, before, this.markedTemplate, firstIndex, secondIndex, markedIndex, thirdIndex, true);
					addSplitLinks(list, before, this.markedTemplate, secondIndex, firstIndex, markedIndex, thirdIndex, true);
					addSplitLinks(list, before, mirrored, firstIndex, secondIndex, markedIndex, thirdIndex, true);
					addSplitLinks(list, before, mirrored, secondIndex, firstIndex, markedIndex, thirdIndex, true);
					addSplitLinks(list, before, this.markedTemplate, firstIndex, secondIndex, markedIndex, thirdIndex, false);
					addSplitLinks(list, before, this.markedTemplate, secondIndex, firstIndex, markedIndex, thirdIndex, false);
					addSplitLinks(list, before, mirrored, firstIndex, secondIndex, markedIndex, thirdIndex, false);
					addSplitLinks(list, before, mirrored, secondIndex, firstIndex, markedIndex, thirdIndex, false);
				}
			}
		}
	
		// Shadows the mirrored copy used above; this one mirrors the stripped target rather than
		// markedTemplate.
		final Molecule mirrored = after.copy();
		GeometryUtil.flipHorizontally(mirrored);
		for (int i = 1; i <= after.bondCount(); i++) {
			if ((SystemClock.uptimeMillis() - time) > 5000) {
				break;
			}
			int firstIndex1 = after.bondFirst(i), secondIndex1 = after.bondSecond(i);
			// Each template bond is tried in both directions, on the original and the
			// mirrored copy.
			addPairLinks(list, before, after, firstIndex, secondIndex, firstIndex1, secondIndex1);
			addPairLinks(list, before, mirrored, firstIndex, secondIndex, firstIndex1, secondIndex1);
			addPairLinks(list, before, after, firstIndex, secondIndex, secondIndex1, firstIndex1);
			addPairLinks(list, before, mirrored, firstIndex, secondIndex, secondIndex1, firstIndex1);
		}

		rankCandidates(list);
			
	}

	/**
	 * Ranks placements that lay the template over the source atoms in indices. Group links run
	 * only when the group size equals the marked count (probe) or the partner count (moving source
	 * atoms). Anchored links then try every target atom as the anchor for indices[0], on the
	 * unmirrored target and on its mirror.
	 */
	public final void generateFromIndices(int[] indices) {

		long time = SystemClock.uptimeMillis();
		
		final Molecule before = this.sourceModel.copy(); 
		final Molecule after = this.targetModel.copy();
		
		ArrayList list = new ArrayList();

		/* marked templates */
		if (this.markedTemplate != null) {
			final Molecule mirrored = this.markedTemplate.copy();
			GeometryUtil.flipHorizontally(mirrored);
			// markedPartners is non-null here, since markedTemplate is set only when bonded X
			// atoms exist.
			if (this.markedIndices.length == indices.length) {
				addGroupLinks(list, before, this.markedTemplate, indices, this.markedIndices, true);
				addGroupLinks(list, before, mirrored, indices, this.markedIndices, true);
			}
			if (this.markedPartners.length == indices.length) {
				addGroupLinks(list, before, this.markedTemplate, indices, this.markedPartners, false);
				addGroupLinks(list, before, mirrored, indices, this.markedPartners, false);
			}
		}

		final Molecule mirrored = after.copy();
		GeometryUtil.flipHorizontally(mirrored);
		for (int i = 1; i <= after.getAtomCount(); i++) {
			// The budget is checked per target atom, and both calls for that atom complete once
			// started.
			if ((SystemClock.uptimeMillis() - time) > 5000)
				break;
			addAnchoredLinks(list, before, after, indices, i);
			addAnchoredLinks(list, before, mirrored, indices, i);
		}
	
		rankCandidates(list);
		
	}

	public final int getCandidateCount() {
		return this.candidates.size();
	}

	/**
	 * Ranks placements attached at the single source atom firstIndex. Branch links come first,
	 * through each marked atom of markedTemplate, followed by single and offset links against
	 * every target atom, each on the unmirrored and mirrored copies.
	 */
	public final void generateForNode(int firstIndex) {
		
		long time = SystemClock.uptimeMillis();

		final Molecule before = this.sourceModel.copy();
		final Molecule after = this.targetModel.copy();
		
		ArrayList list = new ArrayList();

		if (this.markedTemplate != null) {
			
			final Molecule mirrored = this.markedTemplate.copy();
			
			GeometryUtil.flipHorizontally(mirrored);
			for (int i = 0; i < GeometryUtil.length(this.markedIndices); i++) {
				if ((SystemClock.uptimeMillis() - time) > 5000)
					break;
				addBranchLinks(list, before, this.markedTemplate, firstIndex, this.markedIndices[i]);
				addBranchLinks(list, before, mirrored, firstIndex, this.markedIndices[i]);
			}
			
		}
		
		final Molecule mirrored = after.copy();
		GeometryUtil.flipHorizontally(mirrored);
		
		for (int i = 1; i <= after.getAtomCount(); i++) {
			if ((SystemClock.uptimeMillis() - time) > 5000)
				break;
            addSingleLinks(list, before, after, firstIndex, i);
            addSingleLinks(list, before, mirrored, firstIndex, i);
            addOffsetLinks(list, before, after, firstIndex, i);
            addOffsetLinks(list, before, mirrored, firstIndex, i);
		}
			
		rankCandidates(list);

	}

	/**
	 * Returns null when there are no candidates or the index is negative; otherwise returns the
	 * entry at selectedIndex.
	 */
	public final LayoutState getSelected() {
		
		if (this.candidates.size() == 0) 
			return null;
		
		if (this.selectedIndex < 0) 
			return null;
		
		return (LayoutState)this.candidates.get(this.selectedIndex);
	
	}

	/**
	 * Adds placements that only turn the template as a whole. The template is first moved to the
	 * right of the source and centred on it vertically. It is then rotated about its own
	 * bounding-box centre by each listed angle, and any rotation whose geometry matches an
	 * existing candidate's template is skipped.
	 */
	public final void generateRotations() {
	
		final Molecule before = this.sourceModel.copy();
		final Molecule after = this.targetModel.copy();
		float angle, x, y;
		
		if (before.getAtomCount() > 0) {
			// For example, a source maxX of 3 and a template minX of -1 give dx 5, leaving a gap
			// of 1 between the boxes. With no source atoms, the template stays where it is.
			float dx = before.maxX() + 1 - after.minX();
			float dy = 0.5f * (before.minY() + before.maxY()) - 0.5f * (after.minY() + after.maxY());
			GeometryUtil.translate(after, dx, dy);
		}

		float[] delta = new float[] {
			0, 30, 45, 60, 90,
			120, 135, 150, 180, 210,
			225, 240, 270, 300, 315,
			330
		};
		
		for (int i = 0; i < delta.length; i++) {
		    // 0.017453292 converts degrees to radians. The sign is flipped, so each listed angle
		    // is applied in the opposite rotational sense.
		    angle = -delta[i] * 0.017453292F;
			final Molecule rotated = after.copy();
			x = 0.5f * (after.minX() + after.maxX());
			y = 0.5f * (after.minY() + after.maxY());
			GeometryUtil.rotate(rotated, x, y, angle);
			boolean known = false;
			for (int j = 0; j < candidates.size(); j++) {
				final LayoutState candidate = (LayoutState)candidates.get(j);
				// The comparison also covers candidates added earlier in this loop, so repeated
				// geometries appear only once.
				if (GeometryUtil.sameMolecule(rotated, candidate.after)) {
					known = true;
					break;
				}
			}
			if (known)
				continue;
			LayoutState candidate = new LayoutState();
			// before is the source with the rotated template appended, and the mapping arrays are
			// not assigned here.
			candidate.before = before.copy();
			candidate.before.copyFrom(rotated);
			candidate.after = rotated;
			identityOrder(candidate.before, before);
			candidate.depth = 0;
			candidate.done = false;
			this.candidates.add(candidate);
		}
	
	}
	
}
