/*
 * Builds names for acid groups and their anion, ester, halide and pseudohalide forms while a group
 * query is matched. For each matched atom, specificCheckMatchedAtom classifies esterification
 * points as a chalcogen, a halogen, or a cyanide or nitrogen chain coded by a negative number, and
 * records the result in ohs. It moves the group into halide, anion or ester state through
 * makeHalide, makeAnion and makeEster, and counts remaining acidic hydrogens. isAcceptable then
 * rejects mixes it cannot name and rebuilds suffixName from the state those checks left. A clone
 * starts with an empty ohs, keeping one match's records apart from another's.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Acid groups.
 */
class Acid extends GroupDictionary.Structure implements Cloneable {
	/**
	 * Atomic numbers an OH oxygen may match after updateQueryForHalides: O, Br, Cl, F, I, C and N.
	 */
	private static final int[] O_OR_REPLACEMENT = new int[] {8, 35, 17, 9, 53, 6, 7};

	/**
	 * Set by setMolecule and reduced in makeHalide for the extra atoms of isocyanate (2) and
	 * cyanide (1), so that inChain compares only the acid's own atoms with the query size.
	 */
	int wholeLength;

	private boolean notEster;

	private boolean halide = false;

	private boolean pseudoHalide = false;

	/**
	 * Atomic numbers, or negative pseudohalide codes, of the atoms matched at esterification
	 * points, in matching order.
	 */
	private IntVector ohs;

	/**
	 * Incremented once per non-chalcogen entry that addOH records, so halideCount == ohs.size()
	 * means every OH was replaced.
	 */
	private int halideCount = 0;

	private boolean isAte = false;

	/**
	 * Lowered by one for each esterification point that carries a -1 charge.
	 */
	private int charge;

	/**
	 * The clone gets its own, empty <code>ohs</code>.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		Acid res = (Acid)super.clone();
		res.ohs = new IntVector();
		return res;
	}


	Acid(int suffix2, int suffix3, String suffixName, String prefixName, String query) {
		super(7, suffix2, suffix3, suffixName, prefixName, query);
		ignoreCharge = true;
		ignoreQueryProperties = true;

		// Only queries with a double or triple bond get their OH oxygens widened to halide atoms.
		if (query.indexOf('=') != -1 || query.indexOf('#') != -1) {
			updateQueryForHalides();
		}
	}

	@Override
	void setMolecule(Molecule wholePart) {
		wholeLength = wholePart.getAtomCount();
	}

	boolean inChain() {
		return wholeLength > query.getAtomCount();
	}

	/**
	 * Converts the query so that other acids can be esterificated with halides as well.
	 */
	void updateQueryForHalides() {
		int i = query.getAtomCount();

		// Counts down from the last atom to 1, leaving atom 0, the group's attachment atom,
		// unchanged.
		while (--i > 0) { // not atom 0
			MolAtom a = query.getAtom(i);

			// Only an oxygen with exactly one H becomes list atom 128; the H property is cleared
			// so halogens, which carry no H, can match it.
			if (a.getAtno() == 8 && a.getQPropAsInt("H") == 1) {
				a.setAtno(128);
				a.setList(O_OR_REPLACEMENT);
				a.setQProp("H", null);
			}
		}
	}

	/**
	 * @return this to enable method chaining.
	 */
	Acid notEster() {
		notEster = true;
		return this;
	}

	@Override
	boolean canHaveSubstituents() {
		return !pseudoHalide;
	}

	private void addOH(int atno) {
		ohs.add(atno);

		if (!isChalcogen(atno)) {
			makeHalide(atno);
		}
	}

