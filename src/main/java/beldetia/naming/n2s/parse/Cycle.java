package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Cycle extends Str {

	private int length;
	private int atom1, atom2 = -1;
	private int bondType = 1;

	Cycle(int length, int atom1, int atom2) {
		this.name = "cycle(" + length + ")";
		this.length = length;
		this.atom1 = atom1;
		this.atom2 = atom2;
		// Lengths of 2 or less are rejected, since a ring needs at least three atoms; the fields
		// are already set when this throws.
		if (length <= 2) {
			throw new RuntimeException("Invalid cycle length: " + length);
		}
	}

	public void makeFusedComponent() {
		bondType = 4;
	}

	@Override
	public boolean isCyclic() {
		return true;
	}

	@Override
	public boolean needsLocant() {
		if (hasSuffixName("yl") || substituents != null) {
			return true;
		} else if (suffixes != null && (suffixes.size() > 1 || !hasSuffixName("ane") && !hasSuffixName("ene"))) {
			return true;
		} else {
			return false;
		}
	}

	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		for (int i = 0; i < length; i++) {
			int atno;
			// E.g. with atom1 = 6 and atom2 = 8, a ring of length 4 gets 6, 8, 6, 8.
			if (atom2 > 0) {
				if (i % 2 == 0) {
					atno = atom1;
				} else {
					atno = atom2;
				}
			} else {
				atno = atom1;
			}
			MolAtom a = new MolAtom(atno);
			if (i == 0) {
				setLocant(a, "1,def");
			} else {
				setLocant(a, Integer.toString(i + 1));
			}
			res.add(a);
			if (i > 0) {
				res.add(new MolBond(res.getAtom(i - 1), a, bondType));
			}
			// The last atom also closes the ring back to atom 0, after its bond to the previous
			// atom has been added.
			if (i == length - 1) {
				res.add(new MolBond(res.getAtom(0), a, bondType));
			}
		}
		if (bondType == 4) {
			setCisBonds(res);
		}
		return res;
	}

	private void setCisBonds(Molecule res) {
		// For each i, the bond between atoms i+1 and i+2 is described using neighbours i and i+3,
		// with indices wrapping; e.g. in a six-ring, i = 5 covers bond 0-1 with neighbours 5 and
		// 2.
		for (int i = 0; i < length; i++) {
			MolAtom a1 = res.getAtom(i);
			MolAtom a2 = res.getAtom((i + 1) % length);
			MolAtom a3 = res.getAtom((i + 2) % length);
			MolAtom a4 = res.getAtom((i + 3) % length);
			MolBond bond = a2.getBondTo(a3);
			int flag = bond.transformCT(a1, a4, 0x80);
			attachData(res, bond, "bond_ctu", flag);
		}
	}

	public MolAtom getAtomInCore(Locant l) {
		// A null locant means atom 1; values 1 to length map to index value - 1, and other values
		// go to the superclass.
		int value = (l == null ? 1 : l.getSimpleValue());
		if (value >= 1 && value <= length) {
			return getParentMol().getAtom(value - 1);
		} else {
			return super.getAtomInCore(l);
		}
	}

	public boolean acceptsAne() {
		return true;
	}

	@Override
	public void setDefaultBondLocants(LocantList l, int multiplicity) {
		// When the bonds fill every other position, e.g. length 6 with multiplicity 3, locants 1,
		// 3 and 5 are added.
		if (multiplicity * 2 == length) {
			for (int i = 0; i < multiplicity; i++) {
				l.tryAddLocant(new SimpleLocant(i * 2 + 1));
			}
		}
		if (multiplicity == 1) {
			l.tryAddLocant(SimpleLocant.One);
		}
	}
}
