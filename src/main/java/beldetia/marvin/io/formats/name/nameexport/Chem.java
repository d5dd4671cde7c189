package beldetia.marvin.io.formats.name.nameexport;

import beldetia.calculations.clean.Cleaner;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;

import java.util.HashMap;

/**
 * Element and nomenclature tables, and the analysis of single atoms.
 * <p>
 * Shared by structure to name (this package) and name to structure.
 * Methods whose name says "real" work on the atom of the original
 * (global) molecule: the copies held by the parts have lost their
 * outer bonds and got implicit hydrogens instead.
 */
public class Chem {

    /** No chirality. */
    public static final int CHIRALITY_NONE = 0;
    /** R (CIP). */
    public static final int CHIRALITY_R = 8;
    /** S (CIP). */
    public static final int CHIRALITY_S = 16;
    /** R or S: a stereocentre whose configuration is not given. */
    public static final int CHIRALITY_EITHER = CHIRALITY_R | CHIRALITY_S;
    /** r, pseudo-asymmetric. */
    public static final int CHIRALITY_PSEUDO_R = 32;
    /** s, pseudo-asymmetric. */
    public static final int CHIRALITY_PSEUDO_S = 64;
    /** P, axial chirality (as stored by Canonicalizer). */
    public static final int CHIRALITY_P = 128;
    /** M, axial chirality (as stored by Canonicalizer). */
    public static final int CHIRALITY_M = 256;

    /** Double bond without known stereo. */
    public static final int STEREO_UNDEFINED = 0;
    /** Trans (E) double bond, as stored by Canonicalizer. */
    public static final int STEREO_TRANS = 64;
    /** Cis (Z) double bond, as stored by Canonicalizer. */
    public static final int STEREO_CIS = 128;

    /**
     * Heteroatoms in decreasing seniority of their replacement ("a")
     * prefixes (P-15.4.3.4), then mercury.
     */
    private static final int[] SENIORITY_ORDER = {
        9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80
    };

    /**
     * Upper bound of {@link #seniority(int)}: ranked heteroatoms have
     * seniority 1 (least senior) to MAX_SENIORITY - 1 (fluorine).
     */
    public static final int MAX_SENIORITY = SENIORITY_ORDER.length + 1;

    /**
     * Elements in decreasing seniority as parents (P-41): N, P, ..., Tl,
     * O, S, Se, Te, the other elements, C, F, Cl, Br, I, H.
     */
    private static final int[] PARENT_ORDER = {
        7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 8, 16, 34, 52, -1, 6, 9, 17, 35, 53, 1
    };

    /** Substituent endings indexed by the bond type to the parent. */
    public static final String[] substituentEnding = {"", "yl", "ylidene", "ylidyne"};

    /**
     * The classes of the last cited heteroatom that choose the endings of
     * six-membered Hantzsch-Widman rings.
     */
    public enum HantzschWidmanGroup {
        /** -ine (unsaturated), -ane (saturated). */
        Group6A,
        /** -ine, -inane. */
        Group6B,
        /** -inine, -inane. */
        Group6C
    }

    private static final String[] UNITS = {
        "", "hen", "di", "tri", "tetra", "penta", "hexa", "hepta", "octa", "nona"
    };
    private static final String[] TENS = {
        "", "deca", "icosa", "triaconta", "tetraconta", "pentaconta", "hexaconta", "heptaconta", "octaconta",
        "nonaconta"
    };
    private static final String[] HUNDREDS = {
        "", "hecta", "dicta", "tricta", "tetracta", "pentacta", "hexacta", "heptacta", "octacta", "nonacta"
    };
    private static final String[] THOUSANDS = {
        "", "kilia", "dilia", "trilia", "tetralia", "pentalia", "hexalia", "heptalia", "octalia", "nonalia"
    };

    /** Replacement ("a") prefixes. */
    private static final HashMap<Integer, String> aPrefixes = new HashMap<Integer, String>();
    /** The elements of the Hantzsch-Widman system. */
    private static final int[] HANTZSCH_WIDMAN = {
        9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80, 6
    };
    /** Stems of homogeneous heteroatom chains: stem + "ne" names the parent hydride. */
    private static final HashMap<Integer, String> aSuffixes = new HashMap<Integer, String>();
    /** 'a' terms built from Latin names. */
    private static final HashMap<Integer, String> latinATerms = new HashMap<Integer, String>();
    /** Substituent prefixes built from Latin names. */
    private static final HashMap<String, String> latinSubstituents = new HashMap<String, String>();

