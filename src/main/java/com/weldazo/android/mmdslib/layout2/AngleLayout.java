package com.weldazo.android.mmdslib.layout2;

import android.util.FloatMath;

import com.weldazo.android.mmdslib.geometry.FloatList;
import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.IntList;
import com.weldazo.android.mmdslib.graph.Graph;

import java.util.Arrays;

/**
 * Static helpers that choose bond directions around an atom. Atoms and bonds are numbered from 1,
 * so per-atom arrays are read at number minus one.
 */
public final class AngleLayout {
  // Ideal sets of bond angles (radians), indexed by geometry key.
  public static final float[][] IDEAL_ANGLES = {
    {0.0f, 3.1415927f},
    {0.0f, 2.0943952f},
    {0.0f, 2.0943952f, 4.1887903f},
    {0.0f, 1.5707964f, 2.6179938f, 4.1887903f},
    {0.0f, 2.0943952f, 3.1415927f, 4.1887903f},
    {0.0f, 1.5707964f, 3.1415927f, 4.712389f},
    {0.0f, 1.5707964f, 2.6179938f, 3.6651914f, 4.712389f},
    {0.0f, 1.0471976f, 1.5707964f, 3.1415927f, 3.6651914f},
    {0.0f, 1.0471976f, 2.0943952f, 3.1415927f, 4.1887903f, 5.2359877f},
    {0.0f, 0.7853982f, 1.5707964f, 3.1415927f, 3.9269907f, 4.712389f},
  };


  /**
   * Returns the angle in anglesIn whose point 1.5 units out from atom gets the lowest
   * positionScore. anglesIn must hold at least one angle. On equal scores the earlier angle is
   * kept.
   */
  public static float bestAngle(Molecule molecule, int atom, float[] anglesIn)
  {
    final float distance = 1.5f;
    final float minDistance = 0.2f;
    float bestAngle = anglesIn[0];
    float bestScore = Float.MAX_VALUE;

    // Loop through angles, targeting a position at a distance from the atom
    for (int i = 0; i < anglesIn.length; i++) {
      float targetX = molecule.getX(atom) + distance * FloatMath.cos(anglesIn[i]);
      float targetY = molecule.getY(atom) + distance * FloatMath.sin(anglesIn[i]);

      // Score the target position; lower is better
      float distanceScore = GeometryUtil.positionScore(molecule, targetX, targetY);
      // The penalty below can only raise a score, so a candidate already worse than the best
      // cannot win.
      if (distanceScore > bestScore) {
        continue;
      }

      // Make sure this new position isn't too close to another atom
      boolean tooClose = false;
      // The loop also tests atom itself, which can never be within 0.2 of a point 1.5 units away.
      for (int j = 1; j <= molecule.getAtomCount(); j++) {
        float distX = molecule.getX(j) - targetX;
        float distY = molecule.getY(j) - targetY;
        // Squared distances are compared, so no square root is needed.
        if (distX * distX + distY * distY < minDistance * minDistance)  {
          tooClose = true;
          break;
        }
      }
      if (tooClose) {
        // Penalise the position so that it only wins if nothing else is
        // available, while still being ranked by its score.
        distanceScore += 1.0e5f;
      }

      if (distanceScore < bestScore) {
        bestScore = distanceScore;
        bestAngle = anglesIn[i];
      }
    }

    return bestAngle;
  }

  public static int addLabelledAtom(Molecule molecule, String symbol) {
    // Add an atom beside the molecule and return the number of the atom.

    // The new atom sits 1.5 units to the right of the rightmost coordinate, at the height of the
    // largest Y.
    return molecule.addAtom(symbol, molecule.getMaxX() + 1.5f,
        molecule.getMaxY());
  }