	private String computeSuffixName() {
		// Without halides an "ate" form also turns the prefix into the suffix with its final "e"
		// replaced by "o", e.g. "sulfate" gives "sulfato".
		if (!halide) { // and 'ate'
			if (isAte) {
				suffixName = toAte(suffixName).intern();

				if (prefixName != null && suffixName.endsWith("ate")) {
					prefixName =  (suffixName.substring(0, suffixName.length() - 1) + 'o').intern();
				} else {
					prefixName = null;
				}
			}

			return suffixName;
		}

		// Example: "carboxylic acid" with ohs [17] gives "carbonyl " followed by "chloride"; the
		// endings are sorted alphabetically before Util.multipliedNames combines them.
		if (halideCount == ohs.size()) { // all replaced by halides
			suffixName = acyl(suffixName) + " ";
			ArrayList<String> suffixes = new ArrayList<String>(ohs.size());
			int i = ohs.size();

			while (--i >= 0) {
				String suffix = suffix(ohs.get(i)) + 'e';
				Util.insertSortedAlphabetically(suffix, suffixes);
			}

			return suffixName + Util.multipliedNames(suffixes);
		}

		// A mix of OH and more than one halide is not supported; null makes isAcceptable fail.
		if (halideCount != 1) {
			return null; // fail
		}

		int halide = findSingleHalide();

		String base;
		String ending;

		// Example: "phosphoric acid" with one chloride gives base "phosphor", then "phosphoro",
		// then "phosphorochloridic acid", or "phosphorochloridate" once isAte is set.
		if (suffixName.endsWith("ous acid")) {
			base = suffixName.substring(0, suffixName.length() - 8);
			ending = isAte ? "ite" : "ous acid";
		} else if (suffixName.endsWith("ic acid")) {
			base = suffixName.substring(0, suffixName.length() - 7);
			ending = isAte ? "ate" : "ic acid";
		} else {
			return null; // fail
		}

		if (!base.endsWith("o")) {
			base += 'o';
		}

		return base + suffix(halide) + ending;
	}

	private int findSingleHalide() {
		for (int atno : ohs.toArray()) {
			if (atno != 8) {
				return atno;
			}
		}

		throw new RuntimeException("Unsupported halide");
	}

