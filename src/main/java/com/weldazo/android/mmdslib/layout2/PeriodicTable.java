/*
 * Holds fixed per-element data for atomic numbers 1 to 112 as parallel public arrays: symbol,
 * group, period, block code, a valence electron count, a shell capacity and atomic mass. Every
 * array is indexed directly by atomic number, so slot 0 is a placeholder and each array has 113
 * slots. The static initializer fills the tables in atomic-number order, then checks that all
 * seven lengths agree and throws GraphException if they do not, so a mismatch makes the first use
 * of the class fail instead of returning misaligned rows.
 */
package com.weldazo.android.mmdslib.layout2;

import com.weldazo.android.mmdslib.graph.GraphException;

/**
 * Callers index the arrays directly by atomic number, for example symbols[6] is "C"; any index
 * above 112 throws ArrayIndexOutOfBoundsException.
 */
public final class PeriodicTable {
    /**
     * Symbols by atomic number; slot 0 is never set and stays null, so loops over the table should
     * start at 1.
     */
    public static final String[] symbols;
    /**
     * Group numbers on the 1 to 18 scale; every element from 57 to 71 and from 89 to 103 is put in
     * group 3.
     */
    public static final int[] groups;

    /**
     * Period 1 to 7: H and He are 1, Li to Ne 2, Na to Ar 3, K to Kr 4, Rb to Xe 5, Cs to Rn 6, Fr
     * to Cn 7.
     */
    public static final int[] periods;
    
    /**
     * Block code per element, using the numbering given where the array is filled.
     */
    public static final int[] blocks;

    /**
     * Count used as valence electrons: equal to the group for s- and d-block entries, group minus
     * 10 for p-block entries, and 4 or 3 in the lanthanide and actinide runs.
     */
    public static final int[] valenceElectrons;

    /**
     * Shell capacity per element; only the values 2, 8 and 18 appear, set by range rather than by
     * a formula.
     */
    public static final int[] shellCapacities;

    /**
     * Atomic masses in atomic-number order; its length comes from the number of values in its
     * array literal rather than a fixed 113.
     */
    public static final double[] atomicMasses;
    
