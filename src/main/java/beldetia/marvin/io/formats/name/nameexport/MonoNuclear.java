/*
 * Names a part made of a single atom. getName returns the bare element name for a neutral atom
 * with no hydrogens, no radical and no mass number. Otherwise it builds an optional lambda prefix
 * and modifier prefixes, then calls mononuclearName. mononuclearName picks hydrogen isotope names,
 * common cation names, trivial or systematic hydride names, halide and ion forms, and otherwise a
 * baseName root followed by a suffix from Chem.suffix. getRewrittenName replaces two systematic
 * results with their common names.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.RgMolecule;

class MonoNuclear extends Part {
	static final String GROUP = " group";

	MonoNuclear(Molecule m) {
		super(m);
	}

	/**
	 * The part's only atom is always read from index 0 of originalMolecule.
	 */
	private MolAtom atom() { return originalMolecule.getAtom(0); }
	int getCharge() { return atom().getCharge(); }

	boolean isSalt() {
		// Any element other than atomic number 6 is counted as a salt.
		return atom().getAtno() != 6;
	}

	boolean isAminoAcid() { return AminoAcid.isAminoAcid(atom()); }

	String getRewrittenName(boolean needLocants) {
		return rewriteMonoNuclear(getName());
	}

	private String rewriteMonoNuclear(String s) {
		if (s.equals("oxidanide")) {
			return "hydroxide";		
		} else if (s.equals("oxidanyl")) {
			return "hydroxyl";		
		} else {
			return s;
		}
	}

	String getName() {
		MolAtom atom = atom();
		int atno = atom.getAtno();

		int radicalNum = Chem.radicalCount(atom, true);
		// An amino-acid atom is treated as having exactly one radical, whatever radicalCount
		// reports.
		if (AminoAcid.isAminoAcid(atom))
			radicalNum = 1;

		// The element-count bound keeps pseudo-atom codes out of the plain element-name path.
		if (radicalNum == 0 && atom.getImplicitHcount() == 0 && atom.getCharge() == 0
				&& atom.getMassno() == 0 && atno <= PeriodicSystem.getElementCount()) {
			return PeriodicSystem.getName(atno).toLowerCase();
		}

		StringBuffer res = new StringBuffer();
		if (Chem.hasNonStandardBondingNumber(atom))
			HeteroAnalyser.printLambda(Chem.getRealValence(atom), false, res);

		boolean systematic = false;
		// A lambda prefix is followed by a hyphen, and it forces the systematic name.
		if (res.length() > 0) {
			res.append('-');
			systematic = true;
		}
		// An atom that is only a part of a larger global molecule is also named systematically.
		if (SubmoleculeBuilder.globalMolecule() != originalMolecule)
			systematic = true;

		if (atom.getAtno() != 1) { // not hydrogen
			Modifiers mods = new Modifiers(this);
			SimplePart.analyseAtoms(originalMolecule, mods);
			mods.printPrefix(null, null, res);
		}

		int group = PeriodicSystem.getColumn(atno);
		// Neutral atoms of groups 1–12 that carry implicit hydrogens and have no prefix get the
		// element name, then the multiplier for the hydrogen count, then "hydride".
		if (group >= 1 && group <= 12 && atom.getImplicitHcount() > 0 && res.length() == 0 && atom.getCharge() == 0) {
			return PeriodicSystem.getName(atno).toLowerCase() + " " + Chem.diMultiplier(atom.getImplicitHcount()) + "hydride";
		}

		// multifrag is true when the whole global molecule has more than one fragment.
		String name = mononuclearName(
			atom, radicalNum, atom.getCharge(), systematic,
			SubmoleculeBuilder.globalMolecule().getFragCount() > 1);
		if (res.length() == 0) {
			return name;
		} else {
			res.append(name);
			return res.toString();
		}
	}

	/**
	 * @param systematic The symbol (e.g., "oxidan") should be systematic.
	 * @param multifrag  The parent molecule contains multiple fragments.
	 */
	static String mononuclearName(MolAtom atom, int radicalNum, int charge,
								  boolean systematic, boolean multifrag) {
		int atno = atom.getAtno();
		int column = PeriodicSystem.getColumn(atno);

		// Hydrogen is named by mass number and charge. Charges outside -1..1 leave the switch and
		// fall through to the general rules, and an unknown mass number throws Failure.
		if (atno == 1) {
			switch (atom.getMassno()) {
				case 0:
					switch (charge) {
						case -1: return "hydride";
						case 0:	 return "hydrogen";
						case 1:	 return multifrag ? "hydrogen" : "hydron";
					}
					break;
				case 1:
					switch (charge) {
						case -1: return "protide";
						case 0:	 return "protium";
						case 1:	 return "proton";
					}
					break;
				case 2:
					switch (charge) {
						case -1: return "deuteride";
						case 0:  return "deuterium";
						case 1:  return "deuteron";
					}
					break;
				case 3:
					switch (charge) {
						case -1: return "tritide";
						case 0:  return "tritium";
						case 1:  return "triton";
					}
					break;
				default:
					throw new IUPACNamer.Failure("Unknown hydrogen isotope: " + atom.getMassno());
			}
		}

		/*
			Cations:
				sodium: [Na+]
				potassium: [K+]
				ammonium: [NH4+]
				calcium: [Ca++]
		*/
		if (radicalNum == 0 && charge > 0 && multifrag) {
			// These cation names apply only to non-radical cations in a multi-fragment molecule.
			if (charge == 1) {
				switch (atno) {
					case 11: return "sodium";
					case 19: return "potassium";
					case 7:  if (multifrag) return "ammonium"; else break;
				}
			}
			if (charge == 2) {
				switch (atno) {
					case 20: return "calcium";
				}
			}
		}

		// Any radical or any charge forces the systematic root.
		boolean special = radicalNum != 0 || charge != 0; // radicals/ions
		systematic |= special;

		String root = null;

		// elements with special name in organic chemistry
		switch (atno) {
		case 6:
			// The "meth" root is used only for radicals with charge 0 or 1, so a suffix can be
			// added; every other case keeps "methane".
			root = radicalNum > 0 && charge >= 0 && charge <= 1 ? "meth" : "methane";
			break;

		case 7:
			if (!systematic)
				return "ammonia"; // not "azane"
			root = !special && atom.getCharge() < 2 ? "amine" : "azane";
			break;

		case 8:
			// Neutral, non-radical oxygen in a multi-fragment molecule is named "hydrate".
			if (multifrag && radicalNum == 0 && charge == 0)
				return "hydrate";
			if (systematic) {
				root = "oxidan";
			} else {
				return "water";
			}
			break;
		// For systematic sulfur, root stays null, so baseName supplies the root later.
		case 16:
			if (!systematic)
				return "hydrogen sulfide";
			break;
		case 34:
			if (systematic)
				root = "selan";
			else
				return "hydrogen selenide";
			break;
		case 52:
			if (systematic)
				root = "tellane";
			else
				return "hydrogen telluride";
			break;
		case 9:
			if (!systematic)
				return "hydrogen fluoride";
			break;
		case 17:
			if (!systematic)
				return "hydrogen chloride";
			break;
		case 35:
			if (!systematic)
				return "hydrogen bromide";
			break;
		case 53:
			if (!systematic)
				return "hydrogen iodide";
			break;

		case 14: case 32: case 50: case 82:
			if (radicalNum != 0 && charge == 0) {
				// group 14 atoms have special names for monovalent specifications
				// germyl, stannyl, plumbyl
				root = Chem.aPrefixForAtom(atno);
				root = root.substring(0, root.length() - 1);
			}
			break;
		}

		// Halogen anions use the prefix minus its last character as the root. A neutral halogen in
		// a multi-fragment molecule gets "hydro" added and is treated as charge -1, so the suffix
		// computed below is the anion's suffix.
		if (root == null && column == 17) { // halogens
			// Anions
			if (charge < 0 || charge == 0 && multifrag) {
				root = Chem.aPrefixForAtom(atno);
				if (root != null) {
					root = root.substring(0, root.length() - 1);
					if (charge == 0) {
						root = "hydro" + root;
						charge = -1; // named as the anion
					}
				}
			}
		}

		// This path covers any charge above 1, and charge 1 outside groups 13–17. It returns the
		// element name with "(n+)", plus " ion" for a single fragment; for example, charge 3 in
		// one fragment gives "<element>(3+) ion".
		if (root == null && charge > 0 && (charge > 1 || column < 13 || column > 17)) {
			root = MolAtom.nameOf(atno).toLowerCase().intern();
			if (radicalNum == 1)
				root = Chem.elementNameAsSubstituent(root);

			root += "("+charge+"+)";
			if (!multifrag)
				root += " ion";
			return root;
		}

		if (root == null) {
			// baseName is called with null modifiers on this path.
			root = baseName(atom, null, radicalNum == 1, systematic, multifrag);
			if (radicalNum == 1 && root.equals(Chem.elementNameAsSubstituent(MolAtom.nameOf(atno).toLowerCase())))
				return root; // as noPrintedEnding() in baseName: the substituent form takes no ending
		}

		String suffix = Chem.suffix(atom, atom, true, true, charge);

		// A null suffix leaves the root unchanged. Otherwise the suffix is joined by
		// appendRemovingVowel, which handles the vowel where root and suffix meet.
		if (suffix == null)
			return root;
		else {
			StringBuffer res = new StringBuffer(root);
			Util.appendRemovingVowel(suffix, res);
			return res.toString();
		}
	}

	/**
	 * Returns the parent-hydride or element root for one atom. A pseudo-atom is accepted only if
	 * its alias ends in "yl" or is "halogen", and codes above 109 that reach the default branch
	 * are rejected. In groups 13–17 the root is aPrefixForAtom plus "ne"; otherwise it is the
	 * element name, and as a substituent its ending is switched off through modifiers. Code 134,
	 * and code 135 when it is neither an amino acid nor CoA, fall through to the final check: as a
	 * substituent they become "substituted" unless the global molecule defines R groups, and as a
	 * parent they throw.
	 */
	static String baseName(MolAtom atom, Modifiers modifiers, boolean substituent, boolean systematic,
		boolean multifrag) {
		int atno = atom.getAtno();
		switch (atno) {
			case 136: // pseudo-atom
				String alias = atom.getAliasstr();
				if (alias.endsWith("yl") || alias.equals("halogen")) {
					return alias;
				}
				throw IUPACNamer.UnsupportedError.unsupportedPseudoAtom(atno);
			case 134: // R group
				break;
			case 8:
				return "oxidane";
			case 16:
				return "sulfane";
			case 34:
				return "selane";
			case 52:
				return "tellane";
			case 7:
				return atom.getCharge() >= 2 ? "azane" : "amine";
			case 6:
				return "methane";
			case 13:
				return "alumane";
			case 49:
				return "indigane";
			case 84:
				return "polane";
			case 83:
				return "bismuthane";
			case 135:
				String aminoAcidName = AminoAcid.getAminoAcidName(atom);
				if (aminoAcidName != null) {
					return substituent ? AminoAcid.acylName(atom) : aminoAcidName;
				} else if (Canonicalizer.isCoA(atom)) {
					// For CoA the collected suffixes are cleared, so only "-CoA" ends the name.
					modifiers.suffixes.clear();
					return "-CoA";
				}
				break;
			case 138:
				return GROUP;
			default:
				if (atno > 109) {
					throw IUPACNamer.UnsupportedError.unsupportedPseudoAtom(atno);
				}

				String root = null;

				int column = PeriodicSystem.getColumn(atno);
				if (column >= 13 && column <= 17) {
					root = Chem.aPrefixForAtom(atno);
					if (root != null)
						root += "ne";
				}

				if (root == null) {

					root = MolAtom.nameOf(atno).toLowerCase().intern();
					if (substituent) {
						root = Chem.elementNameAsSubstituent(root);
						if (modifiers != null)
							modifiers.noPrintedEnding();
					}
				}
				return root;
		}

		if (substituent) {
			if (SubmoleculeBuilder.globalMolecule() instanceof RgMolecule
				&& ((RgMolecule)SubmoleculeBuilder.globalMolecule()).getRgroupCount() > 0)
				throw new IUPACNamer.UnsupportedError("R group definitions cannot be named");
			return "substituted";
		}
		throw new IUPACNamer.UnsupportedError("R group as parent");
	}

	boolean parenthesizeSubstituents()
	{
		// Atomic code 138, whose base name is GROUP, never puts its substituents in parentheses.
		return atom().getAtno() != 138 && super.parenthesizeSubstituents();
	}
}
