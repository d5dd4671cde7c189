/*
 * Turns one lexicon entry (a chemical name paired with a SMILES string plus optional tab-separated
 * options) into a structure token that can build and adjust its own molecule. The static factory
 * looks at the name and at markers in the structure string and hands special cases to dedicated
 * token types; everything else becomes this class. The constructor strips the markers and splits
 * the string into the SMILES part and the raw options text. Suffixes, locants and replacement
 * atoms can rewrite the SMILES before generation. generate then applies each option in turn to the
 * parent molecule, and these options draw on the bracketed locants stored earlier by
 * consumeBracketedLocants.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

/**
 * Holds the current SMILES (which may carry a CXSMILES label block), the raw option text and flags
 * read from the structure markers; many decisions below are made on this text rather than on the
 * built molecule.
 */
public class StructureToken extends Str implements Cloneable {
	/**
	 * The first matching test wins, so the order of the checks decides the token type: fixed names
	 * first, then structure markers, then type options removed by isType, then hetero-atom,
	 * element and hydrazone forms.
	 */
	public static Str create(String name, String struc) {
		if (name.equals("anhydride")) {
			return new Anhyride();
		}
		if (name.equals("oxime") || name.equals("monoxime") || name.equals("monooxime")) {
			return new OximeStr(name, struc);
		}
		if (name.equals("diacetate")) {
			return new Diacetate(struc);
		}
		if (name.equals("nitrate")) {
			return new Nitrate(struc);
		}
		if (name.equals("nor")) {
			return new Nor();
		}
		if (name.equals("thiomethyl")) {
			return new Thiomethyl(struc);
		}
		// Tested before the general "%" prefix below, otherwise "%substituted" would become a
		// SpecialStr.
		if (struc.equals("%substituted")) {
			return new SubstitutedStr();
		}
		if (name.equals("hydrogen")) {
			return new HydrogenStr(name, struc);
		}
		if (struc.startsWith("%")) {
			return new SpecialStr(name, struc.substring(1));
		}
		String newStructure = isType(struc, "Query");
		if (newStructure != null) {
			return new MarkushStr(name, newStructure);
		}
		newStructure = isType(struc, "NucleoBase");
		if (newStructure != null) {
			return new Nucleoside(name, newStructure);
		}
		newStructure = isType(struc, "AminoAcid");
		if (newStructure != null) {
			return new AminoAcidStr(name, newStructure);
		}
		newStructure = isType(struc, "KetoPyranose");
		if (newStructure != null) {
			return new Sugar(name, newStructure, Sugar.Kind.KetoPyranose);
		}
		newStructure = isType(struc, "KetoFuranose");
		if (newStructure != null) {
			return new Sugar(name, newStructure, Sugar.Kind.KetoFuranose);
		}
		newStructure = isType(struc, "Sugar");
		if (newStructure != null) {
			return new Sugar(name, newStructure);
		}
		if (struc.startsWith("|")) {
			return HeteroAtomStr.create(name, struc.substring(1), true);
		}
		if (struc.endsWith(" |$element$|")) {
			// 12 is the length of the " |$element$|" marker, so only the marker is cut off.
			struc = struc.substring(0, struc.length() - 12);
			return ElementStr.create(name, struc);
		}
		if (HydrazoneStr.isHydrazoneClass(name)) {
			return new HydrazoneStr(name, struc);
		}
		return new StructureToken(name, struc);
	}

    /**
     * Returns the structure with the given tab-separated type option removed,
     * or null if the structure does not carry that option.
     */
    private static String isType(String struc, String type) {
        // The search matches any option that starts with the type text. For "C\tQuery\tChain",
        // start is 1 and end is 7, so the result is "C\t" + "Chain"; for "C\tQuery", with no tab
        // after it, the result is just "C".
        int start = struc.indexOf("\t" + type);
        if (start == -1) {
            return null;
        } else {
            int end = struc.indexOf('\t', start + 1);
            if (end == -1) {
                return struc.substring(0, start);
            } else {
                return struc.substring(0, start + 1) + struc.substring(end + 1).trim();
            }
        }
    }

