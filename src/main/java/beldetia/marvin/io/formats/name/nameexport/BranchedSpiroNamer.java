/*
 * Names spiro assemblies by finding a central ring system with three or more spiro neighbours
 * through a depth-first search of the ring tree. Each neighbour is named and inserted in sorted
 * order. The centre is then placed among the sorted components just after the leading run that
 * shares the first component's name. The prime and locant overrides split each spiro junction by
 * rank: components before the centre supply their own value first, and those after it supply the
 * centre's first.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

/**
 * Names spiro ring assemblies in which one ring system is spiro-fused to at least three others.
 */
class BranchedSpiroNamer extends GeneralSpiroNamer {

    int center;

    static GeneralSpiroNamer create(RingSystemRecognizer.RingTree tree, Molecule m) {
        int center = findCenter(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
        if (center != -1) return new BranchedSpiroNamer(tree, m, center);
        return null;
    }

    /**
     * The depth-first search starts at ring system 0 and marks visited nodes so cycles end. It
     * returns the first node reached with at least three connections, or -1.
     */
    static int findCenter(int node, RingSystem[] ringSystems, boolean[] visited) {
        visited[node] = true;
        RingSystem rs = ringSystems[node];
        IntVector neighbours = rs.connections;
        if (neighbours.size() >= 3) {
            return node;
        }
        for (int i = 0; i < neighbours.size(); i++) {
            if (!visited[neighbours.get(i)]) {
                int found = findCenter(neighbours.get(i), ringSystems, visited);
                if (found != -1) return found;
            }
        }
        return -1;
    }

    BranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m, int center) {
        super(tree, m);
        this.center = center;
    }

    @Override
    protected void computePartNames() {
        getAllNames();
    }

    private void getAllNames() {
        RingSystem centerRS = tree.ringSystems[center];
        NameComponent centerComponent = nameRingSystem(center, centerRS);
        IntVector neighbours = centerRS.connections;
        for (int i = 0; i < neighbours.size(); i++) {
            int n = neighbours.get(i);
            // `spiroAtoms` is indexed in step with `connections`, so entry i is the atom shared
            // with neighbour i.
            int outgoingSpiroAtom = centerRS.spiroAtoms.get(i);
            int centerSpiroLocant = numbering[outgoingSpiroAtom];
            NameComponent component = nameRingSystem(n, tree.ringSystems[n]);
            int terminalSpiroLocant = numbering[outgoingSpiroAtom];
            component.addSpiroAtom(outgoingSpiroAtom);
            insertSorted(component);
            // The centre records, for each spiro atom, the index of the neighbour's component
            // after sorted insertion.
            centerComponent.addSpiroAtom(outgoingSpiroAtom, components.indexOf(component));
        }
        centerComponent.getNumbering(true);
        findCenterLocation();
        components.add(centerLocation, centerComponent);
    }

    private int centerLocation = -1;

    /**
     * Counts the leading components whose full name equals the first one, and sets the centre's
     * slot just after them. For names A, A, B this gives 2, and for A, B it gives 1. If every
     * component has the same name, the centre goes first (0).
     */
    private void findCenterLocation() {
        int index = 0;
        String firstName = component(0).getFullName(true);
        while (component(index + 1).getFullName(true).equals(firstName)) {
            if (++index == components.size() - 1) {
                centerLocation = 0;
                return;
            }
        }
        centerLocation = index + 1;
    }

    @Override
    protected String getFirstPrime(int rank, String rankPrime) {
        // Components ranked before the centre take their own primes first and the centre's primes
        // second; `getSecondPrime` reverses this.
        return rank < centerLocation ? rankPrime : Util.primes(centerLocation);
    }

    @Override
    protected String getSecondPrime(int rank, String rankPrime) {
        return rank < centerLocation ? Util.primes(centerLocation) : rankPrime;
    }

    NameComponent getCenter() {
        return (NameComponent) components.get(centerLocation);
    }

    @Override
    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        NameComponent center = getCenter();
        // Before the centre, the first locant is the component's own spiro atom number. From the
        // centre on, it is the centre's numbering of its spiro atom at this rank.
        return rank < centerLocation ? numbering[localSpiroAtoms.get(0)] :
                               center.getNumbering()[center.localSpiroAtoms.get(rank)];
    }

    @Override
    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        NameComponent center = getCenter();
        // Up to the centre's position, the second locant comes from the centre's spiro atom at
        // rank-1. After it, the locant comes from the component's own spiro atom.
        return rank <= centerLocation ? center.getNumbering()[center.localSpiroAtoms.get(rank - 1)] :
                                        numbering[localSpiroAtoms.get(0)];
    }
}
