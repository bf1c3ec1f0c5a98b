/*
 * Keeps a 2D molecule as two lists, atoms and bonds, whose list positions plus one are the numbers
 * every public method takes and returns; bond ends refer to those atom numbers. Every mutator
 * calls changed, which drops the cached adjacency, ring and fragment arrays. Queries rebuild them
 * lazily through ensureAdjacency, ensureRings (which builds on adjacency) and ensureFragments, and
 * hydrogen counts, label visibility and ring searches read those caches. toString and parse
 * convert to and from a line-based text form, where escape and unescape keep labels and nested
 * expansion fragments inside a single field.
 */
package com.weldazo.android.mmdslib.layout2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;

/**
 * Editable molecule: atoms with a label, a 2D position and a few per-atom fields, and bonds between
 * two atoms with an order and a stereo type. Atoms and bonds are numbered from 1 in insertion (or
 * file) order, and 0 means none. Several names of the same accessor exist because the callers come
 * from different naming families; each group shares one implementation.
 *
 * Derived data (neighbours, bonds per atom, ring bonds, ring blocks, fragments) is computed on
 * first access and cached until the next edit, so every query sees the latest change.
 *
 * toString writes the native .el text (chemical/x-sketchel) and parse reads it back.
 */
public final class Molecule {

    /** Atoms closer than this to the point given to findOrAddAtom are taken as found. */
    private static final float FIND_DISTANCE = 0.2f;

    /**
     * Symbol-to-index map shared by all instances, built once on first use inside the synchronized
     * elementNumber and only read through it.
     */
    private static HashMap<String, Integer> elementNumbers = null;

    /**
     * Plain per-atom record. The label may be null, for example after addAtom(null, ...), and the
     * expansion is a fragment owned by this atom alone.
     */
    private static final class Atom {
        String element;
        float x;
        float y;
        int charge = 0;
        int unpaired = 0;
        int isotope = 0;
        int mapNum = 0;
        // -1 means the hydrogen count is computed.
        int hExplicit = -1;
        Molecule expansion = null;

        /**
         * Field-by-field copy that also copies the expansion fragment, so the two atoms never
         * share a nested Molecule.
         */
        Atom copy() {
            Atom result = new Atom();
            result.element = element;
            result.x = x;
            result.y = y;
            result.charge = charge;
            result.unpaired = unpaired;
            result.isotope = isotope;
            result.mapNum = mapNum;
            result.hExplicit = hExplicit;
            result.expansion = (expansion == null ? null : expansion.copy());
            return result;
        }
    }

    /**
     * from and to are 1-based atom numbers into the owning molecule's atom list; type 0 is the
     * normal, unwedged bond.
     */
    private static final class Bond {
        int from;
        int to;
        int order;
        int type = 0;

        Bond copy() {
            Bond result = new Bond();
            result.from = from;
            result.to = to;
            result.order = order;
            result.type = type;
            return result;
        }
    }

    /**
     * Atom n is stored at index n - 1. Removing an entry shifts every higher atom down, so bond
     * ends must then be renumbered, as removeAtom does.
     */
    private ArrayList<Atom> atoms = new ArrayList<Atom>();

    private ArrayList<Bond> bonds = new ArrayList<Bond>();

    // Cached derived data, indexed from 0 (atom or bond number minus one); null when stale.
    private int[][] adjBonds = null;

    private int[][] adjAtoms = null;

    private boolean[] ringBonds = null;

    private int[] ringBlocks = null;

    private int[] fragments = null;

    /**
     * Creates an empty molecule.
     */
    public Molecule() {
    }

    /**
     * Returns a deep, independent copy, expansion fragments included.
     */
    public Molecule copy() {
        // The new molecule starts with null caches, so no changed call is needed after filling it.
        Molecule result = new Molecule();
        for(Atom atom : atoms) {
            result.atoms.add(atom.copy());
        }
        for(Bond bond : bonds) {
            result.bonds.add(bond.copy());
        }
        return result;
    }

    /** Same as copy. */
    public Molecule duplicate() {
        return copy();
    }

    /**
     * Appends all atoms and bonds of other: its atom n becomes atom n + the old atom count, and its
     * bonds come along with their ends renumbered. Every field is kept.
     */
    public void copyFrom(Molecule other) {
        // Appending to this molecule while iterating over its own lists would fail, so a
        // self-append first takes a snapshot. For example, appending a 3-atom molecule to itself
        // gives 6 atoms, with bond 1-2 also copied as 4-5.
        Molecule source = (other == this ? other.copy() : other);
        int base = atoms.size();
        for(Atom atom : source.atoms) {
            atoms.add(atom.copy());
        }
        for(Bond bond : source.bonds) {
            Bond copied = bond.copy();
            copied.from += base;
            copied.to += base;
            bonds.add(copied);
        }
        changed();
    }

    /**
     * Number of atoms.
     */
    public int numAtoms() {
        return atoms.size();
    }

    /** Same as numAtoms. */
    public int atomCount() {
        return numAtoms();
    }

    /** Same as numAtoms. */
    public int getAtomCount() {
        return numAtoms();
    }

    /**
     * Number of bonds.
     */
    public int numBonds() {
        return bonds.size();
    }

    /** Same as numBonds. */
    public int bondCount() {
        return numBonds();
    }

    /** Same as numBonds. */
    public int getBondCount() {
        return numBonds();
    }

