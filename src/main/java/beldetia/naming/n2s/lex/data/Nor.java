/*
 * Handles the nor prefix by deleting from the parent molecule the single atom that its locant
 * names; it builds no molecule of its own.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * nor prefix: removes the locanted terminal atom from the parent
 */
public class Nor extends Str {
	
	Nor() {
		super("nor");
	}
	
	@Override
	public void connectToParent(Str parent) {
		Locant l = locantInParent.getSingleLocant();
		if (l==null) {
			throw new RuntimeException("Unlocanted nor not supported yet");
		}
		MolAtom toRemove = parent.getAtom(l);
		// Only an atom with exactly one bond is removed; any other atom throws.
		if (toRemove.getBondCount()!=1) {
			throw new RuntimeException("Expecting a single bond on the nor atom");
		}
		parent.getMol().removeAtom(toRemove);
	}
	
	@Override
	public Str clone() {
		return this;
	}
	
	@Override
	public Molecule createParentMolecule() {
		throw new RuntimeException("nor should not be generated");
	}
}
