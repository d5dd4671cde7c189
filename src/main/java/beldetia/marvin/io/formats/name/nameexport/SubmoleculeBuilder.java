/*
 * Builds a new molecule from selected atoms and bonds of a source molecule, cloning each source
 * atom at most once and recording in the shared State map which global atom each clone stands for.
 * Bonds and rings are copied through add, which creates clones lazily, so callers can add
 * overlapping paths without duplicating atoms. The static helpers resolve any atom, clone or not,
 * through that map to compare atoms across submolecules, find an atom's local copy and report its
 * index in the global molecule.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class SubmoleculeBuilder {

    Molecule source;
    SubmoleculeBuilder(Molecule source) {
        this.source = source;
        // Indexed by source atom index; a non-null slot holds that atom's clone.
        atoms = new MolAtom[source.getAtomCount()];
        // Stores root/start pairs side by side, so it fits as many pairs as the source has atoms.
        attachPoints = new MolAtom[source.getAtomCount() * 2];
    }
    private Molecule to = new Molecule();
    /**
     * Maps each index in the new molecule to its source index, since clones are appended in the
     * order add first meets them.
     */
    IntVector atomIndexMap = new IntVector();
    MolAtom[] atoms;
    MolAtom[] attachPoints;
    int attachPointIndex;

    Molecule getMolecule() {
        return to;
    }

    void addAttachPoint(MolAtom root, MolAtom start) {
        attachPoints[attachPointIndex++] = root;
        attachPoints[attachPointIndex++] = start;
    }

    void addBond(int index1, int index2) {
        addBond(source.getAtom(index1), source.getAtom(index2));
    }

    void addBond(MolAtom atom1, MolAtom atom2) {
        // The bond is looked up on the source atoms before they are replaced by clones, so the two
        // atoms must be bonded in the source; its flags are copied to the new bond.
        MolBond bond = atom1.getBondTo(atom2);
        atom1 = add(atom1);
        atom2 = add(atom2);
        // Skips an edge already copied, e.g. one shared by two fused rings.
        if (atom1.getBondTo(atom2) == null) {
            to.add(new MolBond(atom1, atom2, bond.getFlags()));
        }
    }

    void addRing(int[] ring) {
        for (int i = 1; i < ring.length; i++) {
            addBond(ring[i - 1], ring[i]);
        }
        // Closes the cycle: for ring {3, 5, 7} the bonds added are 3-5, 5-7 and 7-3.
        addBond(ring[ring.length - 1], ring[0]);
    }

    MolAtom add(MolAtom atom) {
        int originalIndex = source.indexOf(atom);
        if (atoms[originalIndex] == null) {
            MolAtom newAtom = atoms[originalIndex] = atom.clone();
            to.add(newAtom);
            atomIndexMap.add(originalIndex);
            // Resolves through the map so a clone of a clone still points at the global atom; a
            // current State is required here.
            MolAtom original = originalAtom(atom);
            State.getState().originalAtoms.put(newAtom, original);
        }
        return atoms[originalIndex];
    }

    int getNewIndex(int oldIndex) {
        // Adds the atom if it was not yet copied, so this call can grow the new molecule.
        return to.indexOf(add(source.getAtom(oldIndex)));
    }

    /**
     *  Returns the corresponding atom of the original molecule, or {@code atom}.
     */
    public static MolAtom originalAtom(MolAtom atom) {
        State state = State.getState();
        if (state == null) {
            return atom;
        }
        MolAtom res = state.originalAtoms.get(atom);
        if (res == null) {
            return atom;
        }
        return res;
    }

    public static boolean sameAtom(MolAtom atom1, MolAtom atom2) {
        return originalAtom(atom1) == originalAtom(atom2);
    }

    public static MolAtom localAtom(MolAtom globalAtom, Molecule m) {
        // Scans from the last atom down, so if several atoms map to the same global atom the
        // highest index wins.
        globalAtom = originalAtom(globalAtom);
        int i = m.getAtomCount();
        while (--i >= 0) {
            MolAtom atom = m.getAtom(i);
            if (originalAtom(atom) == globalAtom) {
                return atom;
            }
        }
        return null;
    }

    public static void setParentAtom(MolAtom localAtom, MolAtom olderAtom) {
        localAtom.setQProp("parentAtom", olderAtom);
    }

    static MolAtom getParentAtom(MolAtom atom) {
        MolAtom res = (MolAtom)atom.getQProp("parentAtom");
        if (res != null) {
            return res;
        }
        return atom;
    }

    public static void setOriginalAtom(MolAtom localAtom, MolAtom olderAtom) {
        // Resolves olderAtom first so the map points at the global atom, not at an intermediate
        // copy.
        MolAtom global = originalAtom(olderAtom);
        State.getState().originalAtoms.put(localAtom, global);
    }

    public static Molecule globalMolecule() {
        return State.getState().globalMolecule;
    }

    /**
     *  Returns the index of the given atom. The atom
     *  must be in the current globalMolecule being exported.
     */
    public static int indexOf(MolAtom a) {
        Molecule globalMolecule = globalMolecule();
        if (globalMolecule == null) {
            // -2 means no global molecule is set and -3 that the atom could not be resolved;
            // otherwise the global molecule's own index is returned.
            return -2;
        }
        MolAtom global = originalAtom(a);
        if (global == null) {
            return -3;
        }
        return globalMolecule.indexOf(global);
    }

    public static int indexOf(Molecule m, MolAtom globalAtom) {
        int i = m.getAtomCount();
        while (--i >= 0) {
            if (originalAtom(m.getAtom(i)) == globalAtom) {
                return i;
            }
        }
        return -1;
    }

    static String debugPrint(Molecule m, int[] atoms) {
        IntVector indexes = new IntVector();
        for (int i = 0; i < atoms.length; i++) {
            indexes.add(indexOf(m.getAtom(atoms[i])));
        }
        return Util.print(indexes.toArray());
    }

    static String debugPrint(MolBond b) {
        return
            indexOf(b.getAtom1()) + "-"
            + indexOf(b.getAtom2());
    }

    public static String debugPrint(MolAtom a) {
        if (a == null) {
            return null;
        }
        // The addition happens before concatenation, so global index 4 prints as "5[C][...]".
        return indexOf(a) + 1 + "[" + a.getSymbol() + "][" + a.toString() + "]";
    }

    public static String debugPrint(Molecule m) {
        StringBuilder res = new StringBuilder();
        for (MolAtom a : m.getAtomArray()) {
            res.append(debugPrint(a)).append(", ");
        }
        return res.toString();
    }
}