    public StructureToken(String name, String struc) {
        // A ":CANON" entry carries its own name after the last tab, and that name replaces the one
        // passed in. For "CCO\tethanol:CANON" the name becomes "ethanol" and the structure "CCO".
        if (struc.endsWith(":CANON")) {
            struc = struc.substring(0, struc.lastIndexOf(':'));
            int start = struc.lastIndexOf('\t');
            name = struc.substring(start + 1);
            struc = struc.substring(0, start);
        }
        this.name = name;
        // Names ending in "ane", or in "ene" but not "ylidene", start as parent-only; addSuffix
        // can also switch this on later.
        this.isParentOnly = name.endsWith("ane") || (name.endsWith("ene") && !name.endsWith("ylidene"));
        // Each marker is removed by cutting at the first " |$" in the string, and its flag is set
        // for getRadicalBond, isSeparate, isEsterParent and isSubstituentOrSeparate.
        if (struc.endsWith(" |$separate$|")) {
            separateFragment = true;
            struc = struc.substring(0, struc.indexOf(" |$"));
        }
        if (struc.endsWith(" |$subOrSeparate$|")) {
            subOrSeparate = true;
            struc = struc.substring(0, struc.indexOf(" |$"));
        }
        // Only the first tab splits the string, so options keeps every later option with its tabs,
        // for parseOptions to split; options stays null when there is no tab.
        int optionStart = struc.indexOf('\t');
        if (optionStart == -1) {
            smiles = struc;
        } else {
            smiles = struc.substring(0, optionStart);
            options = struc.substring(optionStart + 1);
        }
    }
    
    @Override
    int getRadicalBond() {
        // && binds tighter than ||, so a separate fragment always reports no radical bond (-1),
        // and a sub-or-separate token does so only when it is space separated.
        if (subOrSeparate && spaceSeparated || separateFragment) {
            return -1;
        }
        return super.getRadicalBond();
    }

    @Override
	public Molecule createParentMolecule() {
		// A bare "carbon" with a "yl" suffix takes the lexicon value of "carbonyl" before its
		// SMILES is parsed.
		if (is("carbon")) {
			if (hasSuffixName("yl")) {
				setValue(NewStructureLexer.getValue("carbonyl"));
			}
		}
		Molecule res;
		try {
			res = Util.parseSmilesOrAny(smiles);
		} catch (MolFormatException e) {
			throw new RuntimeException(e);
		}
		// For names ending in "ate", atoms whose keys contain "ester" become anions in
		// changeAsPartOfAteStructure.
		boolean isAte = name.endsWith("ate");
		for (MolAtom a : res.getAtomArray()) {
			// If there is no alias the extra label is used as the alias, so keywords from either
			// source are found by the contains checks below.
			if (a.getAliasstr() == null) {
				a.setAliasstr(a.getExtraLabel());
			}
			String keys = a.getAliasstr();
			if (keys != null) {
				if (keys.contains("defHydro")) {
					Util.enableDefaultHydro(a);
				}
				if (keys.contains("mergeWithO")) {
					a.putProperty("mergeWithO", Boolean.TRUE);
				}
				if (keys.contains("mergeWithN")) {
					a.putProperty("mergeWithN", Boolean.TRUE);
				}
				if(isAte){
					changeAsPartOfAteStructure(a,keys);
				}
			}
			// An atom with number 134 is removed only when other atoms remain, so a structure made
			// of that single atom keeps it.
			if (a.getAtno() == 134 && res.getAtomCount() > 1) {
				res.removeAtom(a);
			}
			if (!hasParent() && a.getAtno() == 138) {
				res.removeAtom(a);
			}
		}
		return res;
	}
	
	@Override
	public boolean hasLocant(Locant l, boolean strictGreek) {
		// Locants from 12 to 99 on this name switch the token to a fixed alternative numbering
		// before the usual locant check runs; resetValue makes the molecule get rebuilt.
		if (UtilLegacy.isName(name, "cyclopenta[a]phenanthrene") && l.getSimpleValue() > 11 && l.getSimpleValue() < 100) {
			resetValue("c1cccc2ccc3c4[cH2]ccc4ccc3c12 |$1;2;3;4;5;6;7;8;14;15;16;17;13;12;11;9;10$|");
		}
		return super.hasLocant(l, strictGreek);
	}

	/**
	 * Only oxygen atoms whose keys contain "ester" are changed: they get charge -1, and the
	 * valence is checked again to fit the new charge.
	 */
	public static void changeAsPartOfAteStructure(MolAtom a, String keys) {
		if (a.getAtno() == 8 && keys != null && keys.contains("ester")) {
			a.setCharge(-1);
			a.valenceCheck();
		}
	}