    /**
     * Smallest atom x coordinate, or 0 when there are no atoms. Labels are not included.
     */
    public float minX() {
        // Without this guard the empty case would return positive infinity, the loop's start
        // value.
        if(atoms.isEmpty()) {
            return 0f;
        }
        float value = Float.POSITIVE_INFINITY;
        for(Atom atom : atoms) {
            value = Math.min(value, atom.x);
        }
        return value;
    }

    /** Same as minX. */
    public float getMinX() {
        return minX();
    }

    /**
     * Largest atom x coordinate, or 0 when there are no atoms.
     */
    public float maxX() {
        if(atoms.isEmpty()) {
            return 0f;
        }
        float value = Float.NEGATIVE_INFINITY;
        for(Atom atom : atoms) {
            value = Math.max(value, atom.x);
        }
        return value;
    }

    /** Same as maxX. */
    public float getMaxX() {
        return maxX();
    }

    /**
     * Smallest atom y coordinate, or 0 when there are no atoms.
     */
    public float minY() {
        if(atoms.isEmpty()) {
            return 0f;
        }
        float value = Float.POSITIVE_INFINITY;
        for(Atom atom : atoms) {
            value = Math.min(value, atom.y);
        }
        return value;
    }

    /** Same as minY. */
    public float getMinY() {
        return minY();
    }

    /**
     * Largest atom y coordinate, or 0 when there are no atoms.
     */
    public float maxY() {
        if(atoms.isEmpty()) {
            return 0f;
        }
        float value = Float.NEGATIVE_INFINITY;
        for(Atom atom : atoms) {
            value = Math.max(value, atom.y);
        }
        return value;
    }

    /** Same as maxY. */
    public float getMaxY() {
        return maxY();
    }

    /**
     * Numbers outside 1..numAtoms throw IndexOutOfBoundsException from the list; every accessor
     * goes through here.
     */
    private Atom atom(int a) {
        return atoms.get(a - 1);
    }

    /**
     * Label text of the atom: an element symbol, or free text such as "X" or an abbreviation,
     * possibly with | { } \ markup.
     */
    public String atomElement(int a) {
        return atom(a).element;
    }

    /** Same as atomElement. */
    public String getSymbol(int a) {
        return atomElement(a);
    }

    /** Same as atomElement. */
    public String symbolAt(int a) {
        return atomElement(a);
    }

    /** Same as atomElement. */
    public String atomLabel(int a) {
        return atomElement(a);
    }

    /**
     * Sets the label text; the other atom fields are kept.
     */
    public void setSymbol(int a, String el) {
        atom(a).element = el;
        changed();
    }

    /**
     * Index of the label in PeriodicTable.symbols (case-sensitive), or 0 when it is no element.
     */
    public int atomicNumber(int a) {
        return elementNumber(atom(a).element);
    }

    /** Same as atomicNumber. */
    public int getAtomicNumber(int a) {
        return atomicNumber(a);
    }

    /**
     * x coordinate of the atom.
     */
    public float atomX(int a) {
        return atom(a).x;
    }

    /** Same as atomX. */
    public float getX(int a) {
        return atomX(a);
    }

    /** Same as atomX. */
    public float getAtomX(int a) {
        return atomX(a);
    }

    /**
     * y coordinate of the atom.
     */
    public float atomY(int a) {
        return atom(a).y;
    }

    /** Same as atomY. */
    public float getY(int a) {
        return atomY(a);
    }

    /** Same as atomY. */
    public float getAtomY(int a) {
        return atomY(a);
    }

    /**
     * z coordinate; molecules are 2D, so always 0.
     */
    public float atomZ(int a) {
        // The lookup is done only so that an invalid atom number throws, as it does in the other
        // accessors.
        atom(a);
        return 0f;
    }

    /**
     * Always false: molecules hold 2D coordinates only.
     */
    public boolean is3D() {
        return false;
    }

    /**
     * Moves the atom.
     */
    public void setPosition(int a, float x, float y) {
        Atom atom = atom(a);
        atom.x = x;
        atom.y = y;
        changed();
    }

    /**
     * Signed formal charge.
     */
    public int atomCharge(int a) {
        return atom(a).charge;
    }

    /** Same as atomCharge. */
    public int getCharge(int a) {
        return atomCharge(a);
    }

    /**
     * Sets the formal charge.
     */
    public void setCharge(int a, int c) {
        atom(a).charge = c;
        changed();
    }

    /**
     * Number of unpaired electrons.
     */
    public int atomUnpaired(int a) {
        return atom(a).unpaired;
    }

    /**
     * Mass number, or 0 when unspecified.
     */
    public int atomIsotope(int a) {
        return atom(a).isotope;
    }

    /**
     * Atom-mapping number, or 0 when none.
     */
    public int atomMapNum(int a) {
        return atom(a).mapNum;
    }

    /**
     * Hydrogen count set by the user, or -1 when it is computed.
     */
    public int atomHExplicit(int a) {
        return atom(a).hExplicit;
    }