    static {
        // Carbon has "carba" here so that Hantzsch-Widman names can cite it.
        String[] prefixes = {
            "5", "bora", "6", "carba", "7", "aza", "8", "oxa", "9", "fluora",
            "13", "alumina", "14", "sila", "15", "phospha", "16", "thia", "17", "chlora",
            "31", "galla", "32", "germa", "33", "arsa", "34", "selena", "35", "broma",
            "49", "indiga", "50", "stanna", "51", "stiba", "52", "tellura", "53", "ioda",
            "80", "mercura", "81", "thalla", "82", "plumba", "83", "bisma", "84", "polona", "85", "astata"
        };
        // Entries come in pairs, atomic number then term; an array of odd length would throw here.
        for (int i = 0; i < prefixes.length; i += 2) {
            aPrefixes.put(Integer.valueOf(prefixes[i]), prefixes[i + 1]);
        }
        String[] suffixes = {
            "5", "bora", "7", "aza", "8", "oxida", "13", "aluma", "14", "sila", "15", "phospha", "16", "sulfa",
            "31", "galla", "32", "germa", "33", "arsa", "34", "sela", "49", "indiga", "50", "stanna",
            "51", "stiba", "52", "tella", "81", "thalla", "82", "plumba", "83", "bismutha", "84", "pola"
        };
        for (int i = 0; i < suffixes.length; i += 2) {
            aSuffixes.put(Integer.valueOf(suffixes[i]), suffixes[i + 1]);
        }
        latinATerms.put(26, "ferra");
        latinATerms.put(29, "cupra");
        latinATerms.put(47, "argenta");
        latinATerms.put(79, "aura");
        latinATerms.put(25, "mangana");
        latinSubstituents.put("iron", "ferrio");
        latinSubstituents.put("copper", "cuprio");
        latinSubstituents.put("silver", "argentio");
        latinSubstituents.put("gold", "aurio");
        latinSubstituents.put("mercury", "mercurio");
        latinSubstituents.put("tin", "stannio");
        latinSubstituents.put("lead", "plumbio");
        latinSubstituents.put("antimony", "stibio");
        latinSubstituents.put("manganese", "manganio");
    }

    // ---------------------------------------------------------------- multipliers

    /**
     * The numerical term of a count: "mono", "di", "tri", "tetra", ...,
     * "undeca", "dodeca", "icosa", "henicosa", "docosa", ... (P-14.2.1).
     * @param n the count
     * @return the term with its final "a", "" for n &lt; 1
     */
    public static String greek(int n) {
        if (n < 1) {
            return "";
        }
        if (n == 1) {
            return "mono";
        }
        // numeral(1) would give "hen", so 1 is mapped to "mono" above.
        return numeral(n);
    }

    /**
     * The basic multiplying prefix of simple substituents and suffixes.
     * @param n the count
     * @return "" for 1, "di", "tri", "tetra", ...
     */
    public static String diMultiplier(int n) {
        if (n <= 1) {
            return "";
        }
        return numeral(n);
    }

    /**
     * The multiplying prefix of compound or complex entities.
     * @param n the count
     * @return "" for 1, "bis", "tris", "tetrakis", "pentakis", ...
     */
    public static String complexMultiplier(int n) {
        if (n <= 1) {
            return "";
        }
        if (n == 2) {
            return "bis";
        }
        if (n == 3) {
            return "tris";
        }
        // 4 gives "tetrakis", 5 gives "pentakis".
        return numeral(n) + "kis";
    }

    /**
     * The ring count prefix of von Baeyer names and of polyphenylenes.
     * @param n the count
     * @return "" for 1, "bi", "tri", "tetra", ...
     */
    public static String multiplier(int n) {
        if (n <= 1) {
            return "";
        }
        if (n == 2) {
            return "bi";
        }
        return numeral(n);
    }

    /**
     * @param n the number of carbon atoms
     * @return the name of the unbranched alkane: "methane", "ethane", ..., "heptane", "undecane", "icosane"
     */
    public static String carbonChainName(int n) {
        switch (n) {
            // 1 to 4 use retained names that the numerical terms don't build.
            case 1:
                return "methane";
            case 2:
                return "ethane";
            case 3:
                return "propane";
            case 4:
                return "butane";
            default:
                // Checked before numeral: 0 would make the stem "" and substring(0, -1) throw, and
                // negative n would index the tables with negative digits.
                if (n < 1) {
                    return "";
                }
                // The final "a" of the term becomes "ane": 5 gives "pentane", 11 "undecane", 20
                // "icosane", 21 "henicosane".
                String stem = numeral(n);
                return stem.substring(0, stem.length() - 1) + "ane";
        }
    }