    static {
        // 113 slots make 112 the last valid index; slot 0 is left unset.
        symbols = new String[113];

        // Period 1; each run of assignments separated by a blank line below is one period.
        symbols[1] = "H";
        symbols[2] = "He";
        symbols[3] = "Li";
        symbols[4] = "Be";
        symbols[5] = "B";
        symbols[6] = "C";
        symbols[7] = "N";
        symbols[8] = "O";
        symbols[9] = "F";
        symbols[10] = "Ne";
        
        symbols[11] = "Na";
        symbols[12] = "Mg";
        symbols[13] = "Al";
        symbols[14] = "Si";
        symbols[15] = "P";
        symbols[16] = "S";
        symbols[17] = "Cl";
        symbols[18] = "Ar";

        // Period 4 runs from K to Kr, 18 elements including the first d-block row 21 to 30.
        symbols[19] = "K";
        symbols[20] = "Ca";
        symbols[21] = "Sc";
        symbols[22] = "Ti";
        symbols[23] = "V";
        symbols[24] = "Cr";
        symbols[25] = "Mn";
        symbols[26] = "Fe";
        symbols[27] = "Co";
        symbols[28] = "Ni";
        symbols[29] = "Cu";
        symbols[30] = "Zn";
        symbols[31] = "Ga";
        symbols[32] = "Ge";
        symbols[33] = "As";
        symbols[34] = "Se";
        symbols[35] = "Br";
        symbols[36] = "Kr";

        symbols[37] = "Rb";
        symbols[38] = "Sr";
        symbols[39] = "Y";
        symbols[40] = "Zr";
        symbols[41] = "Nb";
        symbols[42] = "Mo";
        symbols[43] = "Tc";
        symbols[44] = "Ru";
        symbols[45] = "Rh";
        symbols[46] = "Pd";
        symbols[47] = "Ag";
        symbols[48] = "Cd";
        symbols[49] = "In";
        symbols[50] = "Sn";
        symbols[51] = "Sb";
        symbols[52] = "Te";
        symbols[53] = "I";
        symbols[54] = "Xe";

        // Period 6 holds 32 elements, 55 to 86, because it includes the lanthanides 57 to 71.
        symbols[55] = "Cs";
        symbols[56] = "Ba";
        symbols[57] = "La";
        symbols[58] = "Ce";
        symbols[59] = "Pr";
        symbols[60] = "Nd";
        symbols[61] = "Pm";
        symbols[62] = "Sm";
        symbols[63] = "Eu";
        symbols[64] = "Gd";
        symbols[65] = "Tb";
        symbols[66] = "Dy";
        symbols[67] = "Ho";
        symbols[68] = "Er";
        symbols[69] = "Tm";
        symbols[70] = "Yb";
        symbols[71] = "Lu";

        symbols[72] = "Hf";
        symbols[73] = "Ta";
        symbols[74] = "W";
        symbols[75] = "Re";
        symbols[76] = "Os";
        symbols[77] = "Ir";
        symbols[78] = "Pt";
        symbols[79] = "Au";
        symbols[80] = "Hg";
        symbols[81] = "Tl";
        symbols[82] = "Pb";
        symbols[83] = "Bi";
        symbols[84] = "Po";
        symbols[85] = "At";
        symbols[86] = "Rn";

        // Period 7 runs from 87 to Cn at 112, the last filled slot.
        symbols[87] = "Fr";
        symbols[88] = "Ra";
        symbols[89] = "Ac";
        symbols[90] = "Th";
        symbols[91] = "Pa";
        symbols[92] = "U";
        symbols[93] = "Np";
        symbols[94] = "Pu";
        symbols[95] = "Am";
        symbols[96] = "Cm";
        symbols[97] = "Bk";
        symbols[98] = "Cf";
        symbols[99] = "Es";
        symbols[100] = "Fm";
        symbols[101] = "Md";
        symbols[102] = "No";
        symbols[103] = "Lr";

        symbols[104] = "Rf";
        symbols[105] = "Db";
        symbols[106] = "Sg";
        symbols[107] = "Bh";
        symbols[108] = "Hs";
        symbols[109] = "Mt";
        symbols[110] = "Ds";
        symbols[111] = "Rg";
        symbols[112] = "Cn";

        // Slot 0 keeps the int default 0, which is not a valid group.
        groups = new int[113];

        // Hydrogen is in group 1 and helium in group 18, the same groups as Li and Ne below them.
        groups[1] = 1;
        groups[2] = 18;
        
        groups[3] = 1;
        groups[4] = 2;
        groups[5] = 13;
        groups[6] = 14;
        groups[7] = 15;
        groups[8] = 16;
        groups[9] = 17;
        groups[10] = 18;
        
        groups[11] = 1;
        groups[12] = 2;
        groups[13] = 13;
        groups[14] = 14;
        groups[15] = 15;
        groups[16] = 16;
        groups[17] = 17;
        groups[18] = 18;

        groups[19] = 1;
        groups[20] = 2;

        // The d-block row takes groups 3 to 12 in order, so for 21 to 30 the group equals the
        // atomic number minus 18; for example Fe at 26 is group 8.
        groups[21] = 3;
        groups[22] = 4;
        groups[23] = 5;
        groups[24] = 6;
        groups[25] = 7;
        groups[26] = 8;
        groups[27] = 9;
        groups[28] = 10;
        groups[29] = 11;
        groups[30] = 12;
        
        groups[31] = 13;
        groups[32] = 14;
        groups[33] = 15;
        groups[34] = 16;
        groups[35] = 17;
        groups[36] = 18;
        
        groups[37] = 1;
        groups[38] = 2;

        groups[39] = 3;
        groups[40] = 4;
        groups[41] = 5;
        groups[42] = 6;
        groups[43] = 7;
        groups[44] = 8;
        groups[45] = 9;
        groups[46] = 10;
        groups[47] = 11;
        groups[48] = 12;

        groups[49] = 13;
        groups[50] = 14;
        groups[51] = 15;
        groups[52] = 16;
        groups[53] = 17;
        groups[54] = 18;

        groups[55] = 1;
        groups[56] = 2;

        // La and, on the lines below, Ce through Lu all get group 3, so the group alone cannot
        // tell the 15 elements 57 to 71 apart; blocks marks La to Yb as f and Lu as d.
        groups[57] = 3;

        groups[58] = 3;
        groups[59] = 3;
        groups[60] = 3;
        groups[61] = 3;
        groups[62] = 3;
        groups[63] = 3;
        groups[64] = 3;
        groups[65] = 3;
        groups[66] = 3;
        groups[67] = 3;
        groups[68] = 3;
        groups[69] = 3;
        groups[70] = 3;
        groups[71] = 3;

        // Hf restarts the d-block sequence at group 4, matching Ti at 22 and Zr at 40.
        groups[72] = 4;
        groups[73] = 5;
        groups[74] = 6;
        groups[75] = 7;
        groups[76] = 8;
        groups[77] = 9;
        groups[78] = 10;
        groups[79] = 11;
        groups[80] = 12;

        groups[81] = 13;
        groups[82] = 14;
        groups[83] = 15;
        groups[84] = 16;
        groups[85] = 17;
        groups[86] = 18;
        
        groups[87] = 1;
        groups[88] = 2;

        // Ac through Lr, 89 to 103, are group 3 like the lanthanides.
        groups[89] = 3;
        groups[90] = 3;
        groups[91] = 3;
        groups[92] = 3;
        groups[93] = 3;
        groups[94] = 3;
        groups[95] = 3;
        groups[96] = 3;
        groups[97] = 3;
        groups[98] = 3;
        groups[99] = 3;
        groups[100] = 3;
        groups[101] = 3;
        groups[102] = 3;
        groups[103] = 3;

        // 104 to 112 continue the d-block groups 4 to 12.
        groups[104] = 4;
        groups[105] = 5;
        groups[106] = 6;
        groups[107] = 7;
        groups[108] = 8;
        groups[109] = 9;
        groups[110] = 10;
        groups[111] = 11;
        groups[112] = 12;

        // Every slot from 1 to 112 is set, so only slot 0 reads 0.
        periods = new int[113];
        
        periods[1] = 1;
        periods[2] = 1;
        
        periods[3] = 2;
        periods[4] = 2;
        periods[5] = 2;
        periods[6] = 2;
        periods[7] = 2;
        periods[8] = 2;
        periods[9] = 2;
        periods[10] = 2;
        
        periods[11] = 3;
        periods[12] = 3;
        periods[13] = 3;
        periods[14] = 3;
        periods[15] = 3;
        periods[16] = 3;
        periods[17] = 3;
        periods[18] = 3;

        periods[19] = 4;
        periods[20] = 4;
        periods[21] = 4;
        periods[22] = 4;
        periods[23] = 4;
        periods[24] = 4;
        periods[25] = 4;
        periods[26] = 4;
        periods[27] = 4;
        periods[28] = 4;
        periods[29] = 4;
        periods[30] = 4;
        periods[31] = 4;
        periods[32] = 4;
        periods[33] = 4;
        periods[34] = 4;
        periods[35] = 4;
        periods[36] = 4;

        periods[37] = 5;
        periods[38] = 5;
        periods[39] = 5;
        periods[40] = 5;
        periods[41] = 5;
        periods[42] = 5;
        periods[43] = 5;
        periods[44] = 5;
        periods[45] = 5;
        periods[46] = 5;
        periods[47] = 5;
        periods[48] = 5;
        periods[49] = 5;
        periods[50] = 5;
        periods[51] = 5;
        periods[52] = 5;
        periods[53] = 5;
        periods[54] = 5;

        // Periods 6 and 7 are longer than period 5 because they include the 57 to 71 and 89 to 103
        // runs.
        periods[55] = 6;
        periods[56] = 6;
        periods[57] = 6;

        periods[58] = 6;
        periods[59] = 6;
        periods[60] = 6;
        periods[61] = 6;
        periods[62] = 6;
        periods[63] = 6;
        periods[64] = 6;
        periods[65] = 6;
        periods[66] = 6;
        periods[67] = 6;
        periods[68] = 6;
        periods[69] = 6;
        periods[70] = 6;
        periods[71] = 6;

        periods[72] = 6;
        periods[73] = 6;
        periods[74] = 6;
        periods[75] = 6;
        periods[76] = 6;
        periods[77] = 6;
        periods[78] = 6;
        periods[79] = 6;
        periods[80] = 6;
        periods[81] = 6;
        periods[82] = 6;
        periods[83] = 6;
        periods[84] = 6;
        periods[85] = 6;
        periods[86] = 6;

        periods[87] = 7;
        periods[88] = 7;

        periods[89] = 7;

        periods[90] = 7;
        periods[91] = 7;
        periods[92] = 7;
        periods[93] = 7;
        periods[94] = 7;
        periods[95] = 7;
        periods[96] = 7;
        periods[97] = 7;
        periods[98] = 7;
        periods[99] = 7;
        periods[100] = 7;
        periods[101] = 7;
        periods[102] = 7;
        periods[103] = 7;

        periods[104] = 7;
        periods[105] = 7;
        periods[106] = 7;
        periods[107] = 7;
        periods[108] = 7;
        periods[109] = 7;
        periods[110] = 7;
        periods[111] = 7;
        periods[112] = 7;

        // Only the codes 1 to 4 are used; slot 0 stays 0, which matches no block.
        blocks = new int[113];
        //1=s,2=p,3=d,4=f

        blocks[1] = 1;
        // Helium gets code 2 although it shares period 1 with hydrogen, the same code as Ne and
        // the other group-18 entries.
        blocks[2] = 2;
        
        blocks[3] = 1;
        blocks[4] = 1;
        blocks[5] = 2;
        blocks[6] = 2;
        blocks[7] = 2;
        blocks[8] = 2;
        blocks[9] = 2;
        blocks[10] = 2;
        
        blocks[11] = 1;
        blocks[12] = 1;
        blocks[13] = 2;
        blocks[14] = 2;
        blocks[15] = 2;
        blocks[16] = 2;
        blocks[17] = 2;
        blocks[18] = 2;

        blocks[19] = 1;
        blocks[20] = 1;

        // 21 to 30 are d-block, code 3; the same pattern repeats at 39 to 48 and 72 to 80.
        blocks[21] = 3;
        blocks[22] = 3;
        blocks[23] = 3;
        blocks[24] = 3;
        blocks[25] = 3;
        blocks[26] = 3;
        blocks[27] = 3;
        blocks[28] = 3;
        blocks[29] = 3;
        blocks[30] = 3;
        
        blocks[31] = 2;
        blocks[32] = 2;
        blocks[33] = 2;
        blocks[34] = 2;
        blocks[35] = 2;
        blocks[36] = 2;
        
        blocks[37] = 1;
        blocks[38] = 1;

        blocks[39] = 3;
        blocks[40] = 3;
        blocks[41] = 3;
        blocks[42] = 3;
        blocks[43] = 3;
        blocks[44] = 3;
        blocks[45] = 3;
        blocks[46] = 3;
        blocks[47] = 3;
        blocks[48] = 3;

        blocks[49] = 2;
        blocks[50] = 2;
        blocks[51] = 2;
        blocks[52] = 2;
        blocks[53] = 2;
        blocks[54] = 2;

        blocks[55] = 1;
        blocks[56] = 1;

        // La starts an f-block run that ends at Yb, 70.
        blocks[57] = 4;

        blocks[58] = 4;
        blocks[59] = 4;
        blocks[60] = 4;
        blocks[61] = 4;
        blocks[62] = 4;
        blocks[63] = 4;
        blocks[64] = 4;
        blocks[65] = 4;
        blocks[66] = 4;
        blocks[67] = 4;
        blocks[68] = 4;
        blocks[69] = 4;
        blocks[70] = 4;
        // Lu is coded d-block, so the f run here is 57 to 70, 14 entries.
        blocks[71] = 3;

        blocks[72] = 3;
        blocks[73] = 3;
        blocks[74] = 3;
        blocks[75] = 3;
        blocks[76] = 3;
        blocks[77] = 3;
        blocks[78] = 3;
        blocks[79] = 3;
        blocks[80] = 3;

        blocks[81] = 2;
        blocks[82] = 2;
        blocks[83] = 2;
        blocks[84] = 2;
        blocks[85] = 2;
        blocks[86] = 2;
        
        blocks[87] = 1;
        blocks[88] = 1;

        // Ac to No, 89 to 102, are f-block; Lr at 103 switches back to d, as Lu does.
        blocks[89] = 4;
        blocks[90] = 4;
        blocks[91] = 4;
        blocks[92] = 4;
        blocks[93] = 4;
        blocks[94] = 4;
        blocks[95] = 4;
        blocks[96] = 4;
        blocks[97] = 4;
        blocks[98] = 4;
        blocks[99] = 4;
        blocks[100] = 4;
        blocks[101] = 4;
        blocks[102] = 4;

        blocks[103] = 3;
        blocks[104] = 3;
        blocks[105] = 3;
        blocks[106] = 3;
        blocks[107] = 3;
        blocks[108] = 3;
        blocks[109] = 3;
        blocks[110] = 3;
        blocks[111] = 3;
        blocks[112] = 3;

        // Valence counts; carbon at index 6 gets 4, which is groups[6] = 14 minus 10.
        valenceElectrons = new int[113];

        // Helium gets 2, not the 8 that group 18 gives Ne, Ar, Kr, Xe and Rn.
        valenceElectrons[1] = 1;
        valenceElectrons[2] = 2;
        
        valenceElectrons[3] = 1;
        valenceElectrons[4] = 2;
        valenceElectrons[5] = 3;
        valenceElectrons[6] = 4;
        valenceElectrons[7] = 5;
        valenceElectrons[8] = 6;
        valenceElectrons[9] = 7;
        valenceElectrons[10] = 8;
        
        valenceElectrons[11] = 1;
        valenceElectrons[12] = 2;
        valenceElectrons[13] = 3;
        valenceElectrons[14] = 4;
        valenceElectrons[15] = 5;
        valenceElectrons[16] = 6;
        valenceElectrons[17] = 7;
        valenceElectrons[18] = 8;

        valenceElectrons[19] = 1;
        valenceElectrons[20] = 2;

        // For d-block entries the value equals the group, so iron at 26 in group 8 gets 8 and zinc
        // at 30 in group 12 gets 12.
        valenceElectrons[21] = 3;
        valenceElectrons[22] = 4;
        valenceElectrons[23] = 5;
        valenceElectrons[24] = 6;
        valenceElectrons[25] = 7;
        valenceElectrons[26] = 8;
        valenceElectrons[27] = 9;
        valenceElectrons[28] = 10;
        valenceElectrons[29] = 11;
        valenceElectrons[30] = 12;
        
        // The p-block restarts at 3, giving group minus 10: Ga in group 13 gets 3, up to Kr in
        // group 18 with 8.
        valenceElectrons[31] = 3;
        valenceElectrons[32] = 4;
        valenceElectrons[33] = 5;
        valenceElectrons[34] = 6;
        valenceElectrons[35] = 7;
        valenceElectrons[36] = 8;

        valenceElectrons[37] = 1;
        valenceElectrons[38] = 2;

        valenceElectrons[39] = 3;
        valenceElectrons[40] = 4;
        valenceElectrons[41] = 5;
        valenceElectrons[42] = 6;
        valenceElectrons[43] = 7;
        valenceElectrons[44] = 8;
        valenceElectrons[45] = 9;
        valenceElectrons[46] = 10;
        valenceElectrons[47] = 11;
        valenceElectrons[48] = 12;

        valenceElectrons[49] = 3;
        valenceElectrons[50] = 4;
        valenceElectrons[51] = 5;
        valenceElectrons[52] = 6;
        valenceElectrons[53] = 7;
        valenceElectrons[54] = 8;

        valenceElectrons[55] = 1;
        valenceElectrons[56] = 2;

        // La and Ce to Yb all get 4 while Lu at 71 gets 3; the actinides repeat this with 4 for 89
        // to 102 and 3 for Lr.
        valenceElectrons[57] = 4;

        valenceElectrons[58] = 4;
        valenceElectrons[59] = 4;
        valenceElectrons[60] = 4;
        valenceElectrons[61] = 4;
        valenceElectrons[62] = 4;
        valenceElectrons[63] = 4;
        valenceElectrons[64] = 4;
        valenceElectrons[65] = 4;
        valenceElectrons[66] = 4;
        valenceElectrons[67] = 4;
        valenceElectrons[68] = 4;
        valenceElectrons[69] = 4;
        valenceElectrons[70] = 4;
        valenceElectrons[71] = 3;

        // Hf to Hg go back to values equal to the group, 4 to 12.
        valenceElectrons[72] = 4;
        valenceElectrons[73] = 5;
        valenceElectrons[74] = 6;
        valenceElectrons[75] = 7;
        valenceElectrons[76] = 8;
        valenceElectrons[77] = 9;
        valenceElectrons[78] = 10;
        valenceElectrons[79] = 11;
        valenceElectrons[80] = 12;

        valenceElectrons[81] = 3;
        valenceElectrons[82] = 4;
        valenceElectrons[83] = 5;
        valenceElectrons[84] = 6;
        valenceElectrons[85] = 7;
        valenceElectrons[86] = 8;

        valenceElectrons[87] = 1;
        valenceElectrons[88] = 2;

        valenceElectrons[89] = 4;
        valenceElectrons[90] = 4;
        valenceElectrons[91] = 4;
        valenceElectrons[92] = 4;
        valenceElectrons[93] = 4;
        valenceElectrons[94] = 4;
        valenceElectrons[95] = 4;
        valenceElectrons[96] = 4;
        valenceElectrons[97] = 4;
        valenceElectrons[98] = 4;
        valenceElectrons[99] = 4;
        valenceElectrons[100] = 4;
        valenceElectrons[101] = 4;
        valenceElectrons[102] = 4;

        // Lr gets 3 and 104 to 112 continue at 4 to 12, the same shape as Lu followed by Hf to Hg.
        valenceElectrons[103] = 3;
        valenceElectrons[104] = 4;
        valenceElectrons[105] = 5;
        valenceElectrons[106] = 6;
        valenceElectrons[107] = 7;
        valenceElectrons[108] = 8;
        valenceElectrons[109] = 9;
        valenceElectrons[110] = 10;
        valenceElectrons[111] = 11;
        valenceElectrons[112] = 12;

        // Slot 0 stays 0; every element entry is 2, 8 or 18.
        shellCapacities = new int[113];

        // Period 1 gets 2; from Li on, s- and p-block entries get 8 through period 5.
        shellCapacities[1] = 2;
        shellCapacities[2] = 2;
        
        shellCapacities[3] = 8;
        shellCapacities[4] = 8;
        shellCapacities[5] = 8;
        shellCapacities[6] = 8;
        shellCapacities[7] = 8;
        shellCapacities[8] = 8;
        shellCapacities[9] = 8;
        shellCapacities[10] = 8;
        
        shellCapacities[11] = 8;
        shellCapacities[12] = 8;
        shellCapacities[13] = 8;
        shellCapacities[14] = 8;
        shellCapacities[15] = 8;
        shellCapacities[16] = 8;
        shellCapacities[17] = 8;
        shellCapacities[18] = 8;

        shellCapacities[19] = 8;
        shellCapacities[20] = 8;

        // Each d-block row gets 18.
        shellCapacities[21] = 18;
        shellCapacities[22] = 18;
        shellCapacities[23] = 18;
        shellCapacities[24] = 18;
        shellCapacities[25] = 18;
        shellCapacities[26] = 18;
        shellCapacities[27] = 18;
        shellCapacities[28] = 18;
        shellCapacities[29] = 18;
        shellCapacities[30] = 18;
        
        // The p-block of period 4 goes back to 8, and periods 5 repeats the 8, 18, 8 pattern.
        shellCapacities[31] = 8;
        shellCapacities[32] = 8;
        shellCapacities[33] = 8;
        shellCapacities[34] = 8;
        shellCapacities[35] = 8;
        shellCapacities[36] = 8;

        shellCapacities[37] = 8;
        shellCapacities[38] = 8;

        shellCapacities[39] = 18;
        shellCapacities[40] = 18;
        shellCapacities[41] = 18;
        shellCapacities[42] = 18;
        shellCapacities[43] = 18;
        shellCapacities[44] = 18;
        shellCapacities[45] = 18;
        shellCapacities[46] = 18;
        shellCapacities[47] = 18;
        shellCapacities[48] = 18;

        shellCapacities[49] = 8;
        shellCapacities[50] = 8;
        shellCapacities[51] = 8;
        shellCapacities[52] = 8;
        shellCapacities[53] = 8;
        shellCapacities[54] = 8;

        shellCapacities[55] = 8;
        shellCapacities[56] = 8;

        // From La at 57 to Rn at 86 every entry is 18, including the p-block Tl to Rn, while Ga to
        // Kr and In to Xe get 8.
        shellCapacities[57] = 18;

        shellCapacities[58] = 18;
        shellCapacities[59] = 18;
        shellCapacities[60] = 18;
        shellCapacities[61] = 18;
        shellCapacities[62] = 18;
        shellCapacities[63] = 18;
        shellCapacities[64] = 18;
        shellCapacities[65] = 18;
        shellCapacities[66] = 18;
        shellCapacities[67] = 18;
        shellCapacities[68] = 18;
        shellCapacities[69] = 18;
        shellCapacities[70] = 18;
        shellCapacities[71] = 18;
        shellCapacities[72] = 18;
        shellCapacities[73] = 18;
        shellCapacities[74] = 18;
        shellCapacities[75] = 18;
        shellCapacities[76] = 18;
        shellCapacities[77] = 18;
        shellCapacities[78] = 18;
        shellCapacities[79] = 18;
        shellCapacities[80] = 18;

        shellCapacities[81] = 18;
        shellCapacities[82] = 18;
        shellCapacities[83] = 18;
        shellCapacities[84] = 18;
        shellCapacities[85] = 18;
        shellCapacities[86] = 18;

        // Fr and Ra get 8 like the s-block entries of earlier periods, and 89 to 112 are 18 again.
        shellCapacities[87] = 8;
        shellCapacities[88] = 8;

        shellCapacities[89] = 18;
        shellCapacities[90] = 18;
        shellCapacities[91] = 18;
        shellCapacities[92] = 18;
        shellCapacities[93] = 18;
        shellCapacities[94] = 18;
        shellCapacities[95] = 18;
        shellCapacities[96] = 18;
        shellCapacities[97] = 18;
        shellCapacities[98] = 18;
        shellCapacities[99] = 18;
        shellCapacities[100] = 18;
        shellCapacities[101] = 18;
        shellCapacities[102] = 18;

        shellCapacities[103] = 18;
        shellCapacities[104] = 18;
        shellCapacities[105] = 18;
        shellCapacities[106] = 18;
        shellCapacities[107] = 18;
        shellCapacities[108] = 18;
        shellCapacities[109] = 18;
        shellCapacities[110] = 18;
        shellCapacities[111] = 18;
        shellCapacities[112] = 18;
        
        // Masses are read by position: entry n is the mass for atomic number n, with a leading 0
        // for slot 0, so carbon at position 6 is 12.0107. The literal holds 113 values ending with
        // 285 for atomic number 112; adding or dropping one value shifts every later element and
        // changes the length the check below compares.
        atomicMasses = new double[]{
            0, 1.00794, 4.002602, 6.941, 9.012182, 10.811, 12.0107, 14.0067, 15.9994, 18.9984032, 20.1797, 
            22.98977, 24.3050, 26.981538, 28.0855, 30.973761, 32.065, 35.453, 39.948,
            39.0983, 40.078, 44.955910, 47.867, 50.9415, 51.9961, 54.938049, 55.845, 58.9332, 58.6934, 63.546, 65.409, 69.723, 72.64, 74.92160, 78.96, 79.904, 83.798,
            85.4678, 87.62, 88.90585, 91.224, 92.90638, 95.94, 98, 101.07, 102.90550, 106.42, 107.8682, 112.411, 114.818, 118.710, 121.760, 127.60, 126.90447, 131.293,
            132.90545, 137.327, 138.9055, 140.116, 140.90765, 144.24, 145, 150.36, 151.964, 157.25, 158.92534, 162.500, 164.93032, 167.259, 168.93421, 173.04, 174.967,
            178.49, 180.9479, 183.84, 186.207, 190.23, 192.217, 195.078, 196.966550, 200.59, 204.3833, 207.2, 208.98038, 209, 210, 222, 223, 226, 227, 232.03806, 231.03588, 238.02891,
            237, 244, 243, 247, 247, 251, 252, 257, 258, 259, 262, 261, 262, 266, 264, 277, 268, 271, 272, 285
        };
        
        // symbols.length is the reference length; all arrays must match it for atomic-number
        // indexing to line up across them.
        final int length = symbols.length;
        // The five int arrays are each created as new int[113], so they agree as long as those
        // sizes are edited together; atomicMasses gets its length from its literal.
        if(groups.length != length || 
                periods.length != length || 
                blocks.length != length || 
                valenceElectrons.length != length ||
                shellCapacities.length != length ||
                atomicMasses.length != length) {
            // The message lists the six compared lengths in declaration order, groups through
            // atomicMasses, each followed by a comma; symbols.length itself is not included.
            StringBuilder bld = new StringBuilder();
            bld.append("Bug: inconsistent element sizes: ").
                    append(groups.length).append(',').
                    append(periods.length).append(',').
                    append(blocks.length).append(',').
                    append(valenceElectrons.length).append(',').
                    append(shellCapacities.length).append(',').
                    append(atomicMasses.length).append(',');
            // Thrown from the static initializer, so the first code that touches PeriodicTable
            // gets it wrapped in an ExceptionInInitializerError, and later uses of the class fail
            // with NoClassDefFoundError.
            throw new GraphException(bld.toString());
        }
    }
}
