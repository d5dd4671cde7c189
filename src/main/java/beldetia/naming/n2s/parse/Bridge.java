package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Bridge extends Str {

	private Str link;

	Bridge(String name, LocantList locants, Str link) {
		super(name);
		this.locantInParent = locants;
		this.link = link;
		assert locants.size() == 2;
	}

	@Override
	public Str clone() {
		return this;
	}

	public Molecule createParentMolecule() {
		return link.getParentMol();
	}

	@Override
    public void connectToParent(Str parent) {
		Molecule parentM = parent.getParentMol();
		Molecule m = getParentMol();
		parentM.fuse(m);
		MolAtom root1 = parent.getAtom(locantInParent.getLocant(0));
        MolAtom root2 = parent.getAtom(locantInParent.getLocant(1));
        // The bridge's first atom bonds to the first locant's atom, and its last atom to the
        // second locant's atom.
        parentM.add(new MolBond(root1, m.getAtom(0)));
        parentM.add(new MolBond(root2, m.getAtom(m.getAtomCount() - 1)));
	}

}