  /**
   * placed is indexed by atom number minus one and must cover every atom. A pair merges
   * only when one atom is placed, the other is not, and they lie closer than 0.2.
   */
  public static void mergeOverlapping(Molecule molecule,
                                       boolean[] placed) {
    // Sometimes we end up with overlapping atoms, e.g. O where there's
    // already a C or unassigned atom.
    // This method finds such atoms, and removes them after swapping the
    // bonds.

    boolean[] removeAtom = GeometryUtil.newBooleanArray(false, molecule.getAtomCount());

    int numAtoms = molecule.getAtomCount();
    // Coordinates are read once here. Merging moves no atom, so the snapshot stays valid
    // throughout the loop.
    float[] xs = GeometryUtil.getXs(molecule);
    float[] ys = GeometryUtil.getYs(molecule);

    for (int i = 1; i <= numAtoms; i++) {
      if (placed[i - 1]) {
        for (int j = 1; j <= numAtoms; j++) {
          if (!placed[j - 1] && !removeAtom[j - 1] && !removeAtom[i - 1]) {
            // For this to be possible, we must have atoms not placed,
            // and not marked for removal.
            float vecX = xs[i - 1] - xs[j - 1];
            float vecY = ys[i - 1] - ys[j - 1];
            if (vecX * vecX + vecY * vecY < 0.2f * 0.2f) {
              int atomToKeep;
              int atomToRemove;
              // Prefer keeping a heteroatom over a carbon
              if (molecule.getSymbol(i).equals("C") &&
                  !molecule.getSymbol(j).equals("C") &&
                  !molecule.getSymbol(j).equals("X")) {
                atomToKeep = j;
                atomToRemove = i;
              } else {
                atomToKeep = i;
                atomToRemove = j;
              }

              // Bonds are moved onto the kept atom before anything is deleted, so no bond is lost
              // with the removed atom.
              for (int k = 1; k <= molecule.getBondCount(); k++) {
                if (molecule.getBondAtom1(k) == atomToRemove) {
                  molecule.setBondAtom1(k, atomToKeep);
                }
                if (molecule.getBondAtom2(k) == atomToRemove) {
                  molecule.setBondAtom2(k, atomToKeep);
                }
              }
              removeAtom[atomToRemove - 1] = true;
            }
          }
        }
      }
    }

    // Removing from the highest number down keeps the pending lower numbers valid, even if a
    // removal renumbers the atoms after it.
    for (int i = removeAtom.length; i > 0; i--) {
      if (removeAtom[i - 1]) {
        molecule.removeAtom(i);
      }
    }

    GeometryUtil.normalizeMolecule(molecule);
  }