    /**
     * Hydrogens attached but not drawn as atoms: the explicit count when set, otherwise the
     * default valence (adjusted for charge) minus the bond orders and unpaired electrons, never
     * below 0. Labels that are no common organic element give 0.
     */
    public int atomHydrogens(int a) {
        Atom atom = atom(a);
        if(atom.hExplicit >= 0) {
            return atom.hExplicit;
        }
        int valence;
        // Example: N with charge +1 gets valence 4, and with four single bonds it has 0 hydrogens.
        // O with charge -1 gets valence 1, and with one single bond it has 0. A neutral C with two
        // single bonds gets 4 - 2 = 2.
        int c = atom.charge;
        String el = atom.element;
        // A null label is possible here, and switching on null would throw NullPointerException.
        if(el == null) {
            return 0;
        }
        // H, C and Si lose a bond to either charge sign and B gains one per negative charge; groups
        // 15 to 17 gain one per positive charge and lose one per negative charge.
        switch(el) {
            case "H":
                valence = 1 - Math.abs(c);
                break;
            case "B":
                valence = 3 - c;
                break;
            case "C":
            case "Si":
                valence = 4 - Math.abs(c);
                break;
            case "N":
            case "P":
                valence = 3 + c;
                break;
            case "O":
            case "S":
                valence = 2 + c;
                break;
            case "F":
            case "Cl":
            case "Br":
            case "I":
                valence = 1 + c;
                break;
            default:
                return 0;
        }
        // Unpaired electrons use up valence like bonds do. Negative orders are clamped to 0, so
        // they never add hydrogens.
        int used = atom.unpaired;
        for(int b : atomBonds(a)) {
            used += Math.max(0, bond(b).order);
        }
        // Clamped at 0, so an overbonded atom, such as C with five single bonds, reports 0 rather
        // than -1.
        return Math.max(0, valence - used);
    }

    /** Same as atomHydrogens. */
    public int hydrogenCount(int a) {
        return atomHydrogens(a);
    }

    /** Same as atomHydrogens. */
    public int getHydrogenCount(int a) {
        return atomHydrogens(a);
    }

    /**
     * Whether the label text is drawn: always for anything but carbon; for carbon only when it has
     * no bonds, a nonzero isotope or an explicit hydrogen count.
     */
    public boolean atomLabelVisible(int a) {
        Atom atom = atom(a);
        if(!"C".equals(atom.element)) {
            return true;
        }
        // Example: an isolated carbon, the whole of a methane drawing, shows its label; a carbon
        // in a chain without isotope or explicit hydrogens does not.
        return atomAdjCount(a) == 0 || atom.isotope != 0 || atom.hExplicit >= 0;
    }

    /**
     * Stored fragment of an inline abbreviation or formula atom, or null. In the fragment, atom 1
     * is the attachment atom. The stored object itself is returned; change it only through
     * setAtomExpansion.
     */
    public Molecule atomExpansion(int a) {
        return atom(a).expansion;
    }

    /**
     * Stores a copy of frag as the atom's expansion fragment; null clears it.
     */
    public void setAtomExpansion(int a, Molecule frag) {
        // Copying on store means later edits to frag by the caller do not reach this atom.
        atom(a).expansion = (frag == null ? null : frag.copy());
        changed();
    }

    private Bond bond(int b) {
        return bonds.get(b - 1);
    }

    /**
     * Numbers of the bonded atoms, one per bond, in bond order. Empty for an isolated atom. The
     * array is shared with the cache: copy it before changing it.
     */
    public int[] atomNeighbours(int a) {
        // Building the cache may run a full pass over all bonds, but after that each call is an
        // array lookup until the next edit.
        ensureAdjacency();
        return adjAtoms[a - 1];
    }

    /** Same as atomNeighbours. */
    public int[] neighbours(int a) {
        return atomNeighbours(a);
    }

    /** Same as atomNeighbours. */
    public int[] getNeighbours(int a) {
        return atomNeighbours(a);
    }

    /** Same as atomNeighbours. */
    public int[] neighbourIndices(int a) {
        return atomNeighbours(a);
    }

    /**
     * Number of neighbours (the length of atomNeighbours).
     */
    public int atomAdjCount(int a) {
        return atomNeighbours(a).length;
    }

    /** Same as atomAdjCount. */
    public int degree(int a) {
        return atomAdjCount(a);
    }

    /** Same as atomAdjCount. */
    public int getDegree(int a) {
        return atomAdjCount(a);
    }

    /** Same as atomAdjCount. */
    public int neighbourCount(int a) {
        return atomAdjCount(a);
    }

    /**
     * Numbers of the bonds at the atom, ascending, matching atomNeighbours entry by entry. The
     * array is shared with the cache.
     */
    public int[] atomBonds(int a) {
        ensureAdjacency();
        return adjBonds[a - 1];
    }

    /** Same as atomBonds. */
    public int[] bondsOf(int a) {
        return atomBonds(a);
    }

    /** Same as atomBonds. */
    public int[] getAtomBonds(int a) {
        return atomBonds(a);
    }

    /**
     * First atom of the bond, where a wedge starts.
     */
    public int bondFrom(int b) {
        return bond(b).from;
    }

    /** Same as bondFrom. */
    public int bondFirst(int b) {
        return bondFrom(b);
    }

    /** Same as bondFrom. */
    public int getBondAtom1(int b) {
        return bondFrom(b);
    }

    /** Same as bondFrom. */
    public int getFirstAtom(int b) {
        return bondFrom(b);
    }

    /**
     * Second atom of the bond.
     */
    public int bondTo(int b) {
        return bond(b).to;
    }

