/*
 * An amide suffix. On an acid parent that has an esterification point, it builds the nitrogen
 * structure multiplicity times and merges each nitrogen into the parent's esterification atom.
 * Otherwise the parent connects it normally.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class AmideSuffix extends StrSuffix {
	public AmideSuffix(Str structure, LocantList locants, int multiplicity) {
		super(structure, locants, multiplicity);
	}

	@Override
	public boolean consumeAtom(Str atom) {
		setName(atom.getName() + getName());
		// For example, an atom whose value is S turns =O into =S in the structure.
		structure.setValue(structure.getValue().replace("=O", "=" + atom.getValue()));
		return true;
	}
	
	@Override
	public boolean connect(Str parent) {
		if(parent.isAcid()) {
			MolAtom oh = parent.getEsterificationPoint();
			if(oh != null) {
				resetStructure("N");
				for (int i = 0; i < multiplicity; i++) {
					Molecule amide = getCompleteStructure();
					MolAtom nitrogen = amide.getAtom(0);
					// The nitrogen is expected to be atom 0 of each freshly built structure.
					assert(nitrogen.getAtno() == 7);
					parent.getMolPublic().fuse(amide);
					// The point is fetched again on each pass because the previous one was
					// removed.
					MolAtom a = parent.getEsterificationPoint();
					parent.removeEsterificationPoint(a);
					parent.mergeAtoms(a, nitrogen);
				}
				return false;
			}
		}
		return parent.connect(this);
	}

}