  /**
   * numBonds is a row key into IDEAL_ANGLES. Returns null when arrayIn already has as many angles
   * as that row, or when no placement fits. With arrayIn empty, returns a copy of the whole row.
   */
  public static float[] missingAngles(int numBonds, float[] arrayIn)
  {
    // Given a set of occupied angles, find the angles of the ideal
    // geometry that are still free, by fitting the geometry onto the
    // occupied angles.

    float[] angles = IDEAL_ANGLES[numBonds];
    if (arrayIn.length >= angles.length) {
      return null;
    } else if (arrayIn.length == 0) {
      return GeometryUtil.copyFloats(angles);
    }

    // Find the placements where every angle in arrayIn is matched
    // within 3 degrees, and collect the unused angles.
    FloatList bestAngles = new FloatList();

    for (int i = 0; i < arrayIn.length; i++) {
      for (int j = 0; j < angles.length; j++) {
        // A direction of -1 tries the mirror image of the ideal geometry.
        for (int direction = 1; direction >= -1; direction -= 2) {
          float[] testAngles = new float[angles.length];
          for (int k = 0; k < angles.length; k++) {
            // Try placing this into the structure at every angle and
            // direction.
            testAngles[k] =
                GeometryUtil.normalizeAngle(arrayIn[i] + direction *
                         (angles[k] - angles[j]));
          }

          // Now see if there's a good fit against each angle in arrayIn.
          boolean[] used = GeometryUtil.newBooleanArray(false, angles.length);
          int matchCount = 0;
          for (int k = 0; k < testAngles.length; k++) {
            if (!used[k]) {
              for (int m = 0; m < arrayIn.length; m++) {
                if (Math.abs(GeometryUtil.angleDifference(testAngles[k], arrayIn[m])) <
                    0.05235988f) { // 3 degrees
                  // Close enough
                  used[k] = true;
                  matchCount++;
                  break;
                }
              }
            }
          }

          // The placement fits when the number of matched ideal angles equals the number of
          // occupied angles. Many anchor choices give the same free angles, so duplicates are
          // expected here and are merged below.
          if (matchCount == arrayIn.length) {
            // Add in the unused angles
            for (int k = 0; k < testAngles.length; k++) {
              if (!used[k]) {
                bestAngles.add(testAngles[k]);
              }
            }
          }
        }
      }
    }

    if (bestAngles.size() == 0) {
      return null;
    }

    // Sort
    bestAngles = new FloatList(GeometryUtil.sortFloats(bestAngles.toArray()));
    // Merge angles within 5 degrees
    for (int i = 0; i < bestAngles.size() - 1; i++) {
      float diff = GeometryUtil.angleDifference(bestAngles.get(i + 1),
          bestAngles.get(i));
      // Merging only compares neighbours in sorted order. The last angle is never compared with
      // the first.
      if (Math.abs(diff) < 0.08726646f) { // 5 degrees
        // Replace the pair by its midpoint
        bestAngles.set(i, bestAngles.get(i) + 0.5f * diff);
        bestAngles.removeAt(i + 1);
        // Stepping back compares the merged midpoint with the next angle again, so a run of close
        // angles collapses into one.
        i--;
      }
    }

    return bestAngles.toArray();
  }

  public static float[] allowedAngles(Molecule molecule, int atom) {
    // Get an array containing all angles available for connecting
    // substituents to the specified atom.
    // This set does not reflect existing angles - it will put all
    // possibilities here, including angles half way between existing.
    float[] preferredAngles = preferredAngles(molecule, atom, 1);
    float[] backupAngles = gapAngles(molecule, atom);

    float[] totalAngles;
    if (preferredAngles != null && preferredAngles.length != 0) {
      if (backupAngles != null && backupAngles.length != 0) {
        totalAngles = new float[preferredAngles.length +
                                backupAngles.length];

        // Preferred angles always go at the front
        for (int i = 0; i < preferredAngles.length; i++) {
          totalAngles[i] = preferredAngles[i];
        }
        // Now the backup angles
        for (int i = 0; i < backupAngles.length; i++) {
          totalAngles[preferredAngles.length + i] = backupAngles[i];
        }
      } else {
        totalAngles = preferredAngles;
      }
    } else {
      totalAngles = backupAngles;
    }

    // After sorting, the front-first order of preferred angles is not kept.
    float[] sortedAngles = GeometryUtil.sortFloats(totalAngles);

    // Filter out angles within 2 degrees
    float[] filteredAngles = new float[totalAngles.length];
    filteredAngles[0] = sortedAngles[0];
    int filteredSize = 1;
    for (int i = 1; i < sortedAngles.length; i++) {
      float diff = GeometryUtil.angleDifference(sortedAngles[i],
          sortedAngles[i - 1]);
      // Each angle is compared with the previous sorted angle, not with the last one kept. For 10,
      // 11.5 and 13 degrees, only 10 survives.
      if (Math.abs(diff) > 0.034906585f) { // 2 degrees
        filteredAngles[filteredSize++] = sortedAngles[i];
      }
    }

    return GeometryUtil.truncate(filteredAngles, filteredSize);
  }