    /** Same as bondTo. */
    public int bondSecond(int b) {
        return bondTo(b);
    }

    /** Same as bondTo. */
    public int getBondAtom2(int b) {
        return bondTo(b);
    }

    /** Same as bondTo. */
    public int getSecondAtom(int b) {
        return bondTo(b);
    }

    /**
     * Re-points the first end of the bond; no checks.
     */
    public void setBondAtom1(int b, int a) {
        // Ends outside 1..numAtoms are accepted here, but the next adjacency rebuild will then
        // throw when it indexes its per-atom arrays.
        bond(b).from = a;
        changed();
    }

    /**
     * Re-points the second end of the bond; no checks.
     */
    public void setBondAtom2(int b, int a) {
        bond(b).to = a;
        changed();
    }

    /**
     * The lowest-numbered bond joining the two atoms in either direction, or 0 when there is none.
     */
    public int bondIndex(int a1, int a2) {
        // Only a1 is range-checked, because atomBonds would throw for it; an out-of-range a2
        // simply matches no bond and gives 0.
        if(a1 < 1 || a1 > atoms.size()) {
            return 0;
        }
        // atomBonds lists bond numbers in ascending order, so the first match is the
        // lowest-numbered bond, even when parallel bonds join the pair.
        for(int b : atomBonds(a1)) {
            Bond bond = bond(b);
            if((bond.from == a1 && bond.to == a2) || (bond.from == a2 && bond.to == a1)) {
                return b;
            }
        }
        return 0;
    }

    /** Same as bondIndex. */
    public int bondBetween(int a1, int a2) {
        return bondIndex(a1, a2);
    }

    /** Same as bondIndex. */
    public int findBond(int a1, int a2) {
        return bondIndex(a1, a2);
    }

    /** Same as bondIndex. */
    public int getBondIndex(int a1, int a2) {
        return bondIndex(a1, a2);
    }

    /**
     * Bond order: 0 zero-order (or unassigned), 1 to 4.
     */
    public int bondOrder(int b) {
        return bond(b).order;
    }

    /** Same as bondOrder. */
    public int getBondOrder(int b) {
        return bondOrder(b);
    }

    /**
     * Sets the bond order.
     */
    public void setBondOrder(int b, int o) {
        bond(b).order = o;
        changed();
    }

    /**
     * Stereo type: 0 normal, 1 inclined (wedge), 2 declined (hashed), 3 unknown (wavy).
     */
    public int bondType(int b) {
        return bond(b).type;
    }

    /**
     * Sets the stereo type.
     */
    public void setBondType(int b, int t) {
        bond(b).type = t;
        changed();
    }

    /**
     * Whether the bond lies on a cycle (is not a bridge). A bond from an atom to itself is not.
     */
    public boolean bondInRing(int b) {
        // The lookup makes an invalid bond number throw before the ring cache is built or read.
        bond(b);
        ensureRings();
        return ringBonds[b - 1];
    }

    /**
     * A fixed bond is one that cannot be rotated about: a bond in a ring.
     */
    public boolean isBondFixed(int b) {
        return bondInRing(b);
    }

    /**
     * Ring block of the atom: atoms joined through ring bonds share a number from 1 up; 0 when the
     * atom has no ring bond.
     */
    public int atomRingBlock(int a) {
        // As in bondInRing, this makes an out-of-range number throw from the list rather than from
        // the cached array.
        atom(a);
        ensureRings();
        return ringBlocks[a - 1];
    }

    /**
     * Connected-component number of the atom, from 1 up in order of the lowest atom of each
     * component. Only meant for equality tests.
     */
    public int getFragment(int a) {
        // The lookup validates the atom number before the fragment cache is used.
        atom(a);
        ensureFragments();
        return fragments[a - 1];
    }

