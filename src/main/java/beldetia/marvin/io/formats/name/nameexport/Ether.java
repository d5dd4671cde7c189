/*
 * Builds the substituent prefix for a group joined through an oxygen, sulfur, selenium or
 * tellurium atom, or through two linked atoms of one such element (the peroxide form). getName
 * takes the prefix name of the single substituent part and appends the element's prefix, such as
 * "oxy" or "sulfanyl". The result is cached in name and complex, so complex() runs getName first.
 * getName may rewrite the substituent and the peroxide flag before naming.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

abstract class Ether extends SimplePart {
	private Part substituent;
	MolAtom atom;
	boolean peroxide;
	MolAtom atom2;
	/**
	 * Selects the prefix in etherAnalogPrefix; only 8, 16, 34 and 52 are accepted, any other value
	 * raises Failure.
	 */
	int atno;
	boolean complex;
	String name;
	Ether(Molecule m, int atno) {
		super(m);
		this.atno = atno;
	}
	
	Ether(MolAtom root, MolAtom atom) {
		super(root);
		this.atom = atom;
		atno = atom.getAtno();
	}
	
	Ether(MolAtom root, MolAtom atom, MolAtom atom2) {
		this(root, atom);
		this.atom2 = atom2;
		peroxide = atom2 != null;
	}
	
	/**
	 * the name depends on the parent of this
	 */
	String getName() {
		// A nested ether of the same element is merged into this one: its substituent becomes ours
		// and its atom becomes atom2, so two "oxy" links print as "peroxy". The merge changes
		// state, so later calls see peroxide already set.
		if (!peroxide && (substituent instanceof Ether)) {
			Ether e = (Ether)substituent;
			if (e.atom.getAtno() == atno) {
				substituent = e.substituent;
				atom2 = e.atom;
				peroxide = true;
			}
		}
		String innerName = substituent.getPrefixName();
		String prefix = etherName();
		prefix = SimpleGroup.printIsotope(atom, prefix);
		// For example "4-methylphenyl" loses its last six characters and becomes
		// "4-methylphenoxy".
		if ((prefix == "oxy") && innerName.endsWith("phenyl")) {
			name = innerName.substring(0, innerName.length()-6) + "phenoxy";
			complex = false;
		} else {
			int shortenedName = 0;
			if (prefix == "oxy") {
				// shortName gives the characters to drop, e.g. "ethyl" minus 2 gives "eth" and
				// then "ethoxy", and "propane" minus 3 gives "prop" and then "propoxy".
				shortenedName = shortName(innerName);
			}
			if (shortenedName > 0) {
				name = innerName.substring(0, innerName.length() - shortenedName) + prefix;
				complex = substituent.complex();
			} else if (substituent.complex()) {
				name = Util.parenthesize(innerName) + prefix;
				complex = true;
			} else {
				name = innerName + prefix;
				complex = true;
			}
		}
		// Modifier substituents are printed before the name, and the name is joined through
		// Util.appendRemovingVowel.
		if (modifiers.isEmpty()) {
			return name;
		}
		StringBuffer res = new StringBuffer();
		modifiers.printSubstituents(null, res);
		Util.appendRemovingVowel(name, res);
		return res.toString();
	}
	
	String etherName() {
		String prefix = etherAnalogPrefix();
		// A null atom gives -1, so only the plain prefix is returned; otherwise a positive lambda
		// valence yields "-", the lambda text, "-", then the prefix.
		int valence = (atom == null) ? -1 : HeteroAnalyser.lambdaValence(atom); 
		if (valence <= 0) {
			return prefix;
		}
		StringBuffer res = new StringBuffer("-");
		HeteroAnalyser.printLambda(valence, false, res);
		res.append('-').append(prefix);
		return res.toString();
	}
	
	String etherAnalogPrefix() {
		switch (atno) {
		case 8:
			return peroxide ? "peroxy" : (hasRadical() ? "oxidanyl" : "oxy");
		case 16:
			return peroxide ? "disulfanyl" : "sulfanyl";
		case 34:
			return peroxide ? "diselanyl" : "selanyl";
		case 52:
			return peroxide ? "ditellanyl" : "tellanyl";
		default:
			throw new IUPACNamer.Failure("incorrect ether");
		}
	}

	static int shortName(String innerName) {
		if (innerName.endsWith("ethyl") || innerName.endsWith("propyl") || innerName.endsWith("butyl")) {
			return 2;
		} else if (innerName.endsWith("ethane") || innerName.endsWith("propane") || innerName.endsWith("butane")) {
			return 3;
		}
		return 0;
	}

	boolean complex() {
		getName();
		return complex;
	}

	boolean hasRadical() {
		if (atom==null) {
			return false;
		}
		return Chem.isRealRadical(atom);
	}
	
	int[][][] recognize() {
		return null;
	}

	String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
		return getName();
	}

	/**
	 * Matches the atom against this ether's own chalcogen atoms through their original atoms
	 * first, then asks the substituent, then falls back to the general lookup.
	 */
	Part getRealParent(MolAtom atom) {
		if ((this.atom!=null) && (atom==SubmoleculeBuilder.originalAtom(this.atom))) {
			return this;
		}
		if ((atom2!=null) && (atom==SubmoleculeBuilder.originalAtom(atom2))) {
			return this;
		}
		Part res = substituent.getRealParent(atom);
		if (res != null) {
			return res;
		}
		return super.getRealParent(atom);
	}

	Part getSubstituent() {
		return substituent;
	}

	void setSubstituent(Part substituent) {
		this.substituent = substituent;
		substituent.setParent(this);
	}

	void addSubstituent(Part substituent) {
		// A part that is the current substituent, or that replaces it, takes the substituent slot;
		// any other part is treated as an ordinary modifier.
		if ((substituent==this.substituent) || substituent.replaced(this.substituent)) {
			setSubstituent(substituent);
		} else {
			super.addSubstituent(substituent);
		}
	}
}