  /**
   * With no neighbours, returns fixed directions chosen by PeriodicTable.blocks. Otherwise,
   * returns the free angles of the first candidate geometry that fits, or an empty array.
   */
  public static float[] preferredAngles(Molecule molecule,
      int atom, int algorithm) {
    int[] neighbours = molecule.getNeighbours(atom);
    float[] neighbourAngles;

    if (neighbours.length == 0) {
      // No bonds yet: offer a fixed list of directions, depending on the
      // element's block.
      int atomicNum = molecule.getAtomicNumber(atom);
      // Four directions at right angles for block values up to 2, eight directions otherwise.
      if (PeriodicTable.blocks[atomicNum] <= 2) {
        neighbourAngles = new float[]{
            0.0f, 1.5707964f, 3.1415927f, -1.5707964f
        };
      } else {
        neighbourAngles = new float[]{
            1.5707964f, -1.5707964f, 0.5235988f, 2.6179938f,
            3.6651914f, -0.5235988f, 3.1415927f, 0.0f
        };
      }
    } else {
      int[] candidateGeometries = candidateGeometries(molecule, atom, algorithm);
      neighbourAngles = GeometryUtil.neighbourAngles(molecule, atom, neighbours);
      for (int i = 0; i < candidateGeometries.length; i++) {
        // The values from candidateGeometries are IDEAL_ANGLES keys and are tried in the order
        // returned.
        float[] angleRet = missingAngles(candidateGeometries[i], neighbourAngles);
        if (angleRet != null) {
          return angleRet;
        }
      }

      // If there's no suitable angles, it's up to the caller
      // to place it by a best fit.
      return new float[0];
    }

    return neighbourAngles;
  }

  public static int[] pickClosePairs(Molecule molecule, int[] atomArray) {
    // Return all unbonded pairs of atoms that lie closer than 1.6 units;
    // failing that, the closest unbonded pair beyond that distance.
    if (atomArray.length < 2) {
      return null;
    } else if (atomArray.length == 2) {
      // Two atoms are returned as the same array unless they are bonded.
      int bondID = molecule.getBondIndex(atomArray[0], atomArray[1]);
      if (bondID > 0) {
        return null;
      }
      return atomArray;
    }

    // Tracks the smallest squared distance at or beyond 1.6.
    float closestDistanceSqd = Float.MAX_VALUE;
    int closestAtom = 0;
    int closestAtom2 = 0;

    // This holds the squared threshold, 2.56.
    final float closeDistanceSqd = 1.6f * 1.6f;

    IntList returnAtoms = new IntList();

    float distanceSqd;
    for (int i = 0; i < atomArray.length - 1; i++) {
      for (int j = i + 1; j < atomArray.length; j++) {
        int bondIndex = molecule.getBondIndex(atomArray[i], atomArray[j]);
        if (bondIndex > 0) {
          continue;
        }
        float distanceX = molecule.getX(atomArray[i]) -
                            molecule.getX(atomArray[j]);
        float distanceY = molecule.getY(atomArray[i]) -
                            molecule.getY(atomArray[j]);
        distanceSqd = distanceX * distanceX + distanceY * distanceY;
        if (distanceSqd < closeDistanceSqd) {
          // The result is a flat list of pairs, and one atom may appear in several pairs.
          returnAtoms.add(atomArray[i]);
          returnAtoms.add(atomArray[j]);
        } else if (distanceSqd < closestDistanceSqd) {
          // Remember the closest pair beyond that distance
          closestDistanceSqd = distanceSqd;
          closestAtom = atomArray[i];
          closestAtom2 = atomArray[j];
        }
      }
    }

    // A zero test works because atom numbers start at 1.
    if (returnAtoms.size() == 0 && closestAtom != 0) {
      returnAtoms.add(closestAtom);
      returnAtoms.add(closestAtom2);
    }

    if (returnAtoms.size() == 0) {
      return null;
    }

    return returnAtoms.toArray();
  }