    /**
     * Every ring (simple cycle) of exactly size atoms, each once, with its atoms in cyclic order
     * starting from its lowest atom. Empty for sizes below 3.
     */
    public int[][] findRingsOfSize(int size) {
        if(size < 3) {
            return new int[0][];
        }
        ArrayList<int[]> found = new ArrayList<int[]>();
        ensureRings();
        int n = atoms.size();
        // Ring neighbours without repeats or self-links.
        int[][] ringAdj = new int[n][];
        for(int i = 0; i < n; i++) {
            int[] nb = adjAtoms[i];
            int[] bs = adjBonds[i];
            int[] list = new int[nb.length];
            int count = 0;
            for(int j = 0; j < nb.length; j++) {
                // Bridges can never lie on a cycle, so dropping them here shrinks the search. A
                // self-linked atom would otherwise appear as its own neighbour.
                if(!ringBonds[bs[j] - 1] || nb[j] == i + 1) {
                    continue;
                }
                // Parallel bonds between two atoms would otherwise list that neighbour twice, and
                // the walk would report the same ring once per bond.
                boolean seen = false;
                for(int k = 0; k < count; k++) {
                    if(list[k] == nb[j]) {
                        seen = true;
                    }
                }
                if(!seen) {
                    list[count++] = nb[j];
                }
            }
            ringAdj[i] = Arrays.copyOf(list, count);
        }
        // path holds the atoms of the current walk, next[d] is the index into path[d]'s ring
        // neighbours still to try, and inPath marks atoms on the walk so no atom repeats.
        int[] path = new int[size];
        int[] next = new int[size];
        boolean[] inPath = new boolean[n + 1];
        for(int start = 1; start <= n; start++) {
            // An atom with no ring bond cannot start a ring, so it is skipped without walking.
            if(ringBlocks[start - 1] == 0) {
                continue;
            }
            // Depth-first walk over atoms above start; a ring is kept once, in the direction where
            // the second atom is lower than the last.
            path[0] = start;
            inPath[start] = true;
            next[0] = 0;
            int depth = 0;
            while(depth >= 0) {
                int current = path[depth];
                int[] adj = ringAdj[current - 1];
                // At full length the only thing left to check is whether the last atom closes back
                // to start. The walk never goes deeper than size atoms.
                if(depth == size - 1) {
                    for(int other : adj) {
                        // Example for the square 1-2-3-4: the walk finds 1,2,3,4 and also 1,4,3,2.
                        // Only the first passes, because 2 < 4, so each ring is reported once.
                        if(other == start && path[1] < path[size - 1]) {
                            found.add(path.clone());
                            break;
                        }
                    }
                    inPath[current] = false;
                    depth--;
                    continue;
                }
                if(next[depth] < adj.length) {
                    int other = adj[next[depth]++];
                    // Only atoms above start are entered, so every ring is found solely from its
                    // lowest atom.
                    if(other > start && !inPath[other]) {
                        depth++;
                        path[depth] = other;
                        inPath[other] = true;
                        next[depth] = 0;
                    }
                }
                else {
                    // Backtracking clears the mark. At depth 0 this clears start itself, so inPath
                    // is all false again before the next start.
                    inPath[current] = false;
                    depth--;
                }
            }
        }
        return found.toArray(new int[found.size()][]);
    }

    /**
     * Appends an atom with charge 0, no unpaired electrons, isotope 0, mapping number 0 and
     * computed hydrogens; returns its number (the new atom count).
     */
    public int addAtom(String el, float x, float y) {
        Atom atom = new Atom();
        atom.element = el;
        atom.x = x;
        atom.y = y;
        atoms.add(atom);
        changed();
        return atoms.size();
    }

    /**
     * Returns the atom nearest to (x, y) when it lies within 0.2 of that point; otherwise adds an
     * atom of element el there and returns its number.
     */
    public int findOrAddAtom(String el, float x, float y) {
        int best = 0;
        // The search starts at the squared threshold, so no square root is needed. An atom exactly
        // 0.2 away still counts. With <=, the later of two equally near atoms wins.
        float bestDist = FIND_DISTANCE * FIND_DISTANCE;
        for(int i = 1; i <= atoms.size(); i++) {
            float dx = atom(i).x - x;
            float dy = atom(i).y - y;
            float dist = dx * dx + dy * dy;
            if(dist <= bestDist) {
                best = i;
                bestDist = dist;
            }
        }
        return (best > 0 ? best : addAtom(el, x, y));
    }

    /**
     * Appends a bond from a1 to a2 with type 0; returns its number (the new bond count).
     */
    public int addBond(int a1, int a2, int order) {
        Bond bond = new Bond();
        bond.from = a1;
        bond.to = a2;
        bond.order = order;
        bonds.add(bond);
        changed();
        return bonds.size();
    }

    /**
     * Sets the order and type of the bond joining a1 and a2, which afterwards runs from a1 to a2
     * and keeps its number; adds the bond when there is none.
     */
    public void replaceBond(int a1, int a2, int order, int type) {
        // When an existing bond was stored from a2 to a1, the assignments below reverse it, which
        // moves a wedge's start to a1.
        int b = bondIndex(a1, a2);
        if(b == 0) {
            b = addBond(a1, a2, order);
        }
        Bond bond = bond(b);
        bond.from = a1;
        bond.to = a2;
        bond.order = order;
        bond.type = type;
        // Needed even on the add path, since the fields were changed after addBond cleared the
        // caches.
        changed();
    }

    /**
     * Deletes the atom and every bond on it. Higher atoms move down by one and the bond numbers
     * close up, keeping their order.
     */
    public void removeAtom(int a) {
        // Example: with bonds 1-2, 2-3 and 1-3, removing atom 2 drops the first two bonds, and 1-3
        // becomes 1-2, now bond 1.
        atoms.remove(a - 1);
        ArrayList<Bond> kept = new ArrayList<Bond>();
        for(Bond bond : bonds) {
            if(bond.from == a || bond.to == a) {
                continue;
            }
            if(bond.from > a) {
                bond.from--;
            }
            if(bond.to > a) {
                bond.to--;
            }
            kept.add(bond);
        }
        bonds = kept;
        changed();
    }

    /**
     * Deletes the bond; atom numbers are unchanged and higher bonds move down by one.
     */
    public void removeBond(int b) {
        // Atoms keep their numbers, but the numbers of higher bonds shift, so bond numbers held by
        // callers become stale.
        bonds.remove(b - 1);
        changed();
    }

    /**
     * Every cache is dropped together, because the ring and fragment data are derived from the
     * adjacency arrays.
     */
    private void changed() {
        adjBonds = null;
        adjAtoms = null;
        ringBonds = null;
        ringBlocks = null;
        fragments = null;
    }

