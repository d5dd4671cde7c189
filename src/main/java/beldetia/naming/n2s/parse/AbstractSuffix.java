/*
 * Base for suffixes that add no atoms: it has no generated atoms and no parent atom for any
 * locant. It passes abstractSuffix to the Suffix constructor.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.struc.MolAtom;

public abstract class AbstractSuffix extends Suffix {

	public AbstractSuffix(String name, LocantList locants, int multiplier, int type) {
		super(name, abstractSuffix, locants, multiplier, type);
	}

	@Override
	public MolAtom getLocantFromParent(Locant l) {
		return null;
	}

	@Override
	public MolAtom[] getGeneratedAtoms() {
		return new MolAtom[0];
	}

}