  /**
   * With no neighbours, returns four right-angle directions. With one neighbour, returns an empty
   * array.
   */
  public static float[] gapAngles(Molecule molecule, int atom) {
    // Get an array of angles for attaching bonds to a specified
    // atom, based on the current angles of bonds on that atom.
    // Simply get the bond angles and bisect them.

    int[] neighbours = molecule.getNeighbours(atom);
    int neighbourCount = neighbours.length;
    float[] gapAngles;

    if (neighbourCount == 0) {
      gapAngles = new float[] {
          0.0f, 1.5707964f, 3.1415927f, -1.5707964f
      };
    } else if (neighbourCount == 1) {
      // A single bond leaves no gap to bisect
      gapAngles = new float[0];
    } else {
      gapAngles = new float[neighbourCount];

      float[] neighbourAngles = GeometryUtil.sortFloats(
             GeometryUtil.neighbourAngles(molecule, atom, neighbours));

      for (int i = 0; i < neighbourCount; i++) {
        // The last sorted bond is paired with the first, closing the circle.
        int comparison = (i < neighbourCount - 1) ? i + 1 : 0;
        float angleDiff = GeometryUtil.angleDifference(
            neighbourAngles[comparison], neighbourAngles[i]);
        // The gap is measured forward from bond i. With bonds at 0 and 90 degrees, this gives
        // bisectors at 45 and 225 degrees.
        if (angleDiff < 0) {
          angleDiff += 2 * (float) Math.PI;
        }
        gapAngles[i] = GeometryUtil.normalizeAngle(
          neighbourAngles[i] + 0.5f * angleDiff);
      }
    }

    return gapAngles;
  }