    /**
     * Uses two passes: it first counts bonds per atom to size exact arrays, then fills them in
     * bond-number order, which keeps each atom's bond list ascending. Bond ends must lie in
     * 1..numAtoms.
     */
    private void ensureAdjacency() {
        if(adjBonds != null) {
            return;
        }
        int n = atoms.size();
        int[] counts = new int[n];
        for(Bond bond : bonds) {
            counts[bond.from - 1]++;
            // A bond from an atom to itself is counted and listed once, with the atom as its own
            // neighbour.
            if(bond.to != bond.from) {
                counts[bond.to - 1]++;
            }
        }
        int[][] bs = new int[n][];
        int[][] nb = new int[n][];
        for(int i = 0; i < n; i++) {
            bs[i] = new int[counts[i]];
            nb[i] = new int[counts[i]];
            // The counts are reset so they can serve as fill positions in the second pass.
            counts[i] = 0;
        }
        for(int b = 1; b <= bonds.size(); b++) {
            Bond bond = bond(b);
            int f = bond.from - 1;
            int t = bond.to - 1;
            bs[f][counts[f]] = b;
            nb[f][counts[f]++] = bond.to;
            if(t != f) {
                bs[t][counts[t]] = b;
                nb[t][counts[t]++] = bond.from;
            }
        }
        // adjBonds is assigned last, because it is the one tested for staleness.
        adjAtoms = nb;
        adjBonds = bs;
    }

    // Ring bonds are the bonds that are no bridge, found with an iterative lowlink search.
    private void ensureRings() {
        if(ringBonds != null) {
            return;
        }
        ensureAdjacency();
        int n = atoms.size();
        boolean[] inRing = new boolean[bonds.size()];
        for(int b = 1; b <= bonds.size(); b++) {
            // Every bond starts out as a ring bond, except self-links. Bridges are cleared as the
            // search finds them.
            inRing[b - 1] = (bond(b).from != bond(b).to);
        }
        // disc is the visit order (0 means unvisited), low is the smallest disc reachable from the
        // subtree by one non-tree bond, entry is the bond used to reach the atom, and pos is the
        // next adjacency index to scan.
        int[] disc = new int[n + 1];
        int[] low = new int[n + 1];
        int[] entry = new int[n + 1];
        int[] pos = new int[n + 1];
        int[] stack = new int[n + 1];
        int timer = 0;
        for(int root = 1; root <= n; root++) {
            if(disc[root] != 0) {
                continue;
            }
            int sp = 0;
            stack[0] = root;
            // Bond numbers start at 1, so an entry of 0 never matches a real bond and the root
            // skips nothing.
            entry[root] = 0;
            disc[root] = low[root] = ++timer;
            pos[root] = 0;
            while(sp >= 0) {
                int u = stack[sp];
                int[] bs = adjBonds[u - 1];
                if(pos[u] < bs.length) {
                    int b = bs[pos[u]];
                    int v = adjAtoms[u - 1][pos[u]];
                    pos[u]++;
                    // Only the exact entry bond is skipped, not every bond to the parent atom. A
                    // second, parallel bond to the parent then counts as a back edge, so both
                    // bonds are in a ring.
                    if(b == entry[u] || v == u) {
                        continue;
                    }
                    if(disc[v] == 0) {
                        disc[v] = low[v] = ++timer;
                        entry[v] = b;
                        pos[v] = 0;
                        stack[++sp] = v;
                    }
                    else {
                        // Also taken for neighbours already finished, which is harmless: their
                        // disc is larger than their ancestors', and an undirected depth-first
                        // search has no cross edges.
                        low[u] = Math.min(low[u], disc[v]);
                    }
                }
                else {
                    sp--;
                    if(sp >= 0) {
                        int p = stack[sp];
                        // When u is finished, its low is handed to its parent.
                        low[p] = Math.min(low[p], low[u]);
                        // If nothing below u reaches p or higher, the bond into u is a bridge.
                        // Example: in the chain 1-2-3, low[3] = 3 > disc[2] = 2, so bond 2-3 is a
                        // bridge. In the triangle 1-2-3, atom 3 reaches 1, low stays 1, and no
                        // bond is cleared.
                        if(low[u] > disc[p]) {
                            inRing[entry[u] - 1] = false;
                        }
                    }
                }
            }
        }

        // Ring blocks: atoms joined through ring bonds, numbered by their lowest atom.
        int[] blocks = new int[n];
        // Breadth-first search over ring bonds only. Atoms are visited in ascending order, so
        // block numbers follow each block's lowest atom.
        int count = 0;
        int[] queue = new int[n];
        for(int a = 1; a <= n; a++) {
            if(blocks[a - 1] != 0) {
                continue;
            }
            boolean hasRingBond = false;
            for(int b : adjBonds[a - 1]) {
                hasRingBond |= inRing[b - 1];
            }
            // An atom without a ring bond keeps block 0, which atomRingBlock reports as no ring.
            if(!hasRingBond) {
                continue;
            }
            blocks[a - 1] = ++count;
            int head = 0;
            int tail = 0;
            queue[tail++] = a;
            while(head < tail) {
                int u = queue[head++];
                for(int j = 0; j < adjBonds[u - 1].length; j++) {
                    int v = adjAtoms[u - 1][j];
                    if(inRing[adjBonds[u - 1][j] - 1] && blocks[v - 1] == 0) {
                        blocks[v - 1] = count;
                        queue[tail++] = v;
                    }
                }
            }
        }
        // ringBonds is assigned last, because it is the one tested for staleness.
        ringBlocks = blocks;
        ringBonds = inRing;
    }

