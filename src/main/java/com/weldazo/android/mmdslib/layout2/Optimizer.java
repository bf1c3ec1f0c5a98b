package com.weldazo.android.mmdslib.layout2;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.geometry.IntList;
import com.weldazo.android.mmdslib.graph.Graph;

public final class Optimizer {

    private Molecule graph;
    private Molecule workGraph;

    /**
     * Constructor
     * @param graph the graph to be optimized
     */
    public Optimizer(Molecule graph) {
        this.graph = graph;
        // Changes go only to workGraph; graph is only read, to find the components.
        this.workGraph = graph.copy();
    }

    /**
     * Predicate testing if there are bonds with unassigned order
     * @param mol A molecular graph
     * @return true, if there are bonds with unassigned order, otherwise false
     */
    public static boolean hasUnassigned(Molecule mol) {
        // Bond order 0 marks a bond as unassigned.
        for (int i = 1; i <= mol.getBondCount(); ++i) {
            if (mol.getBondOrder(i) == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compute the electron pair counts for a given atom
     * @param atom Index of an atom
     * @return a pair of electron pair counts, or zeros for an atom of type 0
     */
    private int[] computeShift(int atom) {
        int type = workGraph.getAtomicNumber(atom);
        if (type != 0) {
            int capacity = PeriodicTable.shellCapacities[type];
            int valence = PeriodicTable.valenceElectrons[type];
            int hydrogens = workGraph.getHydrogenCount(atom);
            int degree = 0;
            int[] adj = workGraph.getAtomBonds(atom);
            for (int i = 0; i < adj.length; ++i) {
                degree += workGraph.getBondOrder(adj[i]);
            }
            int charge = workGraph.getCharge(atom);
            // The shift is arithmetic, so odd negative sums round down; e.g. capacity 8, valence 5,
            // hydrogens 0, degree 3, charge 0 gives {0, 1}.
            return new int[]{(capacity - valence - hydrogens - degree + charge) >> 1,
                    (valence - hydrogens - degree - charge) >> 1};
        }
        return new int[2];
    }

    /**
     * Bond order assignment procedure. Assigns orders and charges to the bonds
     * whose order is not yet known
     */
    public final void optimize() {
        // Find connectivity components of the graph of unassigned bonds
        Graph unassignedGraph = new Graph(graph.getAtomCount());
        for (int i = 1; i <= graph.getBondCount(); ++i) {
            if (graph.getBondOrder(i) == 0) {
                // Molecule atoms and bonds are 1-based and Graph vertices 0-based, so indices
                // shift by one here and back in the loop below.
                unassignedGraph.addEdge(graph.getBondAtom1(i) - 1, graph.getBondAtom2(i) - 1);
            }
        }
        int[][] components = unassignedGraph.getComponents();
        // Collect unassigned bonds for all connectivity components
        for (int j = 0; j < components.length; ++j) {
            // A single-vertex component has no unassigned bond.
            if (components[j].length > 1) {
                int[] a = components[j];
                int[] n = new int[a.length];
                for (int i = 0; i < a.length; ++i) {
                    n[i] = a[i] + 1;
                }
                IntList unassigned = new IntList();
                for (int i = 0; i < n.length; ++i) {
                    int[] adj = workGraph.getAtomBonds(n[i]);
                    for (int k = 0; k < adj.length; ++k) {
                        if (workGraph.getBondOrder(adj[k]) == 0) {
                            if (unassigned.indexOf(adj[k]) < 0) {
                                unassigned.add(adj[k]);
                            }
                        }
                    }
                }
                // Greedy loop: ranks are recomputed each round because every assignment changes
                // orders and charges that later shifts depend on.
                while (unassigned.size() > 0) {
                    int s = 0;
                    // With one bond left, ranking is skipped and it is taken directly.
                    if (unassigned.size() != 1) {
                        int[] rank = GeometryUtil.newArray(0, unassigned.size());
                        // Compute ranks for all edges
                        for (int i = 0; i < unassigned.size(); ++i) {
                            int edge = unassigned.get(i);
                            int k = workGraph.getBondAtom1(edge);
                            int l = workGraph.getBondAtom2(edge);
                            rank[i] += workGraph.getAtomicNumber(k) + workGraph.getAtomicNumber(l);
                            rank[i] += Math.abs(workGraph.getCharge(k)) + Math.abs(workGraph.getCharge(l));
                            int[] u = computeShift(k);
                            int[] v = computeShift(l);
                            // Complementary pairs, one atom with u[0] and the other with v[1] or
                            // the reverse, get -1000 so they are taken first; atoms with both
                            // kinds get +100 and wait.
                            if (u[0] > 0 && u[1] > 0 && v[0] > 0 && v[1] > 0) {
                                rank[i] += 100;
                            } else if ((u[0] > 0 && v[1] > 0) || (u[1] > 0 && v[0] > 0)) {
                                rank[i] -= 1000;
                            }
                            if (workGraph.getDegree(k) == 1 || workGraph.getDegree(l) == 1) {
                                rank[i] -= 10;
                            }
                        }
                        // Find the edge with minimum rank
                        if (rank != null && rank.length != 0) {
                            s = 0;
                            for (int i = 1; i < rank.length; ++i) {
                                if (rank[i] < rank[s]) {
                                    s = i;
                                }
                            }
                        } else {
                            s = -1;
                        }
                    }
                    int index = unassigned.get(s);
                    unassigned.removeAt(s);
                    int k = workGraph.getBondAtom1(index);
                    int l = workGraph.getBondAtom2(index);
                    // A bond on a fixed atom leaves the list but keeps order 0 in workGraph.
                    if (!GeometryUtil.isAtomFixed(workGraph, k) &&
                            !GeometryUtil.isAtomFixed(workGraph, l)) {
                        int period1 = PeriodicTable.periods[workGraph.getAtomicNumber(k)];
                        int period2 = PeriodicTable.periods[workGraph.getAtomicNumber(l)];
                        int[] u = computeShift(k);
                        int[] v = computeShift(l);
                        int shift = 0;
                        // Environment-dependent choice of bond order and charge shift
                        int order = 1;
                        if (u[0] > 0 && u[1] > 0 && v[0] > 0 && v[1] > 0) {
                            order = 2;
                        } else if (u[0] > 0 && period1 == 2 && period2 >= 3) {
                            order = 2;
                        } else if (v[0] > 0 && period2 == 2 && period1 >= 3) {
                            order = 2;
                        } else if (u[0] > 0 && v[1] > 0) {
                            shift = -1;
                        } else if (u[1] > 0 && v[0] > 0) {
                            shift = 1;
                        }

                        // Charge moves from one atom to the other, so the pair's total charge is
                        // unchanged.
                        workGraph.setCharge(k, workGraph.getCharge(k) + shift);
                        workGraph.setCharge(l, workGraph.getCharge(l) - shift);
                        workGraph.setBondOrder(index, order);
                    }
                }
            }
        }
    }

    /**
     * Holds the assigned orders and shifted charges after optimize.
     */
    public final Molecule getWorkGraph() {
        return workGraph;
    }
}