  /**
   * Returns IDEAL_ANGLES keys, not atoms. The neighbours are reordered only on a local copy.
   */
  public static int[] candidateGeometries(Molecule molecule, int atom,
                                              int algorithm) {
    // Get the keys of the IDEAL_ANGLES geometries that fit the current
    // bonds of atom, as rough approximation of an eventual ring, or chain.
    // Neighbours are ranked by (1) multiplicity; then (2) element.

    int[] neighbours = GeometryUtil.copyInts(molecule.getNeighbours(atom));
    int neighbourCount = neighbours.length;

    int atomicNum = molecule.getAtomicNumber(atom);
    int block = PeriodicTable.blocks[atomicNum];
    int period = PeriodicTable.periods[atomicNum];
    String symbol = molecule.getSymbol(atom);

    int[] multiplicity = new int[neighbourCount];
    int[] element = new int[neighbourCount];
    int[] hash = new int[neighbourCount];

    // Create a hash to sort by
    for (int i = 0; i < neighbourCount; i++) {
      multiplicity[i] = 100 * molecule.getBondOrder(
              molecule.getBondIndex(atom, neighbours[i]));
      element[i] = molecule.getAtomicNumber(neighbours[i]);
      // Bond order weighs 200 per step, so order dominates and atomic number breaks ties. A single
      // bond to C scores 206, a double bond to O scores 408.
      hash[i] = 2 * multiplicity[i] + element[i];
    }

    // Sort neighbours by hash, stepping back after each swap
    int i = 0;
    // Insertion-style sort: after a swap it steps back one place to bubble the smaller hash
    // further forward.
    while (i < neighbourCount - 1) {
      if (hash[i] > hash[i + 1]) {
        GeometryUtil.swap(neighbours, i, i + 1);
        GeometryUtil.swap(multiplicity, i, i + 1);
        GeometryUtil.swap(element, i, i + 1);
        GeometryUtil.swap(hash, i, i + 1);
        if (i > 0) {
          i--;
        }
        continue;
      }
      i++;
    }

    // The angles follow the sorted order, so the neighbours are tried as the reference below from
    // the lowest-ranked one up.
    float[] angles = GeometryUtil.neighbourAngles(molecule, atom, neighbours);

    if (neighbourCount == 1) {
      if (symbol.equals("C") || symbol.equals("N")) {
        if (multiplicity[0] == 200 && algorithm == 2) {
          // A new int[1] is {0}, the row {0, 180 degrees}.
          return new int[1]; // 180 degrees
        }

        if ((multiplicity[0] == 300 && algorithm == 1) ||
            (multiplicity[0] == 100 && algorithm == 3)) {
          return new int[1]; // 180 degrees
        }
      }

      if (block > 2) {
        return new int[] {8, 9};
      }
      if (algorithm != 0 && (symbol.equals("C") ||
                             symbol.equals("N") ||
                             symbol.equals("O"))) {
        return new int[] {2};
      }

      // Else
      return new int[] {2, 0};
    } else if (neighbourCount == 2) {
      // Is the only angle roughly 180 degrees?
      if (Math.abs(GeometryUtil.angleDifference(angles[0], angles[1])) >= 3.054326f) {
        if (block <= 2) {
          return new int[] {5};
        }
        return new int[] {8, 9};
      }
   }

   // All other cases - assemble potential geometries, ie which
   // IDEAL_ANGLES keys to test, then test each of them for a fit.
    IntList validKeys = new IntList();

    if (block == 0) {
      validKeys.add(2);
      validKeys.add(5);
    } else if (block == 1) {
      validKeys.add(2);
      validKeys.add(5);
      validKeys.add(8);
      validKeys.add(9);
    } else if (block == 2) {
      validKeys.add(2);
      if (symbol.equals("C")){
        validKeys.add(3);
        validKeys.add(4);
        validKeys.add(5);
      } else {
        validKeys.add(3);
        validKeys.add(4);
        validKeys.add(5);
        if (period > 3) {
          validKeys.add(8);
          validKeys.add(9);
        }
      }
    } else {
      validKeys.add(8);
      validKeys.add(9);
    }

    // Now test each of the validKeys for fit, dropping those that don't.
    for (int k = validKeys.size() - 1; k >= 0; k--) {
      int testKey = validKeys.get(k);

      // With no neighbours, this test is skipped and every key is kept.
      if (angles.length > 1) { // Don't bother for atom with one neighbour
        float[] testAngles = IDEAL_ANGLES[testKey];
        float[] adjustedAngles = new float[angles.length];
        boolean[] matched = new boolean[testAngles.length];
        boolean anglesMatch = true;
        for (int j = 0; j < angles.length; j++) {
          for (int direction = 1; direction >= -1; direction -= 2) {
            // Angles relative to neighbour j, turned either way
            for (int n = 0; n < angles.length; n++) {
              // Angles are taken relative to angles[j], which therefore always matches the ideal
              // 0.
              adjustedAngles[n] = direction *
                      (angles[n] - angles[j]);
            }

            Arrays.fill(matched, false);
            // The match state is reset for each direction, so only the last attempt decides.
            anglesMatch = true; // assume until proven otherwise
            for (int n = 0; n < adjustedAngles.length; n++) {
              boolean found = false;
              // check each of the adjustedAngles against some unused
              // angle of the ideal shape
              for (int m = 0; m < testAngles.length; m++) {
                if (!matched[m] &&
                    Math.abs(GeometryUtil.angleDifference(
                           adjustedAngles[n], testAngles[m])) <
                    0.05235988f) { // 3 degrees
                  found = true;
                  matched[m] = true;
                  break;
                }
              }
              if (!found) {
                anglesMatch = false;
                break;
              }
            }
            if (anglesMatch) {
              break; // break from direction loop
            }
          }

          if (anglesMatch) {
            break;
          }
        }

        if (!anglesMatch) {
          validKeys.removeAt(k);
        }
      }
    }

    return validKeys.toArray();
  }

