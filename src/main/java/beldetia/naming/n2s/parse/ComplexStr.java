package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class ComplexStr extends Str {

	private Str center;
	private Str ligand;

	private int multiplier;

	public ComplexStr(Str center, int multiplier, Str ligand) {
		super("complex");
		// An unspecified multiplier (-1) takes the element's oxidation state, which is itself -1
		// when none was given.
		if (multiplier == -1 && center instanceof ElementStr) {
			multiplier = ((ElementStr)center).getOxidationState();
		}
		this.center = center;
		this.multiplier = multiplier;
		this.ligand = ligand;
	}

	@Override
	public Str clone() {
		return null;
	}

    @Override
    public void generate() {
        // Registers the center atom under the "defCon" locant before the generic generation runs.
        getLocantMap().put("defCon", getParentMol().getAtom(0));
        super.generate();
    }

	@Override
	public Molecule createParentMolecule() {
		Molecule m1 = center.getCompleteStructure();
        MolAtom a1 = m1.getAtom(0);
        a1.setCharge(0);
        if (multiplier == -1) {
            // if multiplier is not given, use the standard valence of the center atom, or 1
            int valence = Chem.standardValence(a1.getAtno());
            // E.g. a standard valence of 2 yields two ligand copies; a valence of 0 or less yields
            // one.
            if (valence > 0) {
                multiplier = valence;
            } else {
                multiplier = 1;
            }
        }
		for (int i = 0; i < multiplier; i++) {
			// Each pass clones the ligand so every copy has its own atoms; "complexSingle" atoms
			// get a bond of order 1, and "complex" or "multiRadical" atoms get a bond of type 9.
			Molecule m2 = ligand.getCompleteStructure().cloneMolecule();
			m1.fuse(m2);
            for (MolAtom a : m2.getAtomArray()) {
                if (hasKeyword(a, "complexSingle")) {
                    m1.add(new MolBond(a, a1, 1));
                } else if (hasKeyword(a, "complex") || hasKeyword(a, "multiRadical")) {
                    m1.add(new MolBond(a, a1, 9));
                }
			}
		}
		return m1;
	}

}
