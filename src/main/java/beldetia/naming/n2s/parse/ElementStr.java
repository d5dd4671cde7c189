package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.RomanNumber;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class ElementStr extends Str {

	private int atno;
	private int charge;
	private RomanNumber oxidationState;

	public static ElementStr create(String name, String structure) {
		assert structure.startsWith("[") && structure.endsWith("]");
		structure = structure.substring(1, structure.length() - 1); // strip the brackets
		// A lowercase second character makes a two-letter symbol; e.g. "Fe+3" gives "Fe", then '+'
		// sets charge 1 and the trailing "3" replaces it with 3, while "Na+" stays at 1.
		int end = 1;
		if (structure.length() > 1) {
			char c1 = structure.charAt(1);
			if (c1 >= 'a' && c1 <= 'z') {
				end = 2;
			}
		}
		String element = structure.substring(0, end);
		int atno = PeriodicSystem.findAtomicNumber(element);
		int charge = 0;
		if (end < structure.length()) {
			assert structure.charAt(end) == '+';
			charge = 1;
			++end;
			if (end < structure.length()) {
				charge = Integer.parseInt(structure.substring(end));
			}
		}
		return new ElementStr(name, atno, charge);
	}

	private ElementStr(String name, int atno, int charge) {
		super(name);
		this.atno = atno;
		this.charge = charge;
	}

	@Override
    public Molecule createParentMolecule() {
		MolAtom a = new MolAtom(atno);
		Suffix ion = getSuffix("ion");
		if (ion == null) {
			a.setCharge(isModified() ? 0 : charge);
		} else {
			// With an ion suffix, the charge is its sign times its multiplicity, e.g. "-" with
			// multiplicity 2 gives -2; any other value throws.
			int charge;
			if (ion.getValue().equals("+")) {
				charge = 1;
			} else if (ion.getValue().equals("-")) {
				charge = -1;
			} else {
				throw new RuntimeException("Unexpected ion");
			}
			a.setCharge(charge * ion.getMultiplicity());
		}
		Molecule res = Util.newMolecule();
		res.add(a);
		return res;
    }

	@Override
    public void generate() {
		if (getSuffix("ion") == null && isModified()) {
			getElementAtom().setCharge(0); // -ionra nincs szükség
		}
		super.generate();
	}

	private MolAtom getElementAtom() {
		return getParentMol().getAtom(0);
    }

    @Override
	public boolean connect(Suffix suffix) {
		// Returns false so an ion suffix is not attached here; its charge is applied in
		// createParentMolecule instead.
		if (suffix.is("ion")) {
			return false;
		} else {
			return super.connect(suffix);
		}
	}

	@Override
	public void connect(Str substituent) {
		if (substituent.is("hydride")) {
			MolAtom a = getElementAtom();
			// A hydride adds multiplicity implicit hydrogens to the element atom and clears its
			// charge.
			a.setValenceProp(-1);
			a.setCharge(0);
			a.setImplicitHcount(a.getImplicitHcount() + substituent.multiplicity);
		} else if (!connectToMetal(substituent)) {
			super.connect(substituent);
		}
	}

	private boolean connectToMetal(Str substituent) {
		if (!isComplexMetal()) return false;
		if (chelationConnect(substituent)) return true;
		return false;
	}

	private boolean chelationConnect(Str substituent) {
		// Substituents with an explicit radical are left to the generic connection.
		if (substituent.hasExplicitRadical()) return false;
		Molecule m = substituent.getCompleteStructure();
		MolAtom[] amines = getDiamine(m);
		if (amines != null) {
			Molecule parent = getParentMol();
			// The whole substituent is fused in and both atoms of atomic number 7 are bonded to
			// the element atom.
			fuseCleared(parent, m);
			for (MolAtom amine : amines) {
				addBondTo(amine);
			}
			return true;
		}
		return false;
	}

	private MolAtom[] getDiamine(Molecule m) {
		MolAtom amine1 = null, amine2 = null;
		for (MolAtom a : m.getAtomArray()) {
			if (a.getAtno() == 7) {
				if (amine1 == null) {
					amine1 = a;
				} else if (amine2 == null) { // kettő van
					amine2 = a;
				} else { // kettőnél több van
					return null;
				}
			}
		}
		if (amine2 != null) { // ha kettő van
			return new MolAtom[] { amine1, amine2 };
		} else {
			return null; // ha egy vagy nulla volt
		}
	}

	private void addBondTo(MolAtom amine) {
		addSimpleBond(getParentMol(), getElementAtom(), amine, 1);
	}

	@Override
	public void addSimpleBond(Molecule m, MolAtom connectionPoint, MolAtom radical, int bondType) {
		// Only an explicit oxidation state of 0 applies, since an unset state reads as -1.
		if (bondType == 1 && isComplexMetal() && getOxidationState() == 0) {
			bondType = 9;
			m.add(new MolBond(radical, connectionPoint, bondType));
		} else {
			super.addSimpleBond(m, connectionPoint, radical, bondType);
		}
	}

	@Override
	public boolean isMonoAtomic() {
		return true;
	}

	@Override
	public boolean isSeparate() {
		// An element placed at a locant in a parent is not separate; without one it always is.
		if (locantInParent != null) return false;
		return true;
	}

	@Override
	public boolean isSubstituentOrSeparate() {
		return true;
	}

	@Override
	public boolean isComplexMetal() {
		return isComplexMetal(atno);
	}

	public static boolean isComplexMetal(MolAtom a) {
		return isComplexMetal(a.getAtno());
	}

    private static boolean isComplexMetal(int atno) {
        return PeriodicSystem.isTransitionMetal(atno) || PeriodicSystem.isLanthanideMetal(atno) ||
                PeriodicSystem.isAlkalineEarthMetal(atno) || PeriodicSystem.isOtherMetal(atno);
    }

	@Override
	public boolean hasExplicitRadical() {
		return false;
	}

	public void setOxidationState(RomanNumber t) {
		this.oxidationState = t;
	}

	/**
	 * Returns -1 when no oxidation state was set, which ComplexStr then replaces with a standard
	 * valence or 1.
	 */
	int getOxidationState() {
		if (oxidationState == null)
			return -1;
		else
			return oxidationState.value;
	}

}