	private static boolean hasOxygen(IntVector ohs) {
		for (int atno : ohs.toArray()) {
			if (atno == 8) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stems lack the final "e", which callers add or replace with an acid ending.
	 */
	private String suffix(int atno) {
		switch (atno) {
			case -1:
				return "isocyanat";
			case -2:
				return "isothiocyanat";
			case -3:
				return "isoselenocyanat";
			case -4:
				return "isotellurocyanat";
			case -5:
				return "isocyanid";
			case -6:
				return "cyanid";
			case -7:
				return "azid";
			case 9:
				return "fluorid";
			case 17:
				return "chlorid";
			case 35:
				return "bromid";
			case 53:
				return "iodid";
			default:
				throw new RuntimeException("Unsupported acid modification: " + atno);
		}
	}

	void makeAnion(MolAtom atom) {
		setSuffix1(4);
		charge--;
		setAnionNames();
	}

	void makeEster() {
		isAte = true;
		// isAte is set even when returning early; only the plain acid form (suffix1 7) switches to
		// the ester form 9 and drops its prefixes.
		if (getSuffix1() != 7) { // acid
			return;
		}

		setSuffix1(9);
		setAnionNames();
		prefixName = null;
		asciiPrefixName = null;
	}

	void makeHalide(int atomType) {
		// Every call is counted, but the suffix, seniority and prefix are set only on the first
		// halide.
		halideCount++;

		if (atomType < 0) {
			pseudoHalide = true;
		}

		if (halide) {
			return;
		}

		halide = true;
		setSuffix1(10);
		String ending = suffix(atomType);

		// Real halogens rank by their chemical seniority, and pseudohalides get 0 unless
		// isocyanate or cyanide overrides it below.
		int halideSeniority =
				pseudoHalide ? 0 : Chem.MAX_SENIORITY - Chem.seniority(atomType);

		switch (atomType) {
			case -1: // isocyanate
				wholeLength-=2;
				halideSeniority = Chem.MAX_SENIORITY + 9;
				break;

			case -6: // cyanide
				wholeLength--;
				halideSeniority = Chem.MAX_SENIORITY + 10;
				break;

			default:
		}

		setSuffix4(halideSeniority);

		// Names are compared with ==, which holds only for interned strings such as literals. A
		// terminal carboxylic acid with a chloride gets the prefix "carbonochloridoyl".
		if (!inChain() && suffixName == "carboxylic acid") {
			prefixName = "carbono" + ending + "oyl";
			complex = true;
		} else if (!inChain() && suffixName == "carbothioic O-acid") {
			prefixName = "carbono" + ending + "othioyl";
			complex = true;
		}  else {
			prefixName = null;
		}
	}

	/**
	 * Constructs the infix for naming the acid halides of the given acid.
	 */
	static String acyl(String suffix) {
		// The == checks rely on interned names; base is interned below for the same reason.
		if (suffix == "carboxylic acid" || suffix == "carbonic acid") {
			return "carbonyl";
		}

		if (suffix.endsWith("carbonic acid")) {
			return remove(suffix, "carbonic acid") + "carbonic";
		}

		if (suffix == "carboximidic acid") {
			return "carbonimidoyl";
		}

		if (suffix == "oxalic acid") {
			return "oxalic";
		}

		if (suffix == "cyanic acid") {
			return "carbononitridic";
		}

		String base;

		// Example: "benzoic acid" gives "benz" and then "benzoyl"; "sulfonic acid" gives "sulfon"
		// and then "sulfonyl".
		if (suffix.indexOf("oic ") != -1) {
			base = suffix.substring(0, suffix.indexOf("oic "));
		} else {
			base = remove(suffix, "ic acid");
		}

		base = base.intern();

		if (base == "sulfon" || base == "sulfin"
			|| base == "selenon" || base == "selenin"
			|| base == "telluron" || base == "tellurin") {

			return base + "yl";
		}

		return base + "oyl";
	}

	@Override
	int getCharge() {
		return charge;
	}

	private int hydrogen = 0;

	/**
	 * Sets the name parts of the charged <code>Acid</code>.
	 */
	void setAnionNames() {
		isAte = true;
	}

	/**
	 * Example: "acetic acid" gives "acetate", "nitrous acid" gives "nitrite" and "carbothioic
	 * O-acid" gives "carbothioate"; any other ending throws IUPACNamer.Failure.
	 */
	private static String toAte(String suffixName) {
		if (suffixName == "phosphoric acid") {
			return "phosphate";
		}

		if (suffixName == "phosphorous acid") {
			return "phosphite";
		}

		if (suffixName == "sulfuric acid") {
			return "sulfate";
		}

		if (suffixName == "sulfurous acid") {
			return "sulfite";
		}

		if (suffixName.endsWith("ic acid")) {
			return remove(suffixName, "ic acid") + "ate";
		}

		if (suffixName.endsWith("ous acid")) {
			return remove(suffixName, "ous acid") + "ite";
		}

		if (suffixName.endsWith("ic O-acid")) {
			return remove(suffixName, "ic O-acid") + "ate";
		}

		throw new IUPACNamer.Failure("Incorrect acid name: " + suffixName);
	}

	static String remove(String from, String suffix) {
		// Cuts only by length without checking the ending, so callers must first make sure from
		// ends with suffix.
		return from.substring(0, from.length() - suffix.length());
	}

	/**
	 * Returns true if the acid is anionic or a salt.
	 */
	private boolean isModified() {
		if (isAte) {
			return true;
		}

		return false;
	}

	@Override
	String getPrefix() {
		// Counts only esterification points that still carry one H, and only on anion or ester
		// forms.
		if (hydrogen != 0 && isModified()) {
			return Chem.diMultiplier(hydrogen) + "hydrogen ";
		}

		return null;
	}

	MolAtom getMatched(MolAtom queryAtom, Molecule m, int[] groupAtoms) {
		// groupAtoms maps each query atom index to the index of its target atom.
		return m.getAtom(groupAtoms[query.indexOf(queryAtom)]);
	}

	MolAtom getMatching(MolAtom matchedAtom, Molecule m, int[] groupAtoms) {
		// Reverse lookup; returns null for target atoms outside the matched group.
		int index = Util.indexOf(m.indexOf(matchedAtom), groupAtoms);

		if (index == -1) {
			return null;
		}

		return query.getAtom(index);
	}

	boolean isEsterificationPoint(MolAtom queryAtom) {
		int atno = queryAtom.getAtno();
		// Evaluated as (chalcogen with one H) or list atom 128.
		return isChalcogen(atno) && queryAtom.getQPropAsInt("H") == 1 || atno == 128;
	}

	private boolean isChalcogen(int atno) {
		return atno == 8 || atno == 16;
	}

	@Override
	boolean checkRadical(MolAtom matched, MolAtom queryAtom) {
		// A radical is allowed only on the attachment atom, query atom 0.
		if (queryAtom != query.getAtom(0)) {
			return false;
		}

		return super.checkRadical(matched, queryAtom);
	}

	/**
	 * Pairs of bond type and atomic number, walked outward from the matched nitrogen.
	 */
	private static final int[] CHAIN_azide = new int[] {2, 7, 3, 7}; // -N=N#N
	private static final int[] CHAIN_isocyanide = new int[] {2, 6}; // =[N+]=[C-]
	private static final int[] CHAIN_isotellurocyanate = new int[] {2, 6, 2, 52}; // =[N+]=C=[Te-]
	private static final int[] CHAIN_isoselenocyanate = new int[] {2, 6, 2, 34}; // =[N+]=C=[Se-]
	private static final int[] CHAIN_isothiocyanate = new int[] {2, 6, 2, 16}; // =[N+]=C=[S-]
	private static final int[] CHAIN_isocyanate = new int[] {2, 6, 2, 8}; // =[N+]=C=[O-]

	private static final int AZIDE = -7;
	private static final int CYANIDE = -6;
	private static final int ISOCYANIDE = -5;
	private static final int ISOTELLUROCYANATE = -4;
	private static final int ISOSELENOCYANATE = -3;
	private static final int ISOTHIOCYANATE = -2;
	private static final int ISOCYANATE = -1;

	@Override
	boolean specificCheckMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
		int charge = matchedAtom.getCharge();

		if (!isEsterificationPoint(queryAtom)) {
			// Atoms other than esterification points must be neutral.
			return charge == 0;
		}

		int atno = matchedAtom.getAtno();

		if (atno == 6) { // cyanide
			atno = CYANIDE;

			boolean ok = false;
			int i = matchedAtom.getBondCount();

			while (--i >= 0) {
				MolAtom neighbour = matchedAtom.getLigand(i);

				// A carbon counts as cyanide only when it is triple-bonded to a nitrogen.
				if (neighbour.getAtno() == 7 && matchedAtom.getBond(i).getType() == 3) {
					ok = true;
					break;
				}
			}

			if (!ok) {
				return false;
			}
		}

		if (atno == 7) { // another nitrogen-containing acid
			// Isocyanide's two-step chain is a prefix of the isocyanate chains, but findChain
			// needs the last atom to have exactly one bond, so a cyanate carbon with two bonds
			// fails the isocyanide test.
			if (findChain(matchedAtom, CHAIN_azide)) {
				atno = AZIDE;
			} else if (findChain(matchedAtom, CHAIN_isocyanide)) {
				atno = ISOCYANIDE;
			} else if (findChain(matchedAtom, CHAIN_isocyanate)) {
				atno = ISOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isothiocyanate)) {
				atno = ISOTHIOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isoselenocyanate)) {
				atno = ISOSELENOCYANATE;
			} else if (findChain(matchedAtom, CHAIN_isotellurocyanate)) {
				atno = ISOTELLUROCYANATE;
			} else {
				return false;
			}
		}

