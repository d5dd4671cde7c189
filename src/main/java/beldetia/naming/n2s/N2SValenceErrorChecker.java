/*
 * A structure checker that reports atoms with valence errors, resetting the molecule's
 * ValenceCheckOptions to (false, false) before checking each atom.
 */
package beldetia.naming.n2s;

import beldetia.checkers.AtomChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.core.calculations.valencecheck.ValenceCheckOptions;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class N2SValenceErrorChecker extends AtomChecker {
	
	public N2SValenceErrorChecker() {
		super(StructureCheckerErrorType.VALENCE);
	}

	@Override
	protected boolean check(Molecule molecule, MolAtom atom) {
		molecule.setValenceCheckOptions(new ValenceCheckOptions(false, false));
		atom.valenceCheck();
		return atom.hasValenceError();
	}

}