    /**
     * Breadth-first search over all bonds. Each unnumbered atom, in ascending order, opens a new
     * component, so an isolated atom gets a number of its own.
     */
    private void ensureFragments() {
        if(fragments != null) {
            return;
        }
        ensureAdjacency();
        int n = atoms.size();
        int[] ids = new int[n];
        int[] queue = new int[n];
        int count = 0;
        for(int a = 1; a <= n; a++) {
            if(ids[a - 1] != 0) {
                continue;
            }
            ids[a - 1] = ++count;
            int head = 0;
            int tail = 0;
            queue[tail++] = a;
            while(head < tail) {
                int u = queue[head++];
                for(int v : adjAtoms[u - 1]) {
                    if(ids[v - 1] == 0) {
                        ids[v - 1] = count;
                        queue[tail++] = v;
                    }
                }
            }
        }
        fragments = ids;
    }

    /**
     * Synchronized because the map is static and built lazily, so concurrent first calls from
     * different instances would otherwise race.
     */
    private static synchronized int elementNumber(String el) {
        if(elementNumbers == null) {
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            // Index 0 is skipped, which keeps 0 free to mean that the label is no element. If a
            // symbol occurs twice, the higher index wins.
            for(int i = 1; i < PeriodicTable.symbols.length; i++) {
                if(PeriodicTable.symbols[i] != null) {
                    map.put(PeriodicTable.symbols[i], i);
                }
            }
            elementNumbers = map;
        }
        Integer value = (el == null ? null : elementNumbers.get(el));
        return (value == null ? 0 : value.intValue());
    }

    /**
     * The native .el text: a "SketchEl!(atoms,bonds)" header, one line per atom and per bond in
     * number order, and "!End", each line ended by a newline.
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("SketchEl!(").append(atoms.size()).append(',').append(bonds.size());
        text.append(")\n");
        for(int a = 1; a <= atoms.size(); a++) {
            Atom atom = atom(a);
            // A null label is written as an empty one, so it reads back as "" rather than null.
            text.append(escape(atom.element)).append('=');
            text.append(formatCoordinate(atom.x)).append(',').append(formatCoordinate(atom.y));
            text.append(';').append(atom.charge).append(',').append(atom.unpaired);
            if(atom.hExplicit >= 0) {
                text.append(";e").append(atom.hExplicit);
            }
            else {
                // The computed count is written for reference only; parse checks that it is an
                // integer and then discards it, so the value is recomputed after reading.
                text.append(";i").append(atomHydrogens(a));
            }
            if(atom.isotope != 0) {
                text.append(";m").append(atom.isotope);
            }
            if(atom.mapNum != 0) {
                text.append(";n").append(atom.mapNum);
            }
            if(atom.expansion != null) {
                // The nested text is escaped as a whole, so its newlines, commas and semicolons
                // become escapes and the fragment stays inside this one atom field.
                text.append(";x").append(escape(atom.expansion.toString()));
            }
            text.append('\n');
        }
        for(Bond bond : bonds) {
            text.append(bond.from).append('-').append(bond.to).append('=');
            text.append(bond.order).append(',').append(bond.type).append('\n');
        }
        text.append("!End\n");
        return text.toString();
    }

    /**
     * Reads the native .el text written by toString. Returns null when the header or a line is
     * malformed or the counts do not match. Blank lines before the header and after "!End" are
     * allowed, unknown atom extras are skipped.
     */
    public static Molecule parse(String text) {
        if(text == null) {
            return null;
        }
        // The limit -1 keeps trailing empty strings, so the empty piece after the final newline is
        // kept and then accepted by the trailing blank-line loop.
        String[] lines = text.split("\r\n|\r|\n", -1);
        int line = 0;
        while(line < lines.length && lines[line].trim().length() == 0) {
            line++;
        }
        if(line >= lines.length) {
            return null;
        }
        try {
            String header = lines[line++].trim();
            if(!header.startsWith("SketchEl!(") || !header.endsWith(")")) {
                return null;
            }
            // 10 is the length of "SketchEl!(", so what remains is the text between the
            // parentheses.
            String[] counts = header.substring(10, header.length() - 1).split(",", -1);
            if(counts.length != 2) {
                return null;
            }
            int numAtoms = Integer.parseInt(counts[0].trim());
            int numBonds = Integer.parseInt(counts[1].trim());
            // The sum is taken as a long so that huge counts cannot wrap: 2000000000 + 2000000000
            // as an int would become negative and pass the line check. The extra 1 is the "!End"
            // line.
            if(numAtoms < 0 || numBonds < 0
                    || lines.length - line < (long) numAtoms + numBonds + 1) {
                return null;
            }
            Molecule mol = new Molecule();
            for(int i = 0; i < numAtoms; i++) {
                Atom atom = parseAtom(lines[line++].trim());
                if(atom == null) {
                    return null;
                }
                mol.atoms.add(atom);
            }
            for(int i = 0; i < numBonds; i++) {
                String bondLine = lines[line++].trim();
                // The search starts at index 1, so a leading minus sign is not taken as the
                // separator; a negative from value then fails the range check below.
                int dash = bondLine.indexOf('-', 1);
                int equals = bondLine.indexOf('=');
                if(dash < 0 || equals < dash) {
                    return null;
                }
                String[] values = bondLine.substring(equals + 1).split(",", -1);
                if(values.length != 2) {
                    return null;
                }
                Bond bond = new Bond();
                bond.from = Integer.parseInt(bondLine.substring(0, dash));
                bond.to = Integer.parseInt(bondLine.substring(dash + 1, equals));
                bond.order = Integer.parseInt(values[0]);
                bond.type = Integer.parseInt(values[1]);
                // Range checks keep every bond end valid, since the adjacency rebuild indexes
                // arrays with them. Bonds from an atom to itself pass.
                if(bond.from < 1 || bond.from > numAtoms || bond.to < 1 || bond.to > numAtoms) {
                    return null;
                }
                mol.bonds.add(bond);
            }
            if(!lines[line++].trim().equals("!End")) {
                return null;
            }
            while(line < lines.length) {
                if(lines[line++].trim().length() != 0) {
                    return null;
                }
            }
            return mol;
        }
        catch(NumberFormatException e) {
            return null;
        }
    }