		addOH(atno);

		if (charge == -1) {
			makeAnion(matchedAtom);
		} else if (charge != 0) {
			return false;
		}

		// A chalcogen with no H is esterified or part of a salt; an Error from makeEster rejects
		// the match.
		if (Chem.getHCount(matchedAtom) == 0 && isChalcogen(matchedAtom.getAtno())) {
			try {
				makeEster();
			} catch (Error e) {
				return false;
			}

			String label = queryAtom.getAliasstr();

			if (label == null || label.isEmpty()) {
				label = " ";
			}

			queryAtom.setAliasstr(label);
		} else if (Chem.getHCount(matchedAtom) == 1) {
			hydrogen++;
		}

		return true;
	}

	private boolean findChain(MolAtom atom, int[] chain) {
		for (int i = 0; i < chain.length; i += 2) {
			int bondType = chain[i];
			int atno = chain[i + 1];

			int bondCount = atom.getBondCount();
			boolean ok = false;

			for (int l = bondCount; --l >= 0; ) {
				if (atom.getBond(l).getType() != bondType) {
					continue;
				}

				MolAtom next = atom.getLigand(l);

				if (next.getAtno() == atno) {
					ok = true;
					atom = next;
					break;
				}
			}

			if (!ok) {
				return false;
			}

			bondCount = atom.getBondCount();

			// Example for azide: the nitrogen double-bonded to the start must have at most two
			// bonds, and the final nitrogen exactly one; the first hop (i == 0) has no bond limit.
			if (i + 2 == chain.length) { // last atom
				if (bondCount != 1) {
					return false;
				}
			} else if (i > 0 && bondCount > 2) { // central atom in a linear chain
				return false;
			}
		}

		return true;
	}

	@Override
	boolean checkSubstitutedAtom(MolAtom matchedAtom, MolAtom queryAtom, Molecule target, int[] groupAtoms) {
		if (suffixName == "carbamic acid" || suffixName == "carbamate") {
			// In carbamic acids the amino nitrogen must not be bonded to another nitrogen.
			if (queryAtom.getAtno() == 7) { // amino group
				int i = matchedAtom.getBondCount();

				while (--i >= 0) {
					MolAtom a = matchedAtom.getLigand(i);
					if (a.getAtno() == 7) {
						return false;
					}
				}

				return true;
			}
		}

		if (!isEsterificationPoint(queryAtom)) {
			return super.checkSubstitutedAtom(matchedAtom, queryAtom, target, groupAtoms);
		}

		// queryAtom == sulfur, oxygen or atom list

		int i = queryAtom.getBondCount();

		while (--i >= 0) { // iterates over neighbours
			MolAtom queryNeighbour = queryAtom.getLigand(i);
			MolAtom matchedNeighbour = getMatched(queryNeighbour, target, groupAtoms);

			if (matchedNeighbour == null) {
				continue;
			}

			int j = matchedNeighbour.getBondCount();

			// An unmatched terminal oxygen or any nitrogen on the acid's central atom rejects the
			// substitution.
			while (--j >= 0) { // iterates over atoms to be substituted
				MolAtom candidate = matchedNeighbour.getLigand(j);

				if (getMatching(candidate, target, groupAtoms) != null) {
					continue;
				}

				if (candidate.getAtno() == 8 && candidate.getBondCount() == 1
					|| candidate.getAtno() == 7) {

					return false;
				}
			}
		}

		return true;
	}

	@Override
	boolean isAcceptable() {
		// A group marked notEster may not take the ester form while acidic hydrogens remain.
		if (notEster && getSuffix1() == 9 && hydrogen > 0) {
			return false;
		}

		if (pseudoHalide && hasOxygen(ohs)) {
			return false;
		}

		if (halide && suffixName.contains("thio") && hasOxygen(ohs)) {
			return false;
		}

		// Overwrites suffixName; a null from computeSuffixName makes the match unacceptable.
		suffixName = computeSuffixName();

		return suffixName != null;
	}

	@Override
	boolean needsLocants() {
		if (suffixName == "carbamic acid") {
			return false;
		}

		return true;
	}

}