    @Override
    public String getValue() {
        return smiles;
    }

    @Override
    public void setValue(String value) {
        this.smiles = value;
    }

    /**
     * Unlike setValue, this also drops the built molecule, so the new SMILES takes effect even
     * after the molecule has been built.
     */
    @Override
    void resetValue(String value) {
        this.smiles = value;
        resetMol();
    }

    @Override
    public boolean consume(LocantList locants, int mul) {
        // The "n" (normal) locant is taken without any change when the token is unmodified and
        // canHaveNormalForm allows it.
        if (locants.is(SpecialLocant.n) && !isModified() && canHaveNormalForm()) {
            return true;
        }
        if (UtilLegacy.isName(name, "ionone")) {
            int bondStart = -1;
            int bondEnd = -1;
            // Alpha, beta and gamma each choose one ring bond, by 0-based atom index, to become
            // double. The 8–6 bond is made single first, so for alpha it ends up double again and
            // for beta or gamma the double bond moves.
            if (locants.is(SimpleLocant.Alpha)) {
                bondStart = 8;
                bondEnd = 6;
            } else if (locants.is(SimpleLocant.Beta)) {
                bondStart = 6;
                bondEnd = 5;
            } else if (locants.is(SimpleLocant.Gamma)) {
                bondStart = 6;
                bondEnd = 7;
            }
            if (bondStart >= 0) {
                Molecule m = getParentMol();
                m.getAtom(8).getBondTo(m.getAtom(6)).setType(1);
                m.getAtom(bondStart).getBondTo(m.getAtom(bondEnd)).setType(2);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean consumeBracketedLocants(LocantList locants) {
        // Bracketed locants are stored only once, only for structures whose options use default
        // locants, and only if they are not all plain numbers or Greek letters; handleOption later
        // uses and clears them.
        if (!locantsBefore.hasLocant() &&
            hasDefaultLocants() &&
            !locants.isAllNumGreek()) {
            locantsBefore = locants;
            return true;
        }
        return false;
    }

    private boolean canHaveNormalForm() {
        // Names starting "butyr" or "valer" always allow the normal form, meth, eth and acet never
        // do, and all other names allow it only for an unbranched carbon chain.
        if (name.startsWith("butyr") || name.startsWith("valer")) {
            return true;
        }
        if (is("meth") || is("eth") || is("acet")) {
            return false;
        }
        if (isStraightChain()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isParentOnly() {
        return isParentOnly;
    }

    @Override
    public void addSuffix(Suffix suffix) {
        // A plain "ane" suffix is taken in here and never reaches the superclass; "ene" and
        // "ylene" also mark the token parent-only but are still added.
        if (suffix.is("ane") && !suffix.hasLocant()) {
            isParentOnly = true;
            return;
        }
        if (suffix.is("ene") || suffix.is("ylene")) {
            isParentOnly = true;
        }
        if (is("aceton") && (suffix.is("ate") || suffix.is("ato"))) {
            throw new NameImportException.ParseException("acetonate is not supported yet");
        }
        // For an unlocated "ate", the lexicon is searched for "<name>ic acid", then "<name>oic
        // acid". If only "<name>ic" exists, the suffix becomes a carboxylate whose charged oxygen
        // carries the ester label. If an acid is found, its structure replaces this one, "ate" is
        // added to the name and the suffix is dropped.
        if (suffix.is("ate") && !suffix.hasLocant()) {
            String acid = NewStructureLexer.getValue(name + "ic acid");
            if (acid == null) {
                acid = NewStructureLexer.getValue(name + "oic acid");
            }
            if (acid == null && (acid = NewStructureLexer.getValue(name + "ic")) != null) {
                suffix.setValue("C(=O)[O-] |$;;ester$|");
            } else if (acid != null) {
                // An acid entry with options cannot go through resetValue, because the options
                // would end up in the SMILES.
                if (acid.contains("\t")) {
                    throw new NameImportException.ParseException("Unhandled acid: " + name + "ate");
                }
                resetValue(acid);
                setName(getName() + "ate");
                return;
            }
        }
        if (is("isopropyl") && !suffix.hasLocant()) {
            suffix.setLocant(new SimpleLocant(2));
        }
        // Androstane with a doubled suffix and no locants is given locants 3 and 17.
        if (is("androst") && !suffix.hasLocant() && suffix.getMultiplicity() == 2) {
            suffix.setLocant(LocantList.simpleList(3, 17));
        }
        // "thiophen" with "ol" becomes the fixed thiophenol token, and the suffix is not added.
        if (is("thiophen") && suffix.is("ol")) {
            setName("thiophenol");
            setValue("Sc1ccccc1 |$;1;2;3;4;5;6$|");
            return;
        }
        super.addSuffix(suffix);
    }

    public String basicSmiles() {
        return UtilLegacy.basicSmiles(smiles);
    }

    @Override
    public boolean isEsterParent(boolean explicitEsterOnly) {
        if (subOrSeparate) {
            return false;
        }
        if (!explicitEsterOnly && is("glycol")) {
            return true;
        }
        return super.isEsterParent(explicitEsterOnly);
    }

    @Override
    public boolean isCyclic() {
        // Any digit '1' in the basic SMILES is taken as a ring closure, so such structures count
        // as cyclic without a superclass check.
        if (basicSmiles().indexOf('1') != -1) {
            return true;
        }
        return super.isCyclic();
    }

    @Override
    public boolean isMonoAtomic() {
        // The parent atom count decides first; only when it is zero do the SMILES string tests
        // below apply.
        int parentAtoms = getNumParentAtoms();
        if (parentAtoms > 1) {
            return false;
        }
        if (parentAtoms == 1) {
            return true;
        }
        String smiles = basicSmiles();
        if (smiles.length() == 1) {
            return true;
        } else if (smiles.equals("Cl") || smiles.equals("Br")) {
            return true;
        } else if (is("hydrogen")) {
            return false;
        }
        // A bracketed atom of up to six characters, such as "[Na+]" (length 5), counts as one
        // atom.
        if (smiles.charAt(0) == '[' && smiles.length() <= 6 && smiles.charAt(smiles.length() - 1) == ']') {
            return true;
        }
        return false;
    }

    @Override
    public boolean isElement() {
        String smiles = basicSmiles();
        if (is("hydrogen")) {
            return false;
        } else if (smiles.charAt(0) == '[' && smiles.length() <= 6 && smiles.charAt(smiles.length() - 1) == ']') {
            return true;
        }
        return false;
    }

    /**
     * The chain is straight when removing every "C" leaves nothing, or only the label block: "CCCC
     * |$1;2;3;4$|" leaves " |$1;2;3;4$|", which starts with a space, so it is true, while "CC(C)C"
     * leaves "()" and is false.
     */
    public boolean isStraightChain() {
        if (smiles == null) {
            return false;
        }
        if (name.startsWith("iso")) {
            return false;
        }
        String simplified = smiles.replace("C", "");
        return simplified.length() == 0 || simplified.startsWith(" ");
    }

    @Override
    public boolean isChain(boolean modern) {
        // In modern mode an options text of exactly "Chain" makes the token a chain, even though
        // handleOption ignores that option.
        if (modern && "Chain".equals(options)) {
            return true;
        }
        if (smiles == null) {
            return false;
        }
        if (is("carbin")) {
            return false;
        }
        if (is("isobut")) {
            return true;
        }
        if (is("acet")) {
            return true;
        }
        return UtilLegacy.isChain(smiles);
    }

    @Override
    public boolean hasDefaultLocants() {
        // Any of these five options means that bracketed locants can be given to the structure's
        // default positions.
        if (options == null) {
            return false;
        }
        return options.indexOf("Substituent:") != -1
                || options.indexOf("RGroups:") != -1
                || options.indexOf("AtomsToReplace:") != -1
                || options.indexOf("ConnectionPoint:") != -1
                || options.indexOf("DoubleBonds:") != -1;
    }

    /**
     * Narrower than hasDefaultLocants: ConnectionPoint and DoubleBonds are not counted.
     */
    boolean hasOneDefaultLocant() {
        if (options == null) {
            return false;
        }
        return options.indexOf("Substituent:") != -1
                || options.indexOf("RGroups:") != -1
                || options.indexOf("AtomsToReplace:") != -1;
    }

    @Override
    public void setDefaultBondLocants(LocantList l, int multiplicity) {
        // Only "buta" with a doubled bond suffix gets locants 1 and 3; in every other case nothing
        // is added.
        if (is("buta") && multiplicity == 2) {
            l.tryAddLocant(new SimpleLocant(1));
            l.tryAddLocant(new SimpleLocant(3));
        }
    }

    @Override
    public LocantList getStereos() {
        // Stereo locants set on the token take priority over those from the "Stereo" option.
        if (_stereos != null) {
            return _stereos;
        }
        return defaultStereos;
    }

    @Override
    int getDefaultStereo() {
        return defaultStereo;
    }

    Locant reinterpretLocantAsNumber(Locant l) {
        // Greek locants on acyclic structures are turned into numbers, and acids get one more so
        // that the acid carbon keeps number 1; cyclic structures keep the locant unchanged.
        if (l.isGreekLetter() && !isCyclic()) {
            int n = UtilLegacy.greekLetterToNumbering(l.getValue());
            if (isAcid()) {
                n++;
            }
            return new SimpleLocant(n);
        }
        return l;
    }

    @Override
    public boolean hasLocantForSubstituent(Locant l) {
        // An ortho/meta/para locant is refused while default-locant options wait for bracketed
        // locants, except for toluene, toluol and veratrole.
        if (l.isOrthoMetaPara() &&
            hasDefaultLocants() &&
            !locantsBefore.hasLocant() &&
            !is("toluene") &&
            !is("toluol") &&
            !is("veratrole")) {
            return false;
        }
        return super.hasLocantForSubstituent(l);
    }

    /**
     * Each trailing apostrophe adds one prime and each trailing double quote adds two, so "2''"
     * gives locant 2 with two primes; an empty string gives null.
     */
    public static SimpleLocant parseLocant(String loc) {
        if (loc.length() == 0) {
            return null;
        }
        int primes = 0;
        while (loc.endsWith("'")) {
            ++primes;
            loc = loc.substring(0, loc.length() - 1);
        }
        while (loc.endsWith("\"")) {
            primes += 2;
            loc = loc.substring(0, loc.length() - 1);
        }
        return new SimpleLocant(UtilLegacy.stringToLocant(loc), primes);
    }

    @Override
    public boolean firstAtomSubstituable() {
        try {
            // If the SMILES cannot be parsed, the first atom is treated as substitutable.
            return Formats.importCxSmiles(smiles).getAtom(0).getImplicitHcount() > 0;
        } catch (MolFormatException e) {
            return true;
        }
    }

    public boolean replaceLastO(HeteroAtomStr replacement) {
        // Going down from the end, the first i at which "[O-]" is found at or after i is where the
        // last "[O-]" starts, so the last one is replaced; the loop stops at 1, so an "[O-]" at
        // index 0 is never found.
        for (int i = smiles.length() - 4; i >= 1; --i) {
            if (smiles.indexOf("[O-]", i) != -1) {
                String hetero = replacement.getSymbol();
                if (hetero.length() == 0) {
                    throw new RuntimeException("Wrong replacement: " + replacement);
                }
                // The replacement keeps the negative charge only when the standard valence of the
                // new element is not 1; with valence 1 the atom is written as just "[X]".
                if (Chem.standardValence(replacement.getAtno()) != 1) {
                    hetero += "-";
                }
                smiles = smiles.substring(0, i) + "[" + hetero + "]" + smiles.substring(i + 4);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean acceptsAne() {
        // Chains take "ane"; so does a single atom, but only if its periodic-table column is 13 to
        // 17.
        if (isChain()) {
            return true;
        }
        if (isMonoAtomic()) {
            String basicSmiles = basicSmiles();
            try {
                int atno = MolImporter.importMol(basicSmiles, "smiles").getAtom(0).getAtno();
                int col = PeriodicSystem.getColumn(atno);
                return col >= 13 && col <= 17;
            } catch (MolFormatException e) {
                throw new RuntimeException(e);
            }
        }
        return super.acceptsAne();
    }

    @Override
    public void generate() {
        // A bare "quinol" with no suffix and no parent is given a fixed structure. This must
        // happen before parseOptions so that the options act on the new molecule.
        if (is("quinol") && suffixCount() == 0 && !hasParent()) {
            resetValue("Oc1ccc(O)cc1 |$;1;2;3;4;;5;6$|");
        }
        parseOptions();
        checkValidity();
        super.generate();
    }

    private void checkValidity() {
        // A bare "phen" without any suffix cannot be built and is rejected before generation.
        if (is("phen") && suffixCount() == 0) {
            throw new RuntimeException("phen");
        }
    }

    @Override
    public boolean isSeparate() {
        // The checks run in order, so the ammonium, nitrite and marker cases win even when
        // substituents exist; once substituents are present, the metal test is skipped.
        if (is("ammonium") && spaceSeparated) {
            return true;
        }
        if (is("nitrite")) {
            return true;
        }
        if (subOrSeparate && spaceSeparated) {
            return true;
        }
        if (substituents != null) {
            return false;
        }
        if (isDisconnectedMetal()) {
            return true;
        }
        return false;
    }

    /**
     * Only a single metal atom counts, and only if it carries a charge or the token has an "ion"
     * suffix.
     */
    private boolean isDisconnectedMetal() {
        Molecule m = getParentMol();
        if (m.getAtomCount() == 1) {
            MolAtom a = m.getAtom(0);
            if ((a.getCharge() != 0 || hasSuffixName("ion")) && PeriodicSystem.isMetal(a.getAtno())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isSeparateFragment() {
        return separateFragment;
    }
    
    @Override
    public boolean isSubstituentOrSeparate() {
        if (subOrSeparate) {
            return true;
        }
        return super.isSubstituentOrSeparate();
    }
        
    @Override
    public void connectToParent(Str parent) {
        // A substituent that bonds twice needs exactly two parent locants. It bonds from its
        // end1/end2 atoms when an end2 locant exists, otherwise twice from its radical atom. An
        // error is thrown if two different parent locants name the same atom.
        if (connectsTwiceToParent()) {
            if (locantInParent != null && locantInParent.size() == 2) {
                Molecule m = getMol();
                MolAtom rad1, rad2;
                if (hasLocant(SpecialLocant.end2)) {
                    rad1 = getAtom(SpecialLocant.end1);
                    rad2 = getAtom(SpecialLocant.end2);
                } else {
                    rad1 = rad2 = getRadical();
                }
                Molecule parentM = parent.getMol();
                fuseCleared(parentM, m);
                Locant l0 = locantInParent.getLocant(0);
                Locant l1 = locantInParent.getLocant(1);
                MolAtom connectionPoint0 = parent.getAtom(l0);
                MolAtom connectionPoint1 = parent.getAtom(l1);
                if (connectionPoint0 == connectionPoint1 && !l0.equals(l1)) {
                    throw new RuntimeException("Invalid ring creation using end1/2");
                }
                parentM.add(new MolBond(rad1, connectionPoint0));
                parentM.add(new MolBond(rad2, connectionPoint1));
                return;
            } else if (hasLocant(SpecialLocant.end2)) {
                throw new RuntimeException("Invalid end1/2");
            }
        }
        // An unmodified carbonyl marks its first atom with the "merge" property before connecting.
        if (is("carbonyl") && !isModified()) {
            getMol().getAtom(0).putProperty("merge", Boolean.TRUE);
        }
        // Boc or Fmoc with no explicit locant attaches to the parent's single substitutable
        // nitrogen (atomic number 7); if there is none, normal connection is used.
        if (locantInParent == null && isAmineProtectingGroup()) {
            MolAtom amine = parent.getSingleSubsituable(7);
            if (amine != null) {
                parent.connect(this, amine);
                return;
            }
        }
        super.connectToParent(parent);
    }

    private boolean isAmineProtectingGroup() {
        return is("boc") || is("fmoc");
    }

    private void parseOptions() {
        if (options == null) {
            return;
        }
        // Options are tab separated, each as "key:value" split at the first colon; a key without a
        // colon gets a null value.
        String[] options = TextUtils.split(this.options, '\t');
        for (String option : options) {
            String[] parts = TextUtils.splitFirst(option, ':');
            assert parts != null : "Wrong option format: " + option;
            // interned so that handleOption can compare keys by reference
            String key = parts[0].trim().intern();
            String value = parts.length == 1 ? null : parts[1].trim();
            handleOption(key, value);
        }
    }

    /**
     * Keys are compared by reference, so they must come interned from parseOptions; any key that
     * is not handled throws.
     */
    private void handleOption(String key, String value) {
        if (key == "Hydrogens") {
            // The default hydrogen is placed only when no hydrogen has been added yet.
            if (hydroCount() == 0) {
                Locant defaultHydrogen = parseLocant(value);
                MolAtom a = getAtom(defaultHydrogen);
                hydrogenize(a, 1);
            }
            return;
        }
        if (key == "AtomsToReplace") {
            // Entries look like "N@2": the element symbol, then the locant. Stored bracketed
            // locants replace the written ones, in order, only when their count matches the entry
            // count, and they are then cleared.
            String[] entries = TextUtils.split(value, ' ');
            ArrayList<Locant> locants;
            if (locantsBefore != null && locantsBefore.size() == entries.length) {
                locants = locantsBefore.getLocantsList();
                locantsBefore = null;
            } else {
                locants = null;
            }
            for (String entry : entries) {
                String[] e = TextUtils.split(entry, '@');
                String atom = e[0];
                Locant locant;
                if (locants != null) {
                    locant = locants.remove(0);
                } else {
                    locant = parseLocant(e[1]);
                }
                MolAtom a = getAtom(locant);
                changeAtom(a, PeriodicSystem.getAtomicNumber(atom));
                a.valenceCheck();
            }
            return;
        }
        if (key == "Substituent") {
            // Entries look like "=O@3": the SMILES of the substituent, then the locant, with a
            // leading "=" for a double bond. Xylene locants are read as ortho/meta/para before
            // expandOMP grows them to the entry count, and they replace the written locants only
            // if the counts then match.
            String[] entries = TextUtils.split(value, ' ');
            ArrayList<Locant> locants = null;
            if (locantsBefore != null) {
                if (is("xylene")) {
                    locantsBefore.isOrthoMetaPara = true;
                }
                locantsBefore = locantsBefore.expandOMP(entries.length);
                if (locantsBefore.size() == entries.length) {
                    locants = locantsBefore.getLocantsList();
                    locantsBefore = null;
                }
            }
            for (String entry : entries) {
                String[] e = TextUtils.split(entry, '@');
                String subSmiles = e[0];
                Locant locant;
                if (locants != null) {
                    locant = locants.remove(0);
                } else {
                    locant = parseLocant(e[1]);
                }
                MolAtom root = getAtom(locant);
                int bondType = 1;
                if (subSmiles.startsWith("=")) {
                    bondType = 2;
                    subSmiles = subSmiles.substring(1);
                }
                Molecule sub;
                try {
                    // Putting a space before "|$" lets the label block be read as CXSMILES.
                    sub = MolImporter.importMol(subSmiles.replace("|$", " |$"), "cxsmiles");
                } catch (MolFormatException e1) {
                    throw new RuntimeException(e1);
                }
                // The substituent is fused into the parent molecule first, then its first atom is
                // bonded to the root atom, and its labelled atoms are registered so that their
                // locants can be found later.
                getParentMol().fuse(sub);
                addBond(root, sub.getAtom(0), bondType, new StructureToken(subSmiles, subSmiles));
                for (MolAtom a : sub.getAtomArray()) {
                    if (a.getAliasstr() == null) {
                        a.setAliasstr(a.getExtraLabel());
                    }
                    if (getLocant(a) != null) {
                        registerLocants(a);
                    }
                }
            }
            return;
        }
        if (key == "Stereo") {
            // Entries look like "3R": parseStereo uses the last character as the stereo mark and
            // the rest as the locant.
            defaultStereos = parseStereos(value);
            return;
        }
        if (key == "StereoD") {
            // StereoD sets the default stereo to 4 and StereoL sets it to 3; getDefaultStereo
            // returns the value.
            defaultStereo = 4;
            return;
        }
        if (key == "StereoL") {
            defaultStereo = 3;
            return;
        }
        // Nothing is done here because isChain reads the "Chain" option from the raw options text.
        if (key == "Chain") {
            return;
        }
        if (key == "DoubleBonds") {
            // Each bond locant must point to an existing single bond, which is made double; a
            // missing or non-single bond throws. Stored bracketed locants are used instead when
            // their count matches.
            String[] locs = TextUtils.split(value, ' ');
            LocantList doubleBonds;
            if (locantsBefore != null && locantsBefore.size() == locs.length) {
                doubleBonds = locantsBefore;
                locantsBefore = null;
            } else {
                doubleBonds = new LocantList();
                for (String loc : locs) {
                    doubleBonds.addLocant(parseLocant(loc));
                }
            }
            for (Locant doubleBond : doubleBonds.getLocantsList()) {
                MolBond b = getBond(doubleBond);
                if (b == null) {
                    throw new RuntimeException("Double bond not found: " + doubleBond);
                }
                if (b.getType() != 1) {
                    throw new RuntimeException("Wanted to set double bond when type is " + b.getType());
                }
                b.setType(2);
            }
            return;
        }
        throw new RuntimeException("Unhandled structure option: " + key);
    }

    private LocantList parseStereos(String value) {
        LocantList res = new LocantList();
        String[] locs = TextUtils.split(value, ' ');
        for (String loc : locs) {
            res.tryAddLocant(parseStereo(loc));
        }
        return res;
    }

    /**
     * Assumes a non-empty entry; the last character is the stereo mark and the rest is parsed as
     * the locant.
     */
    private Locant parseStereo(String loc) {
        char stereo = loc.charAt(loc.length() - 1);
        loc = loc.substring(0, loc.length() - 1);
        Locant l = parseLocant(loc);
        return new StereoNumber(l, stereo);
    }

    @Override
    public boolean consumeAtom(Str atom, boolean lonely) {
        String a = atom.getValue();
        // Only single-character atom values such as "S" are taken in, to replace an oxygen.
        if (a.length() != 1) {
            return false;
        }
        if (is("phen")) {
            Suffix ol = getSuffix("ol");
            if (ol != null) {
                ol.setValue(a);
                return true;
            }
        }
        // Anisole, benzoic acid and acetic acid switch to fixed sulfur forms and add the atom's
        // name as a prefix to the name.
        if (is("anisole")) {
            name = atom.getName() + name;
            smiles = "CSC1=CC=CC=C1 |$1;;;2;3;4;5;6$|";
            return true;
        }
        if (is("benzoic acid")) {
            name = atom.getName() + name;
            smiles = "c1(C(S)=O)ccccc1 |$0;;ester;;2;3;4;5;6;$|";
            return true;
        }
        if (is("acetic acid")) {
            name = atom.getName() + name;
            smiles = "CC(S)=O |$2,defCon,alpha;;ester;$|";
            return true;
        }
        // An "oyl" suffix takes the replacement atom before the structure itself does, and then an
        // "amide" suffix does; both are tried before the SMILES.
        Suffix oyl = getSuffix("oyl");
        if (oyl != null) {
            oyl.setName(atom.getName() + oyl.getName());
            oyl.setValue(oyl.getValue().replace("=O", "=" + a));
            return true;
        }
        Suffix amide = getSuffix("amide");
        if (amide != null) {
            return amide.consumeAtom(atom);
        }
        // Only the first "=O" in the SMILES is replaced, then the first "O=", and only then the
        // option text, so for "CC(=O)C" with "S" the result is "CC(=S)C".
        if (smiles.contains("=O")) {
            smiles = smiles.replaceFirst("=O", "=" + a);
            return true;
        }
        if (smiles.contains("O=")) {
            smiles = smiles.replaceFirst("O=", a + "=");
            return true;
        }
        if (options != null) {
            if (options.contains("=O")) {
                options = options.replaceFirst("=O", "=" + a);
                return true;
            }
            if (options.contains("O=")) {
                options = options.replaceFirst("O=", a + "=");
                return true;
            }
        }
        return super.consumeAtom(atom, lonely);
    }
    
    /**
     * Current SMILES, which may end with a CXSMILES label block; setValue, resetValue,
     * replaceLastO and consumeAtom all rewrite it.
     */
    private String smiles;
    /**
     * Raw option text after the first tab of the entry, or null when there are no options;
     * parseOptions, hasDefaultLocants, isChain and consumeAtom read it.
     */
    private String options;
    private boolean separateFragment = false;
    private boolean subOrSeparate = false;
    private boolean isParentOnly;
    /**
     * Filled from the "Stereo" option and returned by getStereos unless stereos were set on the
     * token.
     */
    LocantList defaultStereos;
    /**
     * Set from StereoD or StereoL, and left at 0 when neither option is present.
     */
    protected int defaultStereo;
}
