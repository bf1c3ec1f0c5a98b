/*
 * Tracks which atoms of a Molecule are selected and turns that on demand into a boolean mask, a
 * count and an ascending list of 1-based atom serials. Explicit per-atom flags take precedence;
 * when none is set, the current atom or the two ends of the current bond are used instead. Each
 * getter runs computeIndices only while computed is false, and setAtom clears that flag, so
 * results stay cached until the next edit.
 */
package com.weldazo.android.mmdslib.layout2;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;

public final class AtomSelection {
    
    public Molecule source = null;
    
    public int currentAtom = -1;
    
    public int currentBond = -1;
    
    public boolean[] flags = null;
    
    public boolean active = true;

    private int size = 0;

    private boolean computed = false;

    private boolean[] selected;

    private int atomCount;

    private boolean hasAtoms;

    private int[] atomIndices;

    /**
     * Selection with no molecule; size fixes the length of the mask built later.
     */
    public AtomSelection(int size) {
        this.size = size;
    }

    public AtomSelection(Molecule molecule, int currentAtom, int currentBond, boolean[] flags) {
        this.source = molecule;
        this.currentAtom = currentAtom;
        this.currentBond = currentBond;
        this.flags = flags;
        // size is set only in the constructors, so the mask length stays at the molecule's atom
        // count at this moment.
        this.size = molecule.getAtomCount();
    }
    
    // Uses the set flags if any; otherwise falls back to the single atom or the two atoms of the pair.
    private void computeIndices() {
        computed = true;
        // With zero atoms nothing is built: selected and atomIndices stay null and atomCount keeps
        // its initial 0.
        if(size == 0) {
            return;
        }
        int i;
        int nsel = 0;
        for(i=GeometryUtil.sizeOf(flags) - 1; i >= 0; --i) {
            if(flags[i]) {
                ++nsel;
            }
        }
        // hasAtoms is true only when flags has a set entry. A selection made through currentAtom or
        // currentBond still reports false.
        hasAtoms = (nsel > 0);
        if(hasAtoms) {
            // selected holds the flags array itself, not a copy.
            selected = flags;
            atomCount = nsel;
        }
        else {
            selected = GeometryUtil.filledArray(false, size);
            // Serials are 1-based, and 0 or less means none; a current atom wins over a current
            // bond.
            if(currentAtom > 0) {
                selected[currentAtom - 1] = true;
                atomCount = 1;
            }
            else if(currentBond > 0) {
                // For example, bond 3 joining atoms 2 and 5 sets mask slots 1 and 4, and the scan
                // below yields atomIndices {2, 5}.
                selected[source.getFirstAtom(currentBond) - 1] = true;
                selected[source.getSecondAtom(currentBond) - 1] = true;
                atomCount = 2;
            }
            else {
                atomCount = 0;
            }
        }

        if(atomCount > 0) {
            atomIndices = new int[atomCount];
            // atomCount is reused as the write cursor and ends back at the count of set slots.
            atomCount = 0;
            for(i=0 ; i < size; ++i) {
                if(selected[i]) {
                    atomIndices[atomCount++] = i+1;
                }
            }
        }
            
    }

    public final AtomSelection copy() {
        AtomSelection result = new AtomSelection(this.size);
        // The molecule is copied rather than shared; cached results are not carried over, so the
        // copy computes its own on first query.
        result.source = (this.source == null ? null : this.source.copy());
        result.currentAtom = this.currentAtom;
        result.currentBond = this.currentBond;
        result.flags = GeometryUtil.copyArray(this.flags);
        return result;
    }
    
    public final void setAtom(int serial, boolean value) {
        // Clears the cache so the next getter rebuilds from the edited flags.
        computed = false;
        
        // bring flags to the current size
        if(GeometryUtil.sizeOf(flags) != size) {
            flags = GeometryUtil.resizeArray(flags, size);
        }

        // serial is 1-based, the same numbering getAtomIndices returns.
        flags[serial-1] = value;
    }
    
    public final boolean hasAtoms() {
        if(!computed) {
            computeIndices();
        }
        return hasAtoms;
    }
    
    public final int getAtomCount() {
        if(!computed) {
            computeIndices();
        }
        return atomCount;
    }
    
    @Override
    public final Object clone() {
        return copy();
    }

    public final boolean[] getSelected() {
        if(!computed) {
            computeIndices();
        }
        return selected;
    }

    /**
     * Ascending 1-based serials of the set slots in the mask.
     */
    public final int[] getAtomIndices() {
        if(!computed) {
            computeIndices();
        }
        return atomIndices;
    }

}
