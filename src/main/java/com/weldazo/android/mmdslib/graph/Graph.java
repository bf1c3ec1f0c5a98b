package com.weldazo.android.mmdslib.graph;

import com.weldazo.android.mmdslib.geometry.GeometryUtil;
import com.weldazo.android.mmdslib.layout2.Molecule;

import java.util.Arrays;

/**
 * Undirected graph held as adjacency lists over nodes 0..nodeCount-1, with every edge listed under
 * both of its ends. labels, names and values are optional arrays with one entry per node.
 */
public final class Graph {

	private int[][] adjacency;
	private int[] labels = null;
	private String[] names = null;
	private Object[] values = null;

	/**
	 * Creates a new empty undirected graph.
	 */
	public Graph() {
		this.adjacency = new int[0][];
	}

	/**
	 * Creates a new undirected graph with the specified number of nodes and no
	 * edges.
	 */
	public Graph(int nodeCount) {
		this.adjacency = new int[nodeCount][];
		for (int i = 0; i < nodeCount; i++) {
			// Each node gets an empty list rather than null, so methods can read its length
			// directly.
			this.adjacency[i] = new int[] {};
		}
	}

	/**
	 * Creates a new graph as the deep copy of the argument.
	 */
	private Graph(Graph graph) {
		this.adjacency = new int[graph.adjacency.length][];
		for (int i = 0; i < graph.adjacency.length; i++) {
			this.adjacency[i] = GeometryUtil.copyInts(graph.adjacency[i]);
		}
		if (graph.labels != null) {
			this.labels = GeometryUtil.copyInts(graph.labels);
		}
		if (graph.names != null) {
			this.names = GeometryUtil.copyStrings(graph.names);
		}
		if (graph.values != null) {
			this.values = GeometryUtil.copyObjects(graph.values);
		}
	}

	/**
	 * Creates a graph from a molecule.
	 */
	public Graph(Molecule molecule) {
		// Molecule atoms and bonds are numbered from 1 and become nodes from 0. Degrees are
		// counted first so each list can be allocated at its exact size.
		int degree[] = new int[molecule.getAtomCount()];
		for (int i = 1; i <= molecule.getBondCount(); i++) {
			int atom1 = molecule.getBondAtom1(i) - 1;
			degree[atom1]++;
			int atom2 = molecule.getBondAtom2(i) - 1;
			degree[atom2]++;
		}
		this.adjacency = new int[molecule.getAtomCount()][];
		this.labels = new int[molecule.getAtomCount()];
		for (int i = 0; i < this.adjacency.length; i++) {
			this.adjacency[i] = new int[degree[i]];
			// From here on, degree[i] is the next write position in node i's list.
			degree[i] = 0;
			// labels keep the original 1-based atom numbers.
			this.labels[i] = i + 1;
		}
		for (int i = 1; i <= molecule.getBondCount(); i++) {
			int atom1 = molecule.getBondAtom1(i) - 1;
			int atom2 = molecule.getBondAtom2(i) - 1;
			this.adjacency[atom1][degree[atom1]++] = atom2;
			this.adjacency[atom2][degree[atom2]++] = atom1;
		}
	}

	/**
	 * Returns the number of nodes currently in the graph.
	 */
	public final int nodeCount() {
		return this.adjacency.length;
	}

