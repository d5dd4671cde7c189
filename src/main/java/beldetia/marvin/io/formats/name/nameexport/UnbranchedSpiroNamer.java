package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;

import java.util.Collections;
import java.util.Iterator;

/**
 * Handles chains of spiro ring systems, like spiro[cyclohexane-1,9'-fluorene]
 * and spirobi[3,4-dihydro-2H-1-benzopyran-4,1'-cyclohexan]-2-amine.
 * <p>
 * The biggest challenge here is the numbering. We number the chain at first
 * from one end to the other. In the end, we can only determine a good
 * numbering together with the orientation of the molecule. The orientation
 * might be right or upside-down. We will try both numberings and figure out
 * which is better.
 */
class UnbranchedSpiroNamer extends GeneralSpiroNamer {
    UnbranchedSpiroNamer(RingSystemRecognizer.RingTree tree, Molecule m) {
        super(tree, m);
    }

    void computePartNames() {
        // Starting from ring system 0, the walk reaches one end of the chain. getAllNames then
        // lists components from that end, so the initial order is arbitrary and sortChain decides
        // the direction.
        int terminal = findTerminal(0, tree.ringSystems, new boolean[tree.ringSystems.length]);
        // -1 marks that the first component has no incoming spiro atom.
        getAllNames(terminal, new boolean[tree.ringSystems.length], -1);
        sortChain();
    }

    /** DFS to find a terminal ring system of the chain. */
    private int findTerminal(int node, RingSystem[] ringSystems, boolean[] visited) {
        visited[node] = true;
        RingSystem rs = ringSystems[node];
        IntVector neighbours = rs.connections;
        // Exactly one connection marks an end of the chain.
        if (neighbours.size() == 1) {
            return node;
        }
        for (int i = 0; i < neighbours.size(); i++) {
            if (!visited[neighbours.get(i)]) {
                return findTerminal(neighbours.get(i), ringSystems, visited);
            }
        }
        // Reached when no unvisited neighbour is left, for example for a single ring system with
        // no connections.
        throw new IUPACNamer.Failure("Impossible, there must be a terminal ring system");
    }

    /**
     * This is a very simple recursive loop to make a list of ring systems.
     *
     * @param spiroAtom Spiro atom in the outgoing direction of the parent
     */
    private void getAllNames(int node, boolean[] visited, int spiroAtom) {
        visited[node] = true;
        RingSystem rs = tree.ringSystems[node];
        NameComponent component = nameRingSystem(node, rs);
        // The incoming atom is added before the outgoing one. A middle component holds [incoming,
        // outgoing], the first only [outgoing] and the last only [incoming]; locant() and the
        // spiro locant getters rely on this order.
        if (spiroAtom != -1) {
            component.addSpiroAtom(spiroAtom);
        }
        components.add(component);
        // move down the tree to the next ring system
        IntVector neighbours = rs.connections;
        for (int i = 0; i < neighbours.size(); i++) {
            int n = neighbours.get(i);
            if (!visited[n]) {
                // spiroAtoms is indexed in step with connections: entry i is the atom shared with
                // neighbour i.
                int outgoingSpiroAtom = rs.spiroAtoms.get(i);
                component.addSpiroAtom(outgoingSpiroAtom);
                getAllNames(n, visited, outgoingSpiroAtom);
                // Only the first unvisited neighbour is followed; in an unbranched chain there is
                // at most one.
                break;
            }
        }
    }
    
