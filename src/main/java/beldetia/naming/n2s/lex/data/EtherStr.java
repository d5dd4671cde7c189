/*
 * Builds the parent part of an ether name: either one atom of the stored atomic number, or, after
 * setEther, a borrowed structure whose hydroxy oxygens are marked as ester sites. Substituents go
 * to the parent's chalcogens of that atomic number when the counts match; otherwise the inherited
 * rules apply. generate needs substituents and, for a simple ether, first moves each substituent's
 * locant in the parent onto its own locant list.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * For example, atno==8 for oxa
 */
public class EtherStr extends Str {
	private int atno;

	public EtherStr(String name, int atno) {
		super(name);
		this.atno = atno;
	}

	@Override
	public EtherStr clone() {
		// The borrowed structure is cloned too, so a clone can change its ether structure without
		// touching the original.
		EtherStr res = (EtherStr) super.clone();
		if (etherStructure != null)
			res.etherStructure = etherStructure.clone();
		return res;
	}

	@Override
	public MolAtom getAtomInCore(Locant l) {
		if (etherStructure != null)
			return etherStructure.getAtomInCore(l);
		return null;
	}

	@Override
	public Molecule createParentMolecule() {
		if (etherStructure != null)
			return etherStructure.getMol();

		Molecule res = Util.newMolecule();
		MolAtom o = new MolAtom(atno);
		// With the expectGroup option and exactly one substituent of multiplicity 1, an R-group
		// attachment atom is bonded to the heteroatom, and its locant becomes "def" instead of
		// "ESTERIFIED".
		setLocant(o, "ESTERIFIED");
		res.add(o);
		if (N2S.getOptions().expectGroup && substituents.size() == 1 && substituents.get(0).multiplicity == 1) {
			MolAtom attach = new MolAtom(138); // R-group attachment atom
			attach.setRgroupAttachmentPointOrder(1);
			res.add(attach);
			res.add(new MolBond(o, attach));
			setLocant(o, "def"); // disable automatic numbering
		}
		return res;
	}

	@Override
	public boolean canSubstitute(MolAtom a, boolean prospective) {
		return true;
	}

	/**
	 * Attaches the substituents to the chalcogen atoms of the parent when their counts match.
	 */
	@Override
	public void connectToParent(Str parent) {
		// Pairs the i-th substituent with the i-th matching chalcogen, so two substituents and two
		// oxygens give one each; any mismatch in count falls back to the inherited connection.
		MolAtom[] os = parent.getAllChalcogens(atno);
		if (os.length == substituents.size()) {
			int n = 0;
			for (Str sub : substituents) {
				MolAtom connection = os[n++];
				parent.connect(sub, connection);
			}
			return;
		}
		super.connectToParent(parent);
	}

	@Override
	public void generate() {
		if (substituents == null) throw new RuntimeException("Unsubstituted ether");
		if (etherStructure == null)
			moveLocantsToSubs(); // get closest locants

		super.generate();
	}

	private void moveLocantsToSubs() {
		for (Str s : substituents) {
			// Moves the locant only when the substituent has no locants of its own yet, and clears
			// it only if addLocantsBefore accepts it.
			if (s.locantInParent != null && s.locantsBefore.size() == 0)
				if (s.addLocantsBefore(s.locantInParent))
					s.locantInParent = null;
		}
	}

	Str etherStructure = null;

	public void setEther(Str s) {
		etherStructure = s;
		// The stored atomic number is set to -1 once the parent comes from the borrowed structure.
		atno = -1;
		for (MolAtom a : getParentMol().getAtomArray())
			if (isOH(a, 8))
				addLocant(a, "ester"); // allow duplication
	}

	@Override
	protected MolAtom duplicateEsterConnection(MolAtom ester1) {
		return null;
	}

	@Override
	public boolean isSimpleEther() {
		return etherStructure == null;
	}

}
