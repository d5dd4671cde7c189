/*
 * Handles the anhydro prefix, which adds no atoms of its own (createParentMolecule gives null) but
 * joins two oxygen or sulfur atoms of the parent into one. consume stores the locant list, and
 * connectToParent reads it back and turns each locant pair into a merge. Each locant is resolved
 * to an O or S atom, a double bond on it is reduced, and the two atoms are merged through the
 * parent.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhydro extends Str {

    public Anhydro() {
        name = "anhydro";
    }

    @Override
    public Molecule createParentMolecule() {
        return null;
    }

    /**
     * Only the first locant list is kept; once locants are stored, further lists are refused.
     */
    @Override
    public boolean consume(LocantList locants, int mul) {
        if (locantsBefore.hasLocant()) {
            return false;
        }
        locantsBefore = locants; //possibly complex
        return true;
    }

    @Override
    public void connectToParent(Str parent) {
        if (!locantsBefore.hasLocant()) {
            throw new RuntimeException("Missing locants for anhydro");
        }
        // List type 3 holds complex locants, each naming one pair, so one list can give several
        // bridges. Otherwise exactly two simple locants form a single pair.
        if (locantsBefore.getLocantListType() == 3) {
            for (Locant l : locantsBefore.getLocantsList()) {
                ComplexLocant cl = (ComplexLocant) l;
                merge(cl.getFirstLocant(), cl.getSecondLocant());
            }
            return;
        }

        if (locantsBefore.size() != 2) {
            throw new RuntimeException("Expecting 2 locants for anhydro");
        }
        Locant l0 = locantsBefore.getLocant(0);
        Locant l1 = locantsBefore.getLocant(1);
        merge(l0, l1);
    }

    private void merge(Locant l0, Locant l1) {
        MolAtom o0 = getTarget(l0);
        MolAtom o1 = getTarget(l1);
        if (o0 == o1) {
            throw new RuntimeException("Wrong anhydro");
        }
        // Only the first bond of each target is checked, so a carbonyl oxygen becomes singly
        // bonded before the merge.
        if (o0.getBond(0).getType() == 2) {
            o0.getBond(0).setType(1);
        }
        if (o1.getBond(0).getType() == 2) {
            o1.getBond(0).setType(1);
        }
        Chem.cleanIfNeeded(parent.getMol());
        if (o0.getAtno() != 8) {
            //anhydraoren : the oxygen must be moved to the other aliphatic carbon
            parent.mergeAtoms(o1, o0);
        } else {
            parent.mergeAtoms(o0, o1);
        }
    }

    /**
     * Uses the locant's own atom if it is O or S, otherwise its first acyclic O or S neighbour.
     * This lets a locant on a carbon reach its hydroxy or thiol atom.
     */
    private MolAtom getTarget(Locant l) {
        MolAtom a = parent.getAtom(l);
        if (canBeTarget(a)) {
            return a;
        }
        for (MolAtom neighbour : Util.nonCyclicNeighbours(a)) {
            if (canBeTarget(neighbour)) {
                return neighbour;
            }
        }
        return null;
    }

    private boolean canBeTarget(MolAtom a) {
        int atno = a.getAtno();
        if (!(atno == 8 || atno == 16)) {
            return false;
        }
        return true;
    }

    /**
     * The prefix never claims a locant when locants are matched against structures.
     */
    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        return false;
    }

}