  public static Molecule rebalanceBonds(Molecule molecule, int atom,
                                     int geometryInt) {
    // Rotate the bonds of atom that are not fixed so that its bond
    // angles fit the geometry IDEAL_ANGLES[geometryInt]. Everything
    // attached through a rotated bond turns with it.
    // Returns the rebalanced copy, or null if nothing can or need move.

    float[] idealAngles = IDEAL_ANGLES[geometryInt];
    int numBonds = idealAngles.length;

    int[] neighbours = molecule.getNeighbours(atom);
    int neighbourCount = neighbours.length;

    // Also returns null when the atom has more bonds than the geometry has slots. This guarantees
    // that a free ideal angle is found for every bond below.
    if (neighbourCount > numBonds || neighbourCount <= 1) {
      return null;
    }

    float[] inAngles = GeometryUtil.neighbourAngles(molecule, atom, neighbours);

    // Return if every bond is fixed
    boolean allFixed = true;
    boolean[] fixed = new boolean[neighbourCount];
    for (int i = 0; i < neighbourCount; i++) {
      fixed[i] = molecule.isBondFixed(
                           molecule.getBondIndex(atom, neighbours[i]));
      if (!fixed[i]) {
        allFixed = false;
      }
    }

    if (allFixed) {
      return null;
    }

    // Count the atoms in the same component as this atom; this sets the
    // number of spreading passes below.
    int passes = 0;
    // The component size sets how many passes spread the weights, so weight can reach every atom
    // of the component.
    int[] componentIds = new Graph(molecule).componentIds();

    for (int i = 0; i < componentIds.length; i++) {
      if (componentIds[i] ==
          componentIds[atom - 1]) {
        passes++;
      }
    }

    // Weight of each atom: how costly it is to move it.
    float[] atomAdjustments = GeometryUtil.newFloatArray(1f, molecule.getAtomCount());
    float[] oldAdjustments = new float[molecule.getAtomCount()];
    // Don't add weight to the focus atom.
    atomAdjustments[atom - 1] = 0f;
    while (passes > 0) {
      for (int i = 0; i < molecule.getAtomCount(); i++) {
        // A snapshot makes each pass use only the previous pass's weights, whatever the bond
        // order.
        oldAdjustments[i] = atomAdjustments[i];
      }
      for (int i = 1; i <= molecule.getBondCount(); i++) {
        // Each bonded atom gets a fraction of the weight of the other.
        int position1 = molecule.getBondAtom1(i) - 1;
        int position2 = molecule.getBondAtom2(i) - 1;
        // Each pass adds a tenth of a bonded atom's previous weight. An atom of weight 1 with two
        // bonded neighbours of weight 1 reaches 1.2 after one pass.
        atomAdjustments[position1] += 0.1f * oldAdjustments[position2];
        atomAdjustments[position2] += 0.1f * oldAdjustments[position1];
      }

      // The focus atom is reset every pass, so it never gains weight and never passes any on.
      atomAdjustments[atom - 1] = 0f;

      passes--;
    }

    // Brute force: lay the ideal geometry over the bonds with each ideal
    // angle on each bond, in both directions, and keep the cheapest
    // placement that leaves the fixed bonds in place.
    float[] currentRotations;
    float[] bestRotations = null;
    float calculatedMinimum = 0f;

    for (int geom = 0; geom < numBonds; geom++) {
      for (int bondFocus = 0; bondFocus < neighbourCount;
               bondFocus++) {
        for (int direction = 1; direction >= -1; direction -= 2) {
          // Give each bond the nearest unused ideal angle
          currentRotations = new float[neighbourCount];
          boolean[] used = GeometryUtil.newBooleanArray(false, numBonds);
          for (int f = 0; f < neighbourCount; f++) {
            int bestIdeal = -1;
            float bestDiff = 0f;
            for (int g = 0; g < numBonds; g++) {
              if (!used[g]) {
                // Ideal angle g is mirrored by direction and turned so that ideal angle geom lands on
                // bond bondFocus. Each bond takes the nearest unused slot, in neighbour order.
                float angleOut = GeometryUtil.normalizeAngle(
                    idealAngles[g] * direction - idealAngles[geom] + inAngles[bondFocus]);
                float diff = Math.abs(GeometryUtil.angleDifference(angleOut, inAngles[f]));
                if (bestIdeal < 0 || diff < bestDiff) {
                  currentRotations[f] = angleOut;
                  bestDiff = diff;
                  bestIdeal = g;
                }
              }
            }
            used[bestIdeal] = true;
          }

          // Fixed bonds must stay within 2 degrees
          boolean legalTurn = true;
          for (int f = 0; f < neighbourCount; f++) {
            if (fixed[f] && Math.abs(GeometryUtil.angleDifference(
                    currentRotations[f], inAngles[f])) > 0.034906585f) {
              legalTurn = false;
              break;
            }
          }

          if (legalTurn) {
            // Cost: rotations weighted by the atoms they move
            float align = 0f;
            for (int f = 0; f < neighbourCount; f++) {
              align += atomAdjustments[neighbours[f] - 1] *
                  Math.abs(GeometryUtil.angleDifference(currentRotations[f], inAngles[f]));
            }
            // A strict comparison keeps the first of equally cheap placements. currentRotations is
            // allocated anew each time, so keeping a reference to it is enough.
            if (bestRotations == null || align < calculatedMinimum) {
              calculatedMinimum = align;
              bestRotations = currentRotations;
            }
          }
        }
      }
    }

    if (bestRotations == null) {
      return null;
    }

    // Nothing to do if no bond moves by more than 2 degrees
    boolean anglesMatch = true;
    for (int f = 0; f < neighbourCount; f++) {
      if (Math.abs(GeometryUtil.angleDifference(bestRotations[f],
           inAngles[f])) > 0.034906585f) {
        anglesMatch = false;
        break;
      }
    }

    if (anglesMatch) {
      return null;
    }

    // All moves are made on a copy, and the input molecule is left unchanged.
    Molecule flippedMol = molecule.copy();
    for (int f = 0; f < neighbourCount; f++) {
      if (!fixed[f]) {
        int flipAtom = neighbours[f];
        float nudgeAngle = GeometryUtil.normalizeAngle(bestRotations[f] - inAngles[f]);
        // Fixed bonds and turns below 0.1 degrees are left alone.
        if (!(Math.abs(nudgeAngle) < 0.0017453292f)) { // 0.1 degrees
          // Cut the bonds of atom on a copy to find what hangs on flipAtom
          Molecule testMol = flippedMol.copy();
          // With every bond of atom cut, the fragment of flipAtom is exactly what hangs from it on
          // that side.
          int[] burnAtoms = testMol.getNeighbours(atom);
          for (int burn = 0; burn < burnAtoms.length; burn++) {
            testMol.removeBond(
                 testMol.getBondIndex(atom, burnAtoms[burn]));
          }

          float flipCentreX = flippedMol.getX(atom);
          float flipCentreY = flippedMol.getY(atom);
          float nudgeCos = FloatMath.cos(nudgeAngle);
          float nudgeSin = FloatMath.sin(nudgeAngle);

          // Rotate that part about atom
          for (int g = 1; g <= flippedMol.getAtomCount(); g++) {
            // Cutting bonds leaves atom numbers unchanged, so g refers to the same atom in both
            // copies.
            if (testMol.getFragment(g) == testMol.getFragment(flipAtom)) {
              float atomX = flippedMol.getX(g) - flipCentreX;
              float atomY = flippedMol.getY(g) - flipCentreY;
              // Rotation by nudgeAngle about atom, using the current coordinates of flippedMol.
              flippedMol.setPosition(g,
                  atomX * nudgeCos + flipCentreX - atomY * nudgeSin,
                  atomX * nudgeSin + flipCentreY + atomY * nudgeCos);
            }
          }
        }
      }
    }

    return flippedMol;
  }

  public static float[] bondAngles(Molecule molecule, int atom) {
    // Angle of each bond from atom to its neighbours.
    int[] neighbours = molecule.getNeighbours(atom);
    float[] angles = new float[neighbours.length];
    for (int i = 0; i < neighbours.length; i++) {
      float dx = molecule.getX(neighbours[i]) - molecule.getX(atom);
      // atan2 takes dy first, giving the direction from atom to each neighbour, in neighbour
      // order.
      angles[i] = GeometryUtil.atan2(molecule.getY(neighbours[i]) - molecule.getY(atom), dx);
    }
    return angles;
  }
}