	// Attains the labels for the graph.
	public final int labelComponents(int resultLabels[]) {
		// resultLabels must hold at least nodeCount entries. Each node gets a component number
		// from 1, and the count is returned, with node 0 always in component 1. With edges 0-1 and
		// 2-3 the result is {1, 1, 2, 2} and the return value is 2.
		int components = 0;
		Arrays.fill(resultLabels, 0);
		if (this.adjacency.length == 0) {
			return components;
		}

		// initialize
		resultLabels[0] = 1;
		components = 1;

		for (int i = 1; i < this.adjacency.length;) {
			// skip already visited atoms
			if (resultLabels[i] > 0) {
				i++;
				continue;
			}
			// make neighbors have same number as current reaction atom or
			// create new reaction number
			boolean changed = false;
			// Each sweep copies labels from labeled neighbors. When a sweep spreads nothing, node
			// i cannot be reached from any labeled node, so it opens a new component. i only
			// advances once it is labeled, so every node ends with a label.
			for (int j = i; j < this.adjacency.length; j++) {
				if (resultLabels[j] == 0) {
					for (int k = 0; k < this.adjacency[j].length; k++) {
						if (resultLabels[this.adjacency[j][k]] != 0) {
							resultLabels[j] = resultLabels[this.adjacency[j][k]];
							changed = true;
						}
					}
				}
			}
			if (changed == false) {
				components++;
				resultLabels[i] = components;
			}
		}

		return components;
	}

	/**
	 * Adds a new edge between nodes atom1 and atom2, recorded in the adjacency
	 * lists of both nodes.
	 */
	public final void addEdge(int atom1, int atom2) {
		// There is no duplicate check. Adding the same edge twice stores it twice, and atom1 ==
		// atom2 puts the node in its own list twice.
		this.adjacency[atom1] = GeometryUtil.resizeInts(this.adjacency[atom1], this.adjacency[atom1].length + 1);
		this.adjacency[atom1][this.adjacency[atom1].length - 1] = atom2;
		this.adjacency[atom2] = GeometryUtil.resizeInts(this.adjacency[atom2], this.adjacency[atom2].length + 1);
		this.adjacency[atom2][this.adjacency[atom2].length - 1] = atom1;
	}

	/**
	 * Retains the nodes associated with values true. Discards the rest along with
	 * their involved edges.
	 * 
	 * @param retained
	 *        identifies the nodes to keep or discard
	 */
	public final void retainNodes(boolean[] retained) {
		// retained must have one entry per node.
		int size = this.adjacency.length;
		int usedNodeCount = GeometryUtil.countTrue(retained);
		if (usedNodeCount == size) {
			return;
		}
		if (usedNodeCount == 0) {
			this.adjacency = new int[0][];
			this.labels = null;
			this.values = null;
			return;
		}
		// Kept nodes are renumbered in their old order, so {true, false, true} maps to {0, -1, 1}.
		// Edges to discarded nodes are dropped.
		int[] map = new int[retained.length];
		for (int i = 0, index = 0; i < map.length; i++) {
			if (retained[i]) {
				map[i] = index++;
			}
			else {
				map[i] = -1;
			}
		}
		int[][] newAdjacency = new int[usedNodeCount][];
		for (int i = 0, index = 0; i < size; i++) {
			if (retained[i]) {
				int count = 0;
				for (int k = 0; k < this.adjacency[i].length; k++) {
					if (retained[this.adjacency[i][k]]) {
						count++;
					}
				}
				newAdjacency[index] = new int[count];
				for (int k = 0, index2 = 0; k < this.adjacency[i].length; k++) {
					if (retained[this.adjacency[i][k]]) {
						newAdjacency[index][index2] = map[this.adjacency[i][k]];
						index2++;
					}
				}
				index++;
			}
		}
		this.adjacency = newAdjacency;
		if (this.labels != null) {
			int[] labels2 = new int[GeometryUtil.countTrue(retained)];
			for (int i = 0, index = 0; i < this.labels.length; i++) {
				if (retained[i]) {
					labels2[index] = this.labels[i];
					index += 1;
				}
			}
			this.labels = labels2;
		}
		if (this.names != null) {
			String[] names2 = new String[GeometryUtil.countTrue(retained)];
			for (int i = 0, index = 0; i < this.names.length; i++) {
				if (retained[i]) {
					names2[index] = this.names[i];
					index += 1;
				}
			}
			this.names = names2;
		}
		if (this.values != null) {
			Object[] values2 = new Object[GeometryUtil.countTrue(retained)];
			for (int i = 0, index = 0; i < this.values.length; i++) {
				if (retained[i]) {
					values2[index] = this.values[i];
					index += 1;
				}
			}
			this.values = values2;
		}
	}

