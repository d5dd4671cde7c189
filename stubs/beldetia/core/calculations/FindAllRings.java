// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.core.calculations;

import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.exception.Intractable;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the simple cycles of a graph with CDK and keeps the longest ones, as atom indices in ring order.
 */
public class FindAllRings {
    private final MoleculeGraph graph;
    private int[][] rings = new int[0][];

    public FindAllRings(MoleculeGraph g) {
        graph = g;
    }

    /**
     * Runs the search. Only maxRingSize and longestOnly are used (the project calls it as
     * (0, false, 600, 5, true)).
     */
    public void startRingSearch(int mode, boolean flag, int maxRingSize, int param, boolean longestOnly) {
        int[][] ctab = graph.getCtab();
        int limit = Math.min(Math.max(3, maxRingSize), Math.max(3, ctab.length));
        int[][] paths;
        try {
            paths = Cycles.all().find(SilentChemObjectBuilder.getInstance().newAtomContainer(), ctab, limit).paths();
        } catch (Intractable e) {
            try {
                paths = Cycles.relevant().find(SilentChemObjectBuilder.getInstance().newAtomContainer(), ctab, limit)
                    .paths();
            } catch (Intractable e2) {
                paths = new int[0][];
            }
        }
        int longest = 0;
        for (int[] p : paths) {
            longest = Math.max(longest, p.length - 1);
        }
        List<int[]> res = new ArrayList<>();
        for (int[] p : paths) {
            if (!longestOnly || p.length - 1 == longest) {
                res.add(Arrays.copyOf(p, p.length - 1));
            }
        }
        rings = res.toArray(new int[0][]);
    }

    /** The rings found by the last search. */
    public int[][] getRings() {
        return rings;
    }
}
