/*
 * Turns a molecule into a name, and reuses the same structural analysis to number its atoms.
 * getName sets up a fresh State for each call, then getNameCore checks the dictionary and CAS
 * options, prepares and checks the molecule, splits it into parts through analyse, and builds a
 * Compound name. The stereo marker helpers keep per-group suffixes in that State. Their "all
 * relative" and "all racemic" checks give the whole name its rel- or rac- prefix. getNumbering
 * replaces the current State with an IUPAC one and copies each part's best numbering into an array
 * indexed by atom.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NamingCentral {
    
    /**
     * Returns true when every atom with nonzero chirality has stereo group type 2 and all of those
     * atoms share one group number. It also returns true when there are no such atoms at all.
     */
    static boolean isAllRelativeStereo() {
        Molecule g = SubmoleculeBuilder.globalMolecule();
        Integer stereoGroup = null;
        // Walks the atom indices downward, from getAtomCount() - 1 to 0.
        for (int i = g.getAtomCount(); --i >= 0;) {
            MolAtom a = g.getAtom(i);
            if (Chem.getChirality(a) == 0) {
                continue;
            }
            if (a.getStereoGroupType() != 2) {
                return false;
            }
            if (stereoGroup == null) {
                stereoGroup = a.getStereoGroupNumber();
            } else {
                if (stereoGroup != a.getStereoGroupNumber()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Same test as isAllRelativeStereo, but for stereo group type 3.
     */
    static boolean isAllRacemicStereo() {
        Molecule g = SubmoleculeBuilder.globalMolecule();
        Integer stereoGroup = null;
        for (int i = g.getAtomCount(); --i >= 0;) {
            MolAtom a = g.getAtom(i);
            if (Chem.getChirality(a) == 0) {
                continue;
            }
            if (a.getStereoGroupType() != 3) {
                return false;
            }
            if (stereoGroup == null) {
                stereoGroup = a.getStereoGroupNumber();
            } else {
                if (stereoGroup != a.getStereoGroupNumber()) {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * This method is stateful: markers are assigned per stereo group in order of first use.
     *
     * @param stereoGroupNumber relative stereo group number
     * @param stereo stereo descriptor of the atom
     * @return "" for group 0, otherwise the stereo letter followed by the group's stars ("R*", "S**", ...)
     */
    static String getRelativeStereoMarker(int stereoGroupNumber, int stereo) {
        if (stereoGroupNumber == 0) {
            return "";
        }
        // The marker map lives in the current State, so group numbering restarts with each getName
        // call.
        State state = State.getState();
        if (state.relativeStereoMarkers == null) {
            state.relativeStereoMarkers = new HashMap<>();
        }
        String res = state.relativeStereoMarkers.get(stereoGroupNumber);
        // swapStereoLetter throws if this first character is not R, S, r or s.
        char stereoChar = Chem.stereoDescriptorString(stereo).charAt(0);
        if (res == null) {
            // The first group seen gets one star, the next new group two, and so on, because the
            // count is the map size plus one.
            int stars = state.relativeStereoMarkers.size() + 1;
            res = "";
            for (int i = 0; i < stars; i++) {
                res += "*";
            }
            // Recording "-swap" for a group whose first atom is S flips that group's letters. For
            // example, if the second group is first met as S, it stores "**-swap", and that call
            // returns "R**".
            if (stereoChar == 'S' || stereoChar == 's') {
                res += "-swap";
            }
            state.relativeStereoMarkers.put(stereoGroupNumber, res);
        }
        if (res.endsWith("-swap")) {
            res= res.substring(0, res.length() - 5);
            stereoChar = swapStereoLetter(stereoChar);
        }
        
        // When every stereocentre is in one relative group, the name gets the "rel-" prefix
        // instead, so only the letter is returned.
        if (isAllRelativeStereo()) {
            // No prefix
            return String.valueOf(stereoChar);
        }
        
        res = stereoChar + res;
        
        return res;
    }
    
    static String getRacemicStereoMarker(int stereoGroupNumber, int stereo) {
        if (stereoGroupNumber == 0) {
            return "";
        }
        State state = State.getState();
        if (state.racemicStereoMarkers == null) {
            state.racemicStereoMarkers = new HashMap<>();
        }
        String res = state.racemicStereoMarkers.get(stereoGroupNumber);
        char stereoChar = Chem.stereoDescriptorString(stereo).charAt(0);
        if (res == null) {
            // Unlike the relative case, the first group gets no ampersands, the second gets "&",
            // and so on.
            int extra = state.racemicStereoMarkers.size();
            res = "";
            for (int i = 0; i < extra; i++) {
                res += "&";
            }
            if (stereoChar == 'S' || stereoChar == 's') {
                res += "-swap";
            }
            state.racemicStereoMarkers.put(stereoGroupNumber, res);
        }
        if (res.endsWith("-swap")) {
            res= res.substring(0, res.length() - 5);
            stereoChar = swapStereoLetter(stereoChar);
        }
        
        // When every stereocentre is in one racemic group, getNameCore adds "rac-" instead, so
        // only the letter is returned.
        if (isAllRacemicStereo()) {
            // No prefix
            return String.valueOf(stereoChar);
        }
        
        // Produces the letter pair followed by the group's ampersands. For example, the first
        // group seen as R gives "RS", and a second group first seen as S gives "RS&" after the
        // swap.
        res = stereoChar + "" + swapStereoLetter(stereoChar) + res;
        
        return res;
    }
    
    private static char swapStereoLetter(char stereo) {
        switch (stereo) {
        case 'R':
            return 'S';
        case 'S':
            return 'R';
        case 'r':
            return 's';
        case 's':
            return 'r';
        default:
            throw new RuntimeException("Unexpected stereo descriptor: " + stereo);
        }
        
    }

    /**
     * A non-null reaction name is returned at once, with no State set up and no Japanese
     * translation.
     */
    String getName(Molecule m, S2NOptions options) throws IUPACNamer.Error {
        String reactionName = ReactionNamer.getName(m, options);
        if (reactionName != null) {
            return reactionName;
        }
        // Each call installs a new State, which drops any stereo markers left over from an earlier
        // call.
        State state = new State(options);
        State.setState(state);
        String name = getNameCore(m);
        if (options.language == S2NOptions.Language.Japanese) {
            name = En2Ja.translate(name, false);
        }
        return name;
    }

    String getNameCore(Molecule m) throws IUPACNamer.Error {
        S2NOptions options = State.getOptions();
        // if options.common, return the common name
        if (options.common) {
            return TraditionalDictionaryFromStructure.getTraditionalName(m);
        }
        // if options.singleCasNumber, return a single CAS number
        if (options.singleCasNumber) {
            return CASNumberFromStructure.get(m, true);
        }
        // if options.casNumber, return all CAS numbers
        if (options.casNumber) {
            return CASNumberFromStructure.get(m, false);
        }
        // The dictionary and CAS options above are handled before this point, so an empty molecule
        // only reaches here when none of them is set.
        if (m.getAtomCount() == 0) {
            return "";
        }
        try {
            // m is reassigned here, so the fallback below works on the prepared molecule whenever
            // the failure happens after this line.
            m = Canonicalizer.prepareForS2N(m);
            checkSupport(m);
            Compound compound = new Compound(analyse(m));
            String res = compound.getName();
            // TODO hack (to handle all relative or all racemic stereo)
            if (State.getState().relativeStereoMarkers != null && isAllRelativeStereo()) {
                res = "rel-" + res;
            } else if (State.getState().racemicStereoMarkers != null && isAllRacemicStereo()) {
                res = "rac-" + res;
            }
            return res;
        } catch (RuntimeException e) {
            // Unless noDict is set, a runtime failure falls back to a dictionary lookup by SMILES.
            // Without a match, the failure is wrapped in IUPACNamer.Error.
            if (!options.noDict) {
                String name = nameFromSmiles(m);
                if (name != null) {
                    return name;
                }
            }
            throw new IUPACNamer.Error(e);
        } catch (Error e) {
            try {
                // Rethrow an Error of the same type with the molecule's SMILES in the message;
                // if that type can't be constructed, the original is rethrown.
                throw (Error) e.getClass().getConstructor(String.class, Throwable.class)
                            .newInstance("java.lang.Error thrown while generating name for "
                            + Util.getDictionarySmiles(m), e);
            } catch (InstantiationException e1) {
                throw e;
            } catch (IllegalAccessException e1) {
                throw e;
            } catch (InvocationTargetException e1) {
                throw e;
            } catch (NoSuchMethodException e1) {
                throw e;
            }
        }
    }

    /**
     * Clears the molecule's extra labels in place before making the SMILES, then takes the first
     * dictionary name. It returns null when the dictionary has no list for that SMILES.
     */
    static String nameFromSmiles(Molecule m) {
        m.clearExtraLabels();
        String smiles = Util.getDictionarySmiles(m);
        List<String> names = beldetia.naming.n2s.Dictionary.getTraditionalDict().smilesToNames(smiles);
        String name = names == null ? null : names.get(0);
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(smiles + " -> " + name);
        }
        return name;
    }

    /**
     * Throw an UnsupportedError if the molecule uses unsupported features.
     */
    void checkSupport(Molecule m) {
        // Atoms with a radical and atoms with atomic number 138 are counted together, so a second
        // such atom throws. Any link node throws at once.
        boolean foundRadical = false;
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (a.getRadicalCount() > 0 || a.getAtno() == 138) {
                if (foundRadical) {
                    throw new IUPACNamer.UnsupportedError("Multiple radicals and attachment points are not supported");
                }
                foundRadical = true;
            }
            if (a.isLinkNode()) {
                throw new IUPACNamer.UnsupportedError("Link nodes are not supported");
            }
        }
    }
    
    /**
     * Used by unit tests.
     */
    static Part[] analyseForUnitTesting(Molecule m) {
        State.setStateWithOptions(new S2NOptions());
        return analyse(m);
    }

    /**
     * Expects a State already installed, as getName and the other callers here do. It records the
     * molecule and its analyser in that State before analysing.
     */
    static Part[] analyse(Molecule m) {
        State state = State.getState();
        state.globalMolecule = m;
        state.topologyAnalyser = new TopologyAnalyser(m);
        return state.topologyAnalyser.analyse();
    }
    
    /**
     * Rewrites systematic names to retained ones (formic acid, acetic acid, benzoyl, ...).
     */
    static String rewrite(String name, boolean entireName) {
        // Plain substring replacement in this order. "methanoic acid" has to go first, because
        // "ethanoic acid" is inside it. Swapped, "methanoic acid" would become "macetic acid". The
        // same holds for the methano/ethano pairs below.
        name = name.replace("methanoic acid", "formic acid");
        name = name.replace("ethanoic acid", "acetic acid");
        name = name.replace("methanoate", "formate");
        name = name.replace("ethanoate", "acetate");
        name = name.replace("methanamid", "formamid");
        name = name.replace("ethanamid", "acetamid");
        name = name.replace("methanenitrile", "formonitrile");
        name = name.replace("ethanenitrile", "acetonitrile");
        name = name.replace("methanehydrazid", "formohydrazid");
        name = name.replace("ethanehydrazid", "acetohydrazid");
        name = name.replace("methanal", "formaldehyde");
        name = name.replace("ethanal", "acetaldehyde");
        name = name.replace("phenylcarbonyl", "benzoyl");
        name = name.replace("benzenecarbonyl", "benzoyl");
        name = name.replace("benzene-1-carbonyl", "benzoyl");
        name = name.replace("-1,4-oxazine", "-oxazine");
        name = name.replace("2λ⁵-triaz-1-en-2-yn-1-ide", "azide");
        // With traditionalGroups set, phthalate and succinamide are also used.
        if (State.getOptions().traditionalGroups) {
            name = rewriteTraditional(name);
        }
        // A retained full name, when RetainedFullName finds one, takes the place of the rewritten
        // name.
        String traditionalName = RetainedFullName.get(name, entireName);
        if (traditionalName != null) {
            return traditionalName;
        }
        return name;
    }

    /**
     * Rewrites systematic names to traditional ones (phthalate, succinamide).
     */
    static String rewriteTraditional(String name) {
        name = name.replace("benzene-1,2-dicarboxylate", "phthalate");
        name = name.replace("butanediamide", "succinamide");
        return name;
    }

    /**
     * Returns the numbering for the given molecule or null if it cannot be determined. */
    static int[] getNumbering(Molecule m) {
        return getNumbering(m, false);
    }
    
    /**
     * Returns the numbering for the given molecule or null if it cannot be determined.
     * If <code>onlyFused</code> is true request to only calculate numbering for fused ring systems. Returns null in this case if molecule has non fused structural units. */
    public static int[] getNumbering(Molecule m, boolean onlyFused) {
        // Installs a new IUPAC State flagged as numbering-only and as a foreign call. This
        // replaces any State a caller had set.
        IUPACNamer.checkLicense(null);
        State.setStateWithOptions(S2NOptions.IUPAC());
        State.getState().numberingOnly = true;
        State.getState().fusedNumberingOnly = onlyFused;
        State.getState().foreignCall = true;
        Part[] parts = analyse(m);
        // With onlyFused, a single part that is not a GeneralFusedRingSystem makes the whole
        // result null.
        if (onlyFused) {
            // check for non fused ring systems
            for (Part p : parts) {
                if (!(p instanceof GeneralFusedRingSystem)) {
                    return null;
                }
            }
        }
        boolean somethingWorked = false; // true if at least one part was numbered
        // Indexed by the molecule's atom index. Atoms that no part numbers keep the value 0.
        int[] res = new int[m.getAtomCount()];
        for (int p = parts.length; --p >= 0;) {
            if (setAtomNumbering(parts[p], res)) {
                somethingWorked = true;
            }
        }
        if (somethingWorked) {
            return res;
        } else {
            return null;
        }
    }

    /**
     * A SimplePart is numbered directly. For a SubstituablePart, each substituent is visited, and
     * the result is true if any branch reports work.
     */
    private static boolean setAtomNumbering(Part p, int[] globalNumbering) {
        boolean somethingDone = false;
        if (p instanceof SimplePart) {
            somethingDone |= setAtomNumbering((SimplePart) p, globalNumbering);
        }
        if (p instanceof SubstituablePart) {
            SubstituablePart part = (SubstituablePart)p;
            for (Part sub: part.getSubstituents()) {
                somethingDone |= setAtomNumbering(sub, globalNumbering);
            }
        }
        return somethingDone;
    }

    private static boolean setAtomNumbering(SimplePart part, int[] globalNumbering) {
        // Takes the second entry of the first best candidate, which the comparator also reads as
        // the numbering, and writes each part atom's number at that atom's global index.
        int[][][] numberings = part.bestNumberings(true);
        if (numberings != null && numberings.length != 0) {
            int[] numbering = numberings[0][1];
            if (numbering != null) {
                for (int i = part.getAtomCount(); --i >= 0;) {
                    MolAtom a = part.getAtom(i);
                    globalNumbering[SubmoleculeBuilder.indexOf(a)] = numbering[i];
                }
            }
        }
        // Substituents are numbered as well, but their results are not used.
        for (Part sub: part.getSubstituents()) {
            setAtomNumbering(sub, globalNumbering);
        }
        // Returns true even when no numbering was found. So any SimplePart makes getNumbering
        // return an array, not null.
        return true;
    }

    /**
     * Number a molecule using the rules we use in generating a name.
     *
     * @return true if a numbering is available, false otherwise
     */
    public static boolean numberMolecule(Molecule m, boolean asAlias) {
        // This call replaces the current State, as getNumbering does.
        int[] numbering = getNumbering(m);
        if (numbering == null) {
            return false;
        }
        // Each number is turned into text by Util.locant and written either as the atom's alias or
        // as its extra label, as asAlias selects.
        for (int i = numbering.length; --i >= 0;) {
            String locant = Util.locant(numbering[i]);
            MolAtom a = m.getAtom(i);
            if (asAlias) {
                a.setAliasstr(locant);
            } else {
                a.setExtraLabel(locant);
            }
        }
        return true;
    }

    /**
     * Used only by nameFromSmiles, to trace lookups at FINEST level.
     */
    private static final Logger logger = LoggingUtil.getLogger(NamingCentral.class);
}