	/**
	 * Generates the shortest distance between source and all other atoms in the
	 * molecule. An unconnected atom has a distance with value -1.
	 * 
	 * @param source
	 *        is the index of the starting node
	 * @return an int array with the positive number of edges from the start to the
	 *         node or -1 if no path exists between these points.
	 */
	public final int[] distancesFrom(int source) {
		// Breadth-first search, level by level. queue[is..ie) is the current level and ic fills
		// the next one. A node is marked when it is enqueued, so it enters the queue at most once
		// and nodeCount slots are enough. On the path 0-1-2, starting from 0 gives {0, 1, 2}.
		int[] distances = GeometryUtil.filledInts(-1, this.adjacency.length);
		int[] queue = new int[this.adjacency.length];
		distances[source] = 0;
		queue[0] = source;
		for (int is = 0, ie = 1, level = 0; is < ie;) {
			int ic = ie;
			for (int i = is; i < ie; i++) {
				for (int k = 0; k < this.adjacency[queue[i]].length; k++) {
					int neighbor = this.adjacency[queue[i]][k];
					if (distances[neighbor] >= 0) {
						continue;
					}
					distances[neighbor] = level + 1;
					queue[ic++] = neighbor;
				}
			}
			if (ic == ie) {
				break;
			}
			level += 1;
			is = ie;
			ie = ic;
		}
		return distances;
	}

	/**
	 * Removes the edge defined from node atom1 to node atom2.
	 */
	public final void removeEdge(int atom1, int atom2) {
		// Every occurrence is removed, including duplicates from addEdge. i steps back so the
		// entry now at position i is checked too.
		for (int i = 0; i < this.adjacency[atom1].length; i++) {
			if (this.adjacency[atom1][i] == atom2) {
				this.adjacency[atom1] = GeometryUtil.removeAt(this.adjacency[atom1], i);
				i--;
			}
		}
		for (int i = 0; i < this.adjacency[atom2].length; i++) {
			if (this.adjacency[atom2][i] == atom1) {
				this.adjacency[atom2] = GeometryUtil.removeAt(this.adjacency[atom2], i);
				i--;
			}
		}
	}

	/**
	 * Labels the graph atoms starting from 1 for each connected component.
	 * 
	 * @return an int array with each index represents an atom's location in the
	 *         molecule and each value represents the number of the connected
	 *         fragment it belongs.
	 */
	public final int[] componentIds() {
		int[] componentNumbers = new int[this.adjacency.length];
		labelComponents(componentNumbers);
		return componentNumbers;
	}

	/**
	 * Returns an array of the connected components with each entry holding the
	 * indices for the atoms in the molecule.
	 * 
	 * @return an array with one entry per connected component, each holding the
	 *         indices of the atoms in that component.
	 */
	public final int[][] getComponents() {
		int[] componentNumbers = new int[this.adjacency.length];
		int componentCount = labelComponents(componentNumbers);
		int[] sizes = GeometryUtil.filledInts(0, componentCount);
		for (int i = 0; i < componentNumbers.length; i++) {
			// Every node carries a label of at least 1, so the index is never negative.
			sizes[componentNumbers[i] - 1]++;
		}
		int[][] components = new int[componentCount][];
		for (int i = 0; i < componentCount; i++) {
			components[i] = new int[sizes[i]];
			sizes[i] = 0;
		}
		for (int i = 0; i < componentNumbers.length; i++) {
			int index = componentNumbers[i] - 1;
			// Nodes sit in ascending order within each component, and components are ordered by
			// their lowest node.
			components[index][sizes[index]++] = i;
		}
		return components;
	}

	@Override
	public final Object clone() {
		return new Graph(this);
	}

	@Override
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("#nodes=" + this.adjacency.length);
		for (int i = 0; i < this.adjacency.length; i++) {
			sb.append(" " + i + ":{" + GeometryUtil.joinInts(this.adjacency[i]) + "}");
		}
		return sb.toString();
	}
}