    /**
     * We start at one end of a chain of spiro systems. The other end might be a
     * better starting point. The spiro nomenclature does not help us decide
     * whether to reverse the numbering direction before name generation, since
     * it does not have anything to say on the numbering of the spiro
     * components, just on the atom at which the components are linked. We need
     * to decide according to the usual fixed and mobile numbering rules (though
     * there might be atom numbers in the name).
     * <p>
     * If the hetero atoms do not decide, we mark that both directions must be
     * tried, do the numbering, compare the results and choose the best.
     */
    private void sortChain() {
        // -1 keeps the current order, 1 reverses it, and 0 means undecided.
        int diff = mustReverse();
        if (diff < 0) {
            return;
        }
        if (diff > 0) {
            reverse();
            return;
        }
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] initialHA;
        initialHA = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);
        reverse();
        computeNumbering();
        HeteroAnalyser.HeteroAtom[] currentHA;
        currentHA = HeteroAnalyser.findHeteroAtoms(originalMolecule, numbering, primes);
        // A positive result means the reversed order lost, so the original order is restored.
        diff = HeteroAnalyser.compareHeteroAtoms(currentHA, initialHA);
        if (diff > 0) {
            reverse();
        } else if (diff == 0) {
            // chooseDirection settles the tie later, by comparing the modifiers.
            mustTryBothDirections = true;
        }
    }

    private boolean mustTryBothDirections = false;
    
    private void reverse() {
        Collections.reverse(components);
        Iterator it = components.iterator();
        while (it.hasNext()) {
            NameComponent component = (NameComponent)it.next();
            // Reversing each spiro atom list keeps the [incoming, outgoing] order valid after the
            // chain is turned.
            component.localSpiroAtoms.reverse();
        }
        for (int i = 0; i < primes.length; i++) {
            if (primes[i] != -1) {
                // A prime count p becomes size - 1 - p. With three components, 0 and 2 swap and 1
                // stays; -1 entries are left as they are.
                primes[i] = components.size() - primes[i] - 1;
            }
        }
    }

    private int mustReverse() {
        int size = components.size();
        // compare opposite ring systems
        for (int i = 0; i < size/2; i++) {
            NameComponent c1 = (NameComponent) components.get(i);
            NameComponent c2 = (NameComponent) components.get(size - 1 - i);
            int diff = c1.compareTo(c2);
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
        }
        /*
    	 * We compare the locants of the spiro atoms between opposite ring
    	 * systems. And the locant must be unique within its ring after we fix
    	 * the two spiro atoms of the two rings.
    	 */
        for (int i = 0; i < (size + 1)/2; i++) {
            NameComponent c1 = (NameComponent) components.get(i);
            NameComponent c2 = (NameComponent) components.get(size - 1 - i);
            int incoming1 = locant(c1, 0);
            // Index size - 1 of the far component is the atom facing inward when the chain is read
            // backwards, which pairs it with incoming1.
            int incoming2 = locant(c2, c2.localSpiroAtoms.size() - 1);
            if (incoming1 < incoming2) {
                return -1;
            } else if (incoming2 < incoming1) {
                return 1;
            }

        	int outgoing1 = locant(c1, c1.localSpiroAtoms.size() - 1);
        	int outgoing2 = locant(c2, 0);
        	if (outgoing1 < outgoing2) {
               return -1;
            } else if (outgoing2 < outgoing1) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Returns the locant of the spiro atom determined by the parameters. If the
     * ring gets different locants for the spiro atom for the different
     * numberings, then we cannot use the ring for comparison. The more
     * straightforward way would be to keep just one pair of neighbours in a
     * NameComponent, but this way is more general. The neighbours of equivalent
     * ring atoms might not be equivalent.
     * 
     * @return locant, -1 if cannot determine
     */
    int locant(NameComponent component, int spiroIndex) {
        if (spiroIndex >= component.localSpiroAtoms.size()) {
            return -1;
        }
        int spiroAtom = component.localSpiroAtoms.get(spiroIndex);
        int[][][] results = component.results;
        // A locant counts only if every numbering in results gives the atom the same value.
        int res = results[0][1][spiroAtom];
        for (int i = 1; i < results.length; i++) {
            if (results[i][1][spiroAtom] != res) {
                return -1;
            }
        }
        return res;
    }

    int getFirstSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        // Rank 0 has only its outgoing atom, at index 0; later ranks keep it at index 1.
        return numbering[localSpiroAtoms.get(rank == 0? 0: 1)];
    }
    
    int getSecondSpiroLocant(int rank, IntVector localSpiroAtoms, int[] numbering) {
        // Index 0 is the incoming atom for every component after the first.
        return numbering[localSpiroAtoms.get(0)];
    }

    private boolean spiroBiOrTer() {
        int size = components.size();
        // Only chains of two or three components that all compare equal get the spirobi or
        // spiroter form.
        if (size > 3) {
            return false;
        }
        NameComponent c0 = component(0);
        NameComponent c1 = component(1);
        NameComponent cN = component(size - 1);

        if (c0.compareTo(c1) != 0) {
            return false;
        }
        if (c1.compareTo(cN) != 0) {
            return false;
        }
        return true;
    }

    /**
     * Decides whether to keep the initial orientation, or to turn the molecule
     * upside-down. It computes two numberings, by reversing the order of ring
     * systems, and compares the results; a tie is decided randomly.
     */
    private void chooseDirection() {
        // The clones keep the original direction's values, since reverse() rewrites primes in
        // place.
        int[] numberingOrig = (int[]) numbering.clone();
        int[] primesOrig = (int[]) primes.clone();

        reverse();
        computeNumbering();

        int[] numberingNew = numbering;
        int[] primesNew = primes;
        
        int diff = modifiers.compare(numberingOrig, primesOrig, numberingNew, primesNew);

        // A negative result favours the original direction, which is restored and renumbered. A
        // tie is broken at random, so the name of such a molecule can differ between runs.
        if (diff < 0 || diff == 0 && Util.randomBoolean()) {
            reverse();
            computeNumbering();
        }
    }

    protected void computeName(StringBuffer name) {
        // The direction must be final before any locant or prime is printed.
        if (mustTryBothDirections) {
            chooseDirection();
        }
        int size = components.size();

        if (!spiroBiOrTer()) {
            super.computeName(name);
            return;
        }
        
        modifiers.printPrefix(this.numbering, this.primes, name);
        // the hetero prefixes are common for the whole molecule
        HeteroAnalyser.nameHeteroAtoms(originalMolecule, this.numbering, this.primes, false, name);
        if (name.length() > 0) {
            Util.appendDash(name);
        }

        NameComponent component = null;
        int i = 0;
        // This local string shadows the primes field, hence this.primes above and below.
        String primes = "";
        boolean monoSpiro = this instanceof MonoSpiroNamer;
        for (Iterator it = components.iterator(); it.hasNext();) {
            component = (NameComponent) it.next();
            int[] numbering = component.getNumbering();
            if (i > 0) {
                primes = primes + "'";
                // For two components the locant part reads "a,b'-" before "spirobi["; each later
                // component adds one more prime.
                name.append(Util.locant(getSecondSpiroLocant(i, component.localSpiroAtoms, numbering)));
                name.append(primes);
                name.append(it.hasNext()? monoSpiro? ',': ':': '-');
            }
            if (it.hasNext() && (i == 0 || !monoSpiro)) {
                name.append(Util.locant(getFirstSpiroLocant(i, component.localSpiroAtoms, numbering)));
                name.append(getFirstPrime(i, primes)).append(',');
            }
            i++;
        }
        if (size == 3) {
            if (tree.threeRingSpiroAtoms.size() == 1) {
                name.append("spiroter[");
            } else {
                name.append("dispiroter[");
            }
        } else {
            name.append("spirobi[");
        }
        component.part.namePrefix(component.getDescriptor(), component.getNumbering(), true, false, false, true, name);
        // All components compare equal here, so the name of component 0 stands for each of them.
        name.append(component(0).name);
        name.append(']');
        modifiers.printSuffix(this.numbering, this.primes, true, false, name);
    }
}