    /**
     * The numerical term of n &gt;= 2.
     */
    private static String numeral(int n) {
        // Without this, 2 would come out as "do", the units form used only inside compounds such
        // as "dodeca".
        if (n == 2) {
            return "di";
        }
        // Each decimal place is looked up on its own, units first. 22 gives "do" + "cosa" =
        // "docosa", 21 gives "hen" + "icosa" = "henicosa", 35 gives "penta" + "triaconta", 111
        // gives "undeca" + "hecta". Only the four lowest places are read.
        StringBuilder res = new StringBuilder();
        int units = n % 10;
        int tens = n / 10 % 10;
        // A units and tens pair of 11 is "undeca", not "hendeca"; 111 and 1011 take it too.
        if (units == 1 && tens == 1) {
            res.append("undeca");
        } else {
            res.append(units == 2 ? "do" : UNITS[units]);
            if (tens == 2 && units >= 2) {
                res.append("cosa"); // docosa, tricosa, but henicosa
            } else {
                res.append(TENS[tens]);
            }
        }
        res.append(HUNDREDS[n / 100 % 10]);
        res.append(THOUSANDS[n / 1000 % 10]);
        return res.toString();
    }

    // ---------------------------------------------------------------- element names

    /**
     * The replacement ("a") prefix of an element.
     * @param atno the atomic number
     * @return e.g. "oxa", "aza", "sila", "chlora"; for other elements a
     *         term built from the element name
     */
    public static String aPrefixForAtom(int atno) {
        return aPrefixForAtom(atno, false, true);
    }

    /**
     * @param atno the atomic number
     * @param hantzschWidman the prefix is for a Hantzsch-Widman name
     * @return the replacement ("a") prefix, see {@link #aPrefixForAtom(int)}
     */
    public static String aPrefixForAtom(int atno, boolean hantzschWidman) {
        return aPrefixForAtom(atno, hantzschWidman, true);
    }

    /**
     * @param atno the atomic number
     * @param hantzschWidman accept only the elements of the Hantzsch-Widman
     *        system (and carbon)
     * @param anyElement build a prefix from the element name when there is
     *        no recommended one
     * @return the replacement ("a") prefix, or null if the element has none
     */
    public static String aPrefixForAtom(int atno, boolean hantzschWidman, boolean anyElement) {
        String res = aPrefixes.get(atno);
        // The Hantzsch-Widman filter applies only when no name-built term is wanted. It drops Po
        // and At, which have prefixes but aren't in HANTZSCH_WIDMAN. With anyElement true, the
        // hantzschWidman flag changes nothing.
        if (res != null && hantzschWidman && !anyElement && !contains(HANTZSCH_WIDMAN, atno)) {
            res = null;
        }
        // The order is recommended prefix, then Latin-based term (Fe, Cu, Ag, Au, Mn), then the
        // element name.
        if (res == null && anyElement) {
            res = latinATerms.get(atno);
            if (res == null) {
                res = aTermFromName(atno);
            }
        }
        return res;
    }

    /**
     * An 'a' term from the element name: titanium - titana, lithium - lithia, cobalt - cobalta.
     */
    private static String aTermFromName(int atno) {
        String name = PeriodicSystem.getName(atno);
        if (name == null) {
            return null;
        }
        name = name.toLowerCase();
        // "ium" must be tested before "um", which it also ends with; otherwise "titanium" would
        // give "titania". Columns up to 3, lanthanides excepted, keep the "i": lithium gives
        // "lithia", scandium "scandia".
        if (name.endsWith("ium")) {
            int column = PeriodicSystem.getColumn(atno);
            String stem = name.substring(0, name.length() - 3);
            return column <= 3 && !PeriodicSystem.isLanthanideMetal(atno) ? stem + "ia" : stem + "a";
        }
        // "platinum" gives "platina"; names ending in "en" drop it the same way.
        if (name.endsWith("um") || name.endsWith("en")) {
            return name.substring(0, name.length() - 2) + "a";
        }
        if (name.endsWith("ese")) {
            return name.substring(0, name.length() - 3) + "a";
        }
        // A final vowel is replaced by "a"; any other ending just gets "a" added, as in cobalt to
        // "cobalta".
        if (Util.isVowel(name.charAt(name.length() - 1))) {
            return name.substring(0, name.length() - 1) + "a";
        }
        return name + "a";
    }

    /**
     * The stem of homogeneous heteroatom chains ("tri" + "aza" + "ne").
     * @param atno the atomic number
     * @return e.g. "aza", "oxida", "sulfa", "sila"; null if the parent
     *         hydride is named after the element
     */
    public static String aSuffixForAtom(int atno) {
        return aSuffixes.get(atno);
    }

    /**
     * @param elementName the element name in lower case, e.g. "sodium"
     * @return its substituent prefix, e.g. "sodio", "cuprio"
     */
    public static String elementNameAsSubstituent(String elementName) {
        if (elementName == null) {
            return null;
        }
        // Latin-derived prefixes take precedence over the built ones.
        String res = latinSubstituents.get(elementName);
        if (res != null) {
            return res;
        }
        String stem = elementName;
        // As in aTermFromName, "ium" is tested before "um". sodium gives "sodio", chlorine
        // "chlorio", cobalt "cobaltio".
        if (stem.endsWith("ium")) {
            stem = stem.substring(0, stem.length() - 3);
        } else if (stem.endsWith("um")) {
            stem = stem.substring(0, stem.length() - 2);
        } else if (stem.endsWith("ine")) {
            stem = stem.substring(0, stem.length() - 3);
        } else if (Util.isVowel(stem.charAt(stem.length() - 1))) {
            stem = stem.substring(0, stem.length() - 1);
        }
        return stem + "io";
    }

