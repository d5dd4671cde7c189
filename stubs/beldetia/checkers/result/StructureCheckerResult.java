// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The atoms a structure checker found faulty.
 */
public class StructureCheckerResult {
    private final StructureCheckerErrorType errorType;
    private final List<MolAtom> atoms;

    public StructureCheckerResult(StructureCheckerErrorType errorType, List<MolAtom> atoms) {
        this.errorType = errorType;
        this.atoms = Collections.unmodifiableList(new ArrayList<MolAtom>(atoms));
    }

    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    /** @return the faulty atoms, in molecule order */
    public List<MolAtom> getAtoms() {
        return atoms;
    }
}
