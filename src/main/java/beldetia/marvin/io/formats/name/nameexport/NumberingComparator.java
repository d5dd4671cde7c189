package beldetia.marvin.io.formats.name.nameexport;

import java.util.ArrayList;

abstract class NumberingComparator {
    /*
     * Compares two numberings; a positive result means the second one is preferred.
     */
    abstract int compare(int[] a, int[] b);

    /**
     * Reduces the candidates to those with the best numbering according to compare().
     */
    int[][][] bestNumberings(int[][][] candidates) {
        // Empty input is returned as is, so candidates[0] is only read when it exists.
        if (candidates.length == 0) {
            return candidates;
        }
        ArrayList res = new ArrayList();
        int[] best = candidates[0][1];
        res.add(candidates[0]);
        for (int i = 1; i < candidates.length; ++i) {
            int[][] candidate = candidates[i];
            int diff = compare(best, candidate[1]);
            // Ties with the current best are kept. A strictly preferred candidate clears the list
            // and becomes the new best, so the result keeps input order among equals.
            if (diff >= 0) {
                if (diff > 0) {
                    res.clear();
                    best = candidate[1];
                }
                res.add(candidate);
            }
        }
        return Util.intArrayArrayArray(res);
    }
}