    /**
     * @param count the number of free valences of an atom
     * @return "yl", "ylidene" or "ylidyne"
     */
    public static String ylSuffix(int count) {
        switch (count) {
            case 1:
                return "yl";
            case 2:
                return "ylidene";
            case 3:
                return "ylidyne";
            default:
                // suffix and effectiveRadicalCount cap the count at 3 before calling. A count of 0
                // or above 3 throws.
                throw new IUPACNamer.Failure("Unsupported number of free valences: " + count);
        }
    }

    // ---------------------------------------------------------------- element classes

    /**
     * @return whether the atom is F, Cl, Br, I or At
     */
    public static boolean isHalogen(MolAtom a) {
        return isHalogen(a.getAtno());
    }

    private static boolean isHalogen(int atno) {
        return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
    }

    /**
     * @return whether the element is O, S, Se, Te or Po
     */
    public static boolean isChalcogen(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84;
    }

    /**
     * The seniority of heteroatoms in replacement names and in the choice of
     * rings: F &gt; Cl &gt; Br &gt; I &gt; O &gt; S &gt; Se &gt; Te &gt; N &gt; P &gt; As &gt; Sb &gt;
     * Bi &gt; Si &gt; Ge &gt; Sn &gt; Pb &gt; B &gt; Al &gt; Ga &gt; In &gt; Tl &gt; Hg.
     * @param atno the atomic number
     * @return 1 .. MAX_SENIORITY - 1 for these elements (higher is more
     *         senior), 0 for carbon, -1 for the others
     */
    public static int seniority(int atno) {
        if (atno == 6) {
            return 0;
        }
        for (int i = 0; i < SENIORITY_ORDER.length; i++) {
            if (SENIORITY_ORDER[i] == atno) {
                // F at index 0 gives 23 (MAX_SENIORITY - 1); Hg, last, gives 1.
                return SENIORITY_ORDER.length - i;
            }
        }
        return -1;
    }