    // One atom line: el=x,y;charge,unpaired;hspec[;extra]...; null when malformed.
    private static Atom parseAtom(String line) {
        int equals = line.indexOf('=');
        if(equals < 0) {
            return null;
        }
        Atom atom = new Atom();
        // The label is unescaped first, so an escaped '=' inside it does not split the line;
        // indexOf finds the first raw '=', which escape never writes inside a label.
        atom.element = unescape(line.substring(0, equals));
        if(atom.element == null) {
            return null;
        }
        String[] fields = line.substring(equals + 1).split(";", -1);
        if(fields.length < 3) {
            return null;
        }
        String[] position = fields[0].split(",", -1);
        String[] state = fields[1].split(",", -1);
        if(position.length != 2 || state.length != 2) {
            return null;
        }
        atom.x = Float.parseFloat(position[0]);
        atom.y = Float.parseFloat(position[1]);
        // Float.parseFloat accepts NaN and Infinity spellings, which are not usable positions.
        if(Float.isNaN(atom.x) || Float.isInfinite(atom.x)
                || Float.isNaN(atom.y) || Float.isInfinite(atom.y)) {
            return null;
        }
        atom.charge = Integer.parseInt(state[0]);
        atom.unpaired = Integer.parseInt(state[1]);
        String hspec = fields[2];
        if(hspec.length() < 2) {
            return null;
        }
        int h = Integer.parseInt(hspec.substring(1));
        // A negative explicit count such as "e-1" falls through to the next test and is rejected,
        // because 'e' is not 'i'.
        if(hspec.charAt(0) == 'e' && h >= 0) {
            atom.hExplicit = h;
        }
        else if(hspec.charAt(0) != 'i') {
            return null;
        }
        for(int i = 3; i < fields.length; i++) {
            String extra = fields[i];
            // Empty fields, for example from a trailing ';', are ignored, as are fields with
            // unknown keys.
            if(extra.length() == 0) {
                continue;
            }
            char key = extra.charAt(0);
            String value = extra.substring(1);
            if(key == 'm') {
                atom.isotope = Integer.parseInt(value);
            }
            else if(key == 'n') {
                atom.mapNum = Integer.parseInt(value);
            }
            else if(key == 'x') {
                String fragment = unescape(value);
                // The fragment is parsed with the same rules, recursively. A bad escape or bad
                // nested text makes the whole atom line fail.
                atom.expansion = (fragment == null ? null : parse(fragment));
                if(atom.expansion == null) {
                    return null;
                }
            }
        }
        return atom;
    }

    private static String formatCoordinate(float value) {
        // Locale.ROOT always writes a dot as the decimal mark; a locale comma would clash with the
        // comma field separator. Example: 1.5f becomes "1.5000". Values round to four decimals, so
        // finer detail is lost on a round trip.
        return String.format(Locale.ROOT, "%.4f", value);
    }

    // Writes \, =, comma, semicolon and every character outside 0x20..0x7E as \ and 4 hex digits.
    private static String escape(String text) {
        if(text == null) {
            return "";
        }
        StringBuilder result = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A char is 16 bits, so its hex form never exceeds four digits and the padding always
            // gives exactly four. Example: ';' becomes "\003b".
            if(c == '\\' || c == '=' || c == ',' || c == ';' || c < 0x20 || c > 0x7E) {
                result.append('\\');
                String hex = Integer.toHexString(c);
                for(int j = hex.length(); j < 4; j++) {
                    result.append('0');
                }
                result.append(hex);
            }
            else {
                result.append(c);
            }
        }
        return result.toString();
    }

    // Reverses escape; null when a \ is not followed by 4 hex digits.
    private static String unescape(String text) {
        StringBuilder result = new StringBuilder(text.length());
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if(c != '\\') {
                result.append(c);
                continue;
            }
            // The four digits take indices i + 1 to i + 4, so i + 4 must be a valid index.
            if(i + 4 >= text.length()) {
                return null;
            }
            int code = 0;
            for(int j = 1; j <= 4; j++) {
                int digit = Character.digit(text.charAt(i + j), 16);
                if(digit < 0) {
                    return null;
                }
                code = code * 16 + digit;
            }
            result.append((char) code);
            // This skips the four digits; the loop's own increment then moves past the last one.
            i += 4;
        }
        return result.toString();
    }
}
