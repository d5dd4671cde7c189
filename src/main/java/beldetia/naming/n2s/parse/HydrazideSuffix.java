package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The hydrazide suffix: -C(=O)NHNH2, or the acid group of an acid parent turned into a hydrazide.
 */
public class HydrazideSuffix extends StrSuffix {
	public HydrazideSuffix(Str structure, LocantList locants, int multiplicity) {
		super(structure, locants, multiplicity);
	}

	@Override
	public boolean consumeAtom(Str atom) {
		String value = structure.getValue();
		if (!value.contains("=O")) {
			return false;
		}
		setName(atom.getName() + getName());
		structure.setValue(value.replace("=O", "=" + atom.getValue()));
		resetMol();
		return true;
	}

	@Override
	public boolean connect(Str parent) {
		if (parent.isAcid()) {
			MolAtom oh = parent.getEsterificationPoint();
			if (oh != null) {
				// the OH of the acid becomes the first nitrogen of the hydrazine
				resetStructure("NN");
				for (int i = 0; i < getMultiplicity(); i++) {
					Molecule hydrazine = getCompleteStructure();
					MolAtom nitrogen = hydrazine.getAtom(0);
					assert(nitrogen.getAtno() == 7);
					MolAtom a = parent.getEsterificationPoint();
					if (a == null) {
						break;
					}
					parent.getMolPublic().fuse(hydrazine);
					parent.removeEsterificationPoint(a);
					if (a.getCharge() != 0) {
						a.setCharge(0);
					}
					parent.mergeAtoms(a, nitrogen);
				}
				return false;
			}
		}
		return parent.connect(this);
	}

}
