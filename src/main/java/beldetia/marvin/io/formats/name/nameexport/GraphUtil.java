package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Utility class to work with the graph of a Molecule.
 */
class GraphUtil {
    public GraphUtil(int maxSteps) {
        this.maxSteps = maxSteps;
    }

    /**
     * This counter is never reset. Once maxSteps is passed, every later search on this instance
     * stops as soon as any bridge is known, so the bridges returned may not be the longest.
     */
    int steps = 0;
    final int maxSteps;

    /**
     * Returns the longest bridge(s) between one element of <code>border</code>
     * and another (i.e. the path which does not contain another element 
     * of <code>border</code> as inner node). If there are several of the
     * same length, all of them are returned.
     *
     * @param excluded a set of atoms that must not be included in the
     *   bridge (bit set). This includes only non border atoms.
     */
    public int[][] longestBridges(MoleculeGraph g, 
                                  BitSet border, 
                                  BitSet excluded) {
        ArrayList<int[]> res = new ArrayList();
        // Each border atom is used as a start, so every bridge is found from both of its ends,
        // once in each direction.
        for (int i = border.nextSetBit(0); i >= 0; i = border.nextSetBit(i+1)) {
            findLongestBridges(g, border, excluded, i, new BitSet(), 
                new IntVector(), res);
        }
        return Util.intArrayArray(res);
    }
    
    private void findLongestBridges(MoleculeGraph g,
                                    BitSet border, 
                                    BitSet excluded,
                                    int cur,
                                    BitSet visited,
                                    IntVector path,
                                    List<int[]> res) {
        steps++;
        // Over budget, the search only stops when a bridge exists, so it can still return at least
        // one.
        if (steps > maxSteps && res.size() > 0) {
            return;
        }
        path.add(cur);
        visited.set(cur);
        int[] neighbours = g.getCtab()[cur];
        for (int i = 0; i < neighbours.length; i++) {
            int n = neighbours[i];
            if (! visited.get(n)) {
                // A border neighbour ends the path without going further, so border atoms appear
                // only at the ends of a bridge. A direct bond between two border atoms gives a
                // two-atom bridge.
                if (border.get(n)) {
                   path.add(n);
                   addLongest(path.toArray(), res);
                   path.removeLast();
                } else if (excluded == null || ! excluded.get(n)) {
                    findLongestBridges(g, border, excluded, n, visited, path, 
                        res);
                }
            }
        }
        // Undoes the marks on the way back so that other branches can pass through this atom
        // again.
        visited.clear(cur);
        path.removeLast();
    }

    /**
     * Stores the path in <code>bridges</code> if it is at least as long
     * as the previous ones; if it is longer, clear <code>bridges</code>
     * and replace its contents with this one.
     */
    static void addLongest(int[] bridge, List<int[]> bridges) {
        // Bridges of equal length are all kept. A longer one drops the earlier ones, and a shorter
        // one is ignored.
        if (! bridges.isEmpty()) {
            int currentLongest = bridges.get(0).length;
            if (bridge.length < currentLongest){
                return;
            } else if (bridge.length > currentLongest) {
                bridges.clear();
            }
        }
        bridges.add(bridge);
    }
}
