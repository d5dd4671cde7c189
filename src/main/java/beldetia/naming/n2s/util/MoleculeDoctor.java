/*
 * Verifies that every atom of a molecule graph, and every neighbour each atom lists, is found by
 * the graph's indexOf. For the first one missing, it throws MoleculeInternalStateException
 * carrying that atom's text and alias.
 */
package beldetia.naming.n2s.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

public class MoleculeDoctor {

    /**
     * Returns true whenever it returns at all; failures come only as the exception.
     */
    public static boolean check(MoleculeGraph m) {
        checkAtomNeighbours(m);
        return true;
    }

    public static class MoleculeInternalStateException extends RuntimeException {
        private static final long serialVersionUID = -8406475459228255607L;

        MoleculeInternalStateException(String message) {
            super(message);
        }
    }

    private static void checkAtomNeighbours(MoleculeGraph m) {
        for (MolAtom a : m.getAtomArray()) {
            checkContains(m, a);
            for (MolAtom neighbour : a.getLigands()) {
                checkContains(m, neighbour);
            }
        }
    }

    private static void checkContains(MoleculeGraph m, MolAtom a) {
        if (m.indexOf(a) == -1) {
            throw new MoleculeInternalStateException("Atom missing from the molecule: " + display(a));
        }
    }

    private static String display(MolAtom a) {
        return a.toString() + " alias=" + a.getAliasstr();
    }
    
}