    /**
     * The seniority of an element in the choice of the parent (P-41):
     * N &gt; P &gt; As &gt; Sb &gt; Bi &gt; Si &gt; Ge &gt; Sn &gt; Pb &gt; B &gt; Al &gt; Ga &gt; In &gt;
     * Tl &gt; O &gt; S &gt; Se &gt; Te &gt; (other elements) &gt; C &gt; F &gt; Cl &gt; Br &gt; I &gt; H.
     * @param atno the atomic number
     * @return higher for more senior elements, 0 for hydrogen and special atoms
     */
    public static int parentSeniority(int atno) {
        int other = -1;
        for (int i = 0; i < PARENT_ORDER.length; i++) {
            if (PARENT_ORDER[i] == atno) {
                // N at index 0 gives 24, C gives 5, and H, last, gives 0.
                return PARENT_ORDER.length - 1 - i;
            }
            // The -1 entry is the rank of unlisted elements, 6, between Te (7) and C (5). For
            // unlisted elements the loop runs to the end, so it is always reached.
            if (PARENT_ORDER[i] == -1) {
                other = PARENT_ORDER.length - 1 - i;
            }
        }
        // Atomic numbers outside the periodic system (special atoms) rank 0, like hydrogen.
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
            return 0;
        }
        return other;
    }

    /**
     * @param atno the atomic number of the last cited heteroatom
     * @return its class for six-membered Hantzsch-Widman rings, null if none
     */
    public static HantzschWidmanGroup getHantzschWidmanGroup(int atno) {
        switch (atno) {
            case 8: case 16: case 34: case 52: case 83: case 80:
                return HantzschWidmanGroup.Group6A;
            case 7: case 14: case 32: case 50: case 82:
                return HantzschWidmanGroup.Group6B;
            case 5: case 9: case 17: case 35: case 53: case 15: case 33: case 51:
            case 13: case 31: case 49: case 81:
                return HantzschWidmanGroup.Group6C;
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- valences

    /**
     * The standard bonding number of main group elements (P-14.1.3), and
     * the usual valence of metals.
     * @param atno the atomic number
     * @return the valence, negative if unknown
     */
    public static int standardValence(int atno) {
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
            return -1;
        }
        switch (atno) {
            case 1: return 1;
            case 5: case 13: case 31: case 49: case 81: return 3;
            case 6: case 14: case 32: case 50: case 82: return 4;
            case 7: case 15: case 33: case 51: case 83: return 3;
            case 8: case 16: case 34: case 52: case 84: return 2;
            case 9: case 17: case 35: case 53: case 85: return 1;
            case 2: case 10: case 18: case 36: case 54: case 86: return 0;
            default:
                // Remaining elements go to metalValence, where -1 means unknown.
                return metalValence(atno, false);
        }
    }

    /**
     * @param atno the atomic number
     * @return the highest usual valence of the element, Integer.MAX_VALUE
     *         for special atoms
     */
    public static int maxValence(int atno) {
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
            // Special atoms get no limit, so any valence passes.
            return Integer.MAX_VALUE;
        }
        switch (atno) {
            case 1: case 9: return 1;
            case 2: case 10: case 18: return 0;
            case 5: case 13: case 31: case 49: case 81: return 3;
            case 6: case 14: case 32: case 50: case 82: return 4;
            case 7: case 15: case 33: case 51: case 83: return 5;
            case 8: return 2;
            case 16: case 34: case 52: case 84: return 6;
            case 17: case 35: case 53: case 85: return 3;
            case 36: return 2;
            case 54: case 86: return 8;
            default:
                int column = PeriodicSystem.getColumn(atno);
                // Columns 1 and 2 give their column number, and column 12 gives 2.
                if (column == 1 || column == 2 || column == 12) {
                    return column == 12 ? 2 : column;
                }
                // Actinides are tested before the lanthanide check, and remaining metals get 8.
                if (atno >= 89 && atno <= 103) {
                    return 6;
                }
                if (PeriodicSystem.isLanthanideMetal(atno)) {
                    return 4;
                }
                return 8;
        }
    }

    /**
     * @param atno the atomic number
     * @return the lowest usual valence (oxidation state of metals), -1 if unknown
     */
    public static int minValence(int atno) {
        if (atno < 1 || atno > PeriodicSystem.getElementCount()) {
            return -1;
        }
        // Metals give their lowest usual oxidation state, e.g. 2 for iron where standardValence
        // gives 3.
        if (PeriodicSystem.isMetal(atno)) {
            return metalValence(atno, true);
        }
        return standardValence(atno);
    }

    /**
     * The usual (or the lowest usual) oxidation state of a metal.
     */
    private static int metalValence(int atno, boolean lowest) {
        switch (atno) {
            // p-block metals
            case 13: return 3;
            case 31: return lowest ? 1 : 3;
            case 49: return lowest ? 1 : 3;
            case 81: return lowest ? 1 : 3;
            case 50: return lowest ? 2 : 4;
            case 82: return lowest ? 2 : 4;
            case 83: return 3;
            case 84: return lowest ? 2 : 4;
            // d-block
            case 21: case 39: case 57: case 89: return 3;
            case 22: return lowest ? 2 : 4;
            case 23: return lowest ? 2 : 5;
            case 24: return lowest ? 2 : 3;
            case 25: return 2;
            case 26: return lowest ? 2 : 3;
            case 27: case 28: return 2;
            case 29: return lowest ? 1 : 2;
            case 30: case 48: return 2;
            case 40: case 72: return 4;
            case 41: case 73: return lowest ? 3 : 5;
            case 42: case 74: return lowest ? 2 : 6;
            case 43: case 75: return lowest ? 3 : 7;
            case 44: return lowest ? 2 : 3;
            case 45: return lowest ? 1 : 3;
            case 46: case 78: return 2;
            case 47: return 1;
            case 76: return lowest ? 2 : 4;
            case 77: return lowest ? 1 : 3;
            case 79: return lowest ? 1 : 3;
            case 80: return lowest ? 1 : 2;
            // f-block
            case 62: case 63: case 70: return lowest ? 2 : 3;
            case 90: return 4;
            case 91: return lowest ? 4 : 5;
            case 92: return lowest ? 3 : 6;
            case 93: return lowest ? 3 : 5;
            case 94: return lowest ? 3 : 4;
            case 102: return 2;
            default:
                break;
        }
        // Without a table entry, alkali and alkaline earth metals take their column number,
        // lanthanides and actinides take 3, and the rest -1 (unknown).
        int column = PeriodicSystem.getColumn(atno);
        if (column == 1 || column == 2) {
            return column;
        }
        if (PeriodicSystem.isLanthanideMetal(atno) || atno >= 89 && atno <= 103) {
            return 3;
        }
        return -1;
    }

    // ---------------------------------------------------------------- atom analysis

    /**
     * @return the number of hydrogens of the atom: implicit and explicit
     */
    public static int getHCount(MolAtom a) {
        return a.getImplicitHcount() + a.getExplicitHcount();
    }

    /**
     * @return the number of hydrogens of the atom that are not isotopes
     */
    public static int getNonIsotopeHCount(MolAtom a) {
        int res = a.getImplicitHcount();
        // Implicit hydrogens all count. Explicit hydrogen ligands count only when their mass
        // number is 0, that is, none set.
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom h = a.getLigand(i);
            if (h.getAtno() == 1 && h.getMassno() == 0) {
                ++res;
            }
        }
        return res;
    }

    /**
     * The valence checked by name to structure: bond orders, hydrogens and
     * radical electrons, plus the charge (so N+ with four bonds gives 5 and
     * P- with six bonds gives 5).
     */
    public static int getValence(MolAtom a) {
        return a.getValence() + a.getRadicalCount() + a.getCharge();
    }

    /**
     * The bonding number of the atom in its neutral parent hydride: bond
     * orders, hydrogens and radical electrons of the original atom, less the
     * hydrons added ("ium", "uide") and plus those removed ("ylium", "ide")
     * by the charge. It is compared with {@link #standardValence(int)} to
     * decide the lambda convention.
     */
    public static int getRealValence(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        int v = a.getValence() + a.getRadicalCount();
        int charge = a.getCharge();
        if (charge == 0) {
            return v;
        }
        String s = ionicSuffix(a, charge);
        int n = Math.abs(charge);
        // ionicSuffix returns only string literals, so == finds them. A built string with the same
        // text would fall through to the last branch. "ium+ylium" means one hydron added and one
        // removed, so v stays as it is.
        if (s == "ium+ylium") {
            return v;
        } else if (s == "ium" || s == "uide") {
            // NH4+: v = 4 with "ium" gives 4 - 1 = 3, the standard bonding number of N, so no
            // lambda.
            return v - n;
        } else {
            // CH3+: v = 3 with "ylium" gives 3 + 1 = 4. CH3- with "ide" gives 4 too.
            return v + n;
        }
    }

    /**
     * @return whether the original atom needs the lambda convention
     */
    public static boolean hasNonStandardBondingNumber(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        int atno = a.getAtno();
        // Metals before column 13 never take the lambda convention.
        if (PeriodicSystem.isMetal(atno) && PeriodicSystem.getColumn(atno) < 13) {
            return false;
        }
        int std = standardValence(atno);
        // Elements with no known standard bonding number get no lambda either.
        if (std < 0) {
            return false;
        }
        return getRealValence(a) != std;
    }

    /**
     * The number of free valences of an atom.
     * @param a the atom (a part's copy or the original)
     * @param attachmentPoints count the bonds to attachment points (atom
     *        type 138) too
     * @return radical electrons, plus the attachment point bond orders
     */
    public static int radicalCount(MolAtom a, boolean attachmentPoints) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        int res = o.getRadicalCount();
        if (attachmentPoints) {
            // Attachment point bonds are read from whichever of the original and the copy has more
            // bonds, the original on a tie. When a is the original, both are the same atom.
            MolAtom owner = o.getBondCount() >= a.getBondCount() ? o : a;
            for (int i = owner.getBondCount(); --i >= 0;) {
                MolBond b = owner.getBond(i);
                if (b.getOtherAtom(owner).getAtno() == 138) {
                    int type = b.getType();
                    // Single, double and triple bonds count their order; any other bond type
                    // counts as 1.
                    res += type >= 1 && type <= 3 ? type : 1;
                }
            }
        }
        return res;
    }

    /**
     * @return the number of free valences usable as an index of
     *         {@link #substituentEnding}: {@link #radicalCount}, at most 3
     */
    public static int effectiveRadicalCount(MolAtom a, boolean attachmentPoints) {
        // Capped at 3 so the result always indexes substituentEnding (length 4); 0 selects the
        // empty ending.
        return Math.min(3, radicalCount(a, attachmentPoints));
    }

    /**
     * @return whether the atom carries radical electrons
     */
    public static boolean isRadical(MolAtom a) {
        return a != null && a.getRadicalCount() > 0;
    }

    /**
     * @return whether the original atom carries radical electrons
     */
    public static boolean isRealRadical(MolAtom a) {
        return a != null && isRadical(SubmoleculeBuilder.originalAtom(a));
    }

    /**
     * @return whether the original atom is in a ring
     */
    public static boolean isRingAtom(MolAtom a) {
        a = SubmoleculeBuilder.originalAtom(a);
        MoleculeGraph m = a.getParent();
        return m != null && m.isAtomInRing(a);
    }

    /**
     * @return whether the original atom is a neutral O, S, Se or Te with two
     *         single bonds and no hydrogen: the link of an ether or of its
     *         chalcogen analogues
     */
    public static boolean isEtherAnalog(MolAtom a) {
        // The element is read from the given atom; its identity matches the original.
        int atno = a.getAtno();
        if (atno != 8 && atno != 16 && atno != 34 && atno != 52) {
            return false;
        }
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        // Two bonds with valence 2 means both are single. Po is excluded here, unlike in
        // isChalcogen.
        return o.getCharge() == 0 && o.getRadicalCount() == 0 && getHCount(o) == 0 && o.getBondCount() == 2
            && o.getValence() == 2;
    }

    /**
     * @return the charge of the atom limited to -2..2: -2 double (or more)
     *         anion, -1 anion, 0 neutral, 1 cation, 2 double (or more) cation
     */
    public static int getIonicType(MolAtom a) {
        int charge = SubmoleculeBuilder.originalAtom(a).getCharge();
        return Math.max(-2, Math.min(2, charge));
    }

    /**
     * The charge suffix of an atom with its own charge.
     * @see #suffix(MolAtom, MolAtom, boolean, boolean, int)
     */
    public static String suffix(MolAtom a, MolAtom local, boolean radicals, boolean multiplied) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a != null ? a : local);
        return suffix(a, local, radicals, multiplied, o.getCharge());
    }

    /**
     * The suffix that expresses the charge (and the radicals) of an atom of
     * a parent hydride. The bonding number of the original atom compared
     * with the standard one tells hydron addition ("ium", "uide") from
     * removal ("ylium", "ide").
     * @param a the atom, mapped to the original atom
     * @param local the part's copy of the atom, used when a is null
     * @param radicals append the radical ending too ("yl", "ylidene",
     *        counting attachment points)
     * @param multiplied give the whole suffix of the charge ("diide");
     *        otherwise the suffix of one unit of charge, which callers repeat
     * @param charge the charge to express
     * @return without the flags the interned "ium", "ylium", "ide", "uide"
     *         or "ium+ylium" (two charges), null if none; with them an
     *         interned combination such as "ediide" (the "e" of the parent
     *         hydride is restored before a consonant), "iumyl", "yl"
     */
    public static String suffix(MolAtom a, MolAtom local, boolean radicals, boolean multiplied, int charge) {
        MolAtom atom = a != null ? a : local;
        MolAtom o = SubmoleculeBuilder.originalAtom(atom);
        String ionic = charge == 0 ? null : ionicSuffix(o, charge);
        if (!radicals && !multiplied) {
            return ionic;
        }
        String res = "";
        int n = Math.abs(charge);
        if (ionic != null) {
            // For a charge of 2 both the added and the removed hydron are named: "iumylium".
            if (ionic == "ium+ylium") {
                res = n == 2 ? "iumylium" : ionicSuffix(o, charge > 0 ? 1 : -1);
            } else if (!multiplied || n == 1) {
                res = ionic;
            } else {
                // Example: n = 2 with "ide" gives "e" + "di" + "ide" = "ediide". With n = 4,
                // "tetra" loses its final "a" before the vowel, giving "etetride".
                String mult = diMultiplier(n);
                if (Util.isVowel(ionic.charAt(0)) && mult.endsWith("a")) {
                    mult = mult.substring(0, mult.length() - 1);
                }
                res = "e" + mult + ionic;
            }
        }
        if (radicals) {
            int count = radicalCount(atom, true);
            if (count > 0) {
                // The final "e" is dropped before "yl", so "ide" with a radical gives "idyl",
                // while "ium" gives "iumyl". The count is capped at 3 because ylSuffix throws
                // above that.
                if (res.endsWith("e")) {
                    res = res.substring(0, res.length() - 1);
                }
                res += ylSuffix(Math.min(count, 3));
            }
        }
        // Interned so callers may compare with ==. An empty result becomes null, the same as for
        // no charge at all.
        return res.length() == 0 ? null : res.intern();
    }

    /**
     * The suffix of one unit of charge of the atom (see {@link #suffix}).
     */
    private static String ionicSuffix(MolAtom o, int charge) {
        // Every return here is a string literal. getRealValence and suffix compare the result with
        // ==, so it must stay so.
        int std = standardValence(o.getAtno());
        // With no standard bonding number, addition cannot be told from removal, so the sign alone
        // decides.
        if (std < 0) {
            return charge > 0 ? "ium" : "ide";
        }
        // hydrons missing from the parent hydride, beyond those replaced by radicals
        int missing = std - o.getValence() - o.getRadicalCount();
        if (charge > 0) {
            // A dication whose bonding number equals the standard one has gained one hydron and
            // lost one.
            if (missing == 0 && charge == 2) {
                return "ium+ylium";
            }
            return missing > 0 ? "ylium" : "ium";
        } else {
            return missing < 0 ? "uide" : "ide";
        }
    }

    // ---------------------------------------------------------------- stereo

    /**
     * @param a an atom (a part's copy or the original)
     * @return the chirality of the original atom: {@link #CHIRALITY_R},
     *         {@link #CHIRALITY_S} or {@link #CHIRALITY_NONE} (also for
     *         stereocentres without configuration), with the relative (2) or
     *         racemic (3) stereo group of the atom in the bits of {@link Stereo}
     */
    public static int getChirality(MolAtom a) {
        if (a == null) {
            return CHIRALITY_NONE;
        }
        a = SubmoleculeBuilder.originalAtom(a);
        MoleculeGraph m = a.getParent();
        if (m == null) {
            return CHIRALITY_NONE;
        }
        int i = m.indexOf(a);
        if (i < 0) {
            return CHIRALITY_NONE;
        }
        int chirality = m.getChirality(i);
        // CHIRALITY_EITHER has both bits and equals neither R nor S, so an unspecified centre
        // gives NONE. Stereo group types other than 2 and 3 keep the bare value.
        if (chirality == CHIRALITY_R || chirality == CHIRALITY_S) {
            int type = a.getStereoGroupType();
            return type == 2 || type == 3
                    ? chirality | Stereo.makeEnhancedStereo(a.getStereoGroupNumber(), type == 2) : chirality;
        }
        return CHIRALITY_NONE;
    }

    /**
     * Maps a chirality to the stereo descriptor code used in comparisons and
     * printed by {@link #stereoDescriptorString(int)}. Double bond stereo uses
     * the codes 0 (Z) and 1 (E) directly; lower codes are preferred for
     * lower locants (R before S, r before s, M before P).
     * @param chirality a CHIRALITY_XXX constant
     * @return the descriptor code, with the stereo group bits of the chirality
     */
    public static int chiralStereoConstant(int chirality) {
        return Stereo.setSimpleStereo(chirality, simpleStereoConstant(chirality));
    }

    private static int simpleStereoConstant(int chirality) {
        // Codes 0 and 1 are Z and E, so chiralities start at 2. Lower codes are preferred, so R, r
        // and M take the lower code of each pair.
        switch (Stereo.removeEnhancedStereo(chirality)) {
            case CHIRALITY_R:
                return 2;
            case CHIRALITY_S:
                return 3;
            case CHIRALITY_PSEUDO_R:
                return 4;
            case CHIRALITY_PSEUDO_S:
                return 5;
            case CHIRALITY_M:
                return 6;
            case CHIRALITY_P:
                return 7;
            default:
                throw new IUPACNamer.Failure("Unknown chirality: " + chirality);
        }
    }

    /**
     * @param descriptor a descriptor code of {@link #chiralStereoConstant(int)},
     *        or 0 (Z) / 1 (E) for double bonds
     * @return "Z", "E", "R", "S", "r", "s", "M" or "P", or the marker of the
     *         relative ("R*") or racemic ("RS") stereo group
     */
    public static String stereoDescriptorString(int descriptor) {
        // Stereo group bits are handled first; the switch sees only descriptors without them.
        if (Stereo.hasEnhancedStereo(descriptor)) {
            int group = Stereo.getStereoGroupNumber(descriptor);
            int stereo = Stereo.removeEnhancedStereo(descriptor);
            return Stereo.isRelativeStereoCenter(descriptor)
                    ? NamingCentral.getRelativeStereoMarker(group, stereo) : NamingCentral.getRacemicStereoMarker(group, stereo);
        }
        switch (descriptor) {
            case 0:
                return "Z";
            case 1:
                return "E";
            case 2:
                return "R";
            case 3:
                return "S";
            case 4:
                return "r";
            case 5:
                return "s";
            case 6:
                return "M";
            case 7:
                return "P";
            default:
                // Any other value is taken as a raw chirality and converted through
                // chiralStereoConstant. A chirality with no code, such as CHIRALITY_EITHER,
                // throws.
                return stereoDescriptorString(chiralStereoConstant(descriptor));
        }
    }

    /**
     * @param chirality a chirality value of MoleculeGraph.getChirality
     * @return R and S exchanged; other values unchanged
     */
    public static int reverseChirality(int chirality) {
        // The mask is 24: R (8) becomes S (16) and back, and other bits are kept. EITHER, with
        // both bits set, and NONE are returned unchanged.
        switch (chirality & CHIRALITY_EITHER) {
            case CHIRALITY_R:
                return (chirality & ~CHIRALITY_EITHER) | CHIRALITY_S;
            case CHIRALITY_S:
                return (chirality & ~CHIRALITY_EITHER) | CHIRALITY_R;
            default:
                return chirality;
        }
    }

    /**
     * @param upDown wedge flags of a bond (16 up, 32 down), or null
     * @return up and down exchanged
     */
    public static Integer reverseUpDown(Integer upDown) {
        if (upDown == null) {
            return null;
        }
        int value = upDown.intValue();
        // 48 is up (16) | down (32). With both or neither set, the same object is returned; other
        // bits are kept.
        switch (value & 48) {
            case 16:
                return Integer.valueOf((value & ~48) | 32);
            case 32:
                return Integer.valueOf((value & ~48) | 16);
            default:
                return upDown;
        }
    }

    /**
     * Gives 2D coordinates to a molecule that has none.
     */
    public static void cleanIfNeeded(Molecule m) {
        // Dimension 0 means no coordinates; existing 2D or 3D coordinates are kept.
        if (m.getDim() == 0) {
            Cleaner.clean(m, 2, null);
        }
    }

    private static boolean contains(int[] array, int value) {
        for (int v : array) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }
}
