// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure checker that tests the atoms one by one.
 */
public abstract class AtomChecker {
    private final StructureCheckerErrorType errorType;

    protected AtomChecker(StructureCheckerErrorType errorType) {
        this.errorType = errorType;
    }

    /** @return true if the atom has the error this checker looks for */
    protected abstract boolean check(Molecule molecule, MolAtom atom);

    /** @return the faulty atoms, or null when every atom passes */
    public StructureCheckerResult check(Molecule molecule) {
        List<MolAtom> faulty = new ArrayList<MolAtom>();
        for (int i = 0; i < molecule.getAtomCount(); i++) {
            MolAtom atom = molecule.getAtom(i);
            if (check(molecule, atom)) {
                faulty.add(atom);
            }
        }
        return faulty.isEmpty() ? null : new StructureCheckerResult(errorType, faulty);
    }
}
