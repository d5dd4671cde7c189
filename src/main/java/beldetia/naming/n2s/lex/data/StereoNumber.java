/*
 * Represents one stereo descriptor read from a name (R/S, r/s, E/Z, P/M, cis/trans, endo/exo, D/L
 * and the unknown forms) as a Locant. The inherited value field holds a STEREO_* code, and a
 * separate Locant holds the position the descriptor applies to. Constructors map the descriptor
 * letter or qualifier word to that code and set the bondstereo and cisTrans flags. Later code
 * reads these flags to tell bond stereo from atom stereo. getChirality and getStereoFlag turn the
 * code into the integers given to Molecule, and the static setChirality applies such an integer to
 * an atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * A stereo descriptor with an optional locant.
 */

public class StereoNumber extends Locant {

    /**
     * Shared instances, so changing one would affect every user of the constant; withLocant works
     * on a clone to avoid that.
     */
    public static final StereoNumber cis = new StereoNumber("cis");
    public static final StereoNumber trans = new StereoNumber("trans");
    public static final StereoNumber endo = new StereoNumber("endo");
    public static final StereoNumber exo = new StereoNumber("exo");

    /**
     * A null locant makes the char constructor use SimpleLocant.One and mark the descriptor empty,
     * so these print without a number.
     */
    public static final StereoNumber R = new StereoNumber(null, 'R');
    public static final StereoNumber S = new StereoNumber(null, 'S');

    public static final StereoNumber P = new StereoNumber(null, 'P');
    public static final StereoNumber M = new StereoNumber(null, 'M');

    public static final int STEREO_NOT_SET = -1;

    /**
     * R, S, r and s are distinct powers of two above 1, which leaves bit 0 free for the relative
     * flag in getChirality.
     */
    public static final int STEREO_R = 8;
    public static final int STEREO_S = 16;
    public static final int STEREO_RS = -42; // (R/S)
    public static final int STEREO_EZ = -43; // E/Z
    public static final int STEREO_P = -44;  // P
    public static final int STEREO_M = -45;  // M
    public static final int STEREO_RS_CHAR = 63; // "?" for (R/S)
    public static final int STEREO_EZ_CHAR = 8253;  // interrobang for (E/Z)

    /**
     * Pseudoasymmetric descriptor r.
     */
    public static final int STEREO_r = 32;

    /**
     * Pseudoasymmetric descriptor s.
     */
    public static final int STEREO_s = 64;

    /**
     * Used in alkene chemistry.
     */
    public static final int STEREO_E = 64;
    /**
     * Z and E equal the flags getStereoFlag returns for them.
     */
    public static final int STEREO_Z = 128;

    /**
     * Used in polycyclic chemistry (Von Baeyer nomenclature).
     */
    public static final int ENDO = 1;
    /**
     * ENDO, EXO and the D/L codes are small positives, distinct from every other code that
     * isStereoConstant accepts.
     */
    public static final int EXO = 2;

    /**
     * Used in saccharide chemistry.
     */
    public static final int STEREO_L = 3;
    public static final int STEREO_D = 4;
    public static final int STEREO_DL = 5;

    /**
     * True only for the three saccharide codes; Sugar.consumeDL uses it to accept a D/L prefix.
     */
    public boolean isDLconfiguration() {
        switch (getStereoData()) {
            case STEREO_L:
            case STEREO_D:
            case STEREO_DL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Set for P, M, E/Z, E, Z, cis and trans; it also tells E from s in toString, since both codes
     * are 64.
     */
    private boolean bondstereo = false;
    /**
     * Marks descriptors written as cis/trans, so toString and isCis/isTrans can tell them apart
     * from Z/E, which share their codes.
     */
    private boolean cisTrans = false;
    private Locant locant;
    /**
     * Becomes bit 0 of getChirality.
     */
    public final boolean relative;
    /**
     * True when the locant is only a placeholder (1) rather than taken from the name; toString
     * then omits it and hasLocant returns false.
     */
    boolean empty;
    /**
     * When set, toString appends "-cis" or "-trans" after the descriptor.
     */
    private boolean extraCis;
    private boolean extraTrans;

    @Override
    public boolean isEmpty() {
        return empty;
    }

    /**
     * Use StereoNumber.R etc
     */
    public StereoNumber(int stereo) {
        // Placeholder locant; empty=true below keeps it from being printed or reported by
        // hasLocant.
        locant = new SimpleLocant(1);
        value = stereo;
        relative = false;
        empty = true;
    }

    public StereoNumber(Locant locant, int stereo) {
        this.locant = locant;
        value = stereo;
        relative = false;
        empty = false;
    }

    public StereoNumber(Locant locant, char stereo) {
        // A missing locant is replaced by SimpleLocant.One and flagged empty, so getLocant never
        // returns null for this path.
        this(locant == null ? SimpleLocant.One : locant, stereo, false, locant == null);
    }

    public StereoNumber(int locant, char stereo, boolean relative, boolean empty) {
        this(new SimpleLocant(locant), stereo, relative, empty);
    }

    public StereoNumber(Locant locant, char stereo, boolean relative) {
        this(locant, stereo, relative, false);
    }

    public StereoNumber(Locant locant, char stereo, boolean relative, boolean empty) {
        this.locant = locant;
        this.relative = relative;
        this.empty = empty;

        // Any character outside these cases throws, so a constructed instance always holds a known
        // code.
        switch (stereo) {
            case 'R':
                value = STEREO_R;
                break;

            case 'S':
                value = STEREO_S;
                break;

            case 'P':
                value = STEREO_P;
                bondstereo = true;
                break;

            case 'M':
                value = STEREO_M;
                bondstereo = true;
                break;

            // The interrobang character maps to the unknown E/Z code.
            case '\u203D':
                value = STEREO_EZ;
                bondstereo = true;
                break;

            case '?':
                value = STEREO_RS;
                break;

            case 'E':
            // Lower-case e and z are accepted the same as upper case, while r and s stay distinct
            // from R and S because they are the pseudoasymmetric codes.
            case 'e':
                value = STEREO_E;
                bondstereo = true;
                break;

            case 'Z':
            case 'z':
                value = STEREO_Z;
                bondstereo = true;
                break;

            case 'r':
                value = STEREO_r;
                break;

            case 's':
                value = STEREO_s;
                break;

            default:
                throw new NameImportException.Failure("Unknown stereo: " + stereo);

        }
    }

    /**
     * For the cis, trans, endo and exo qualifiers.
     */
    public StereoNumber(String qualifier) {
        this(-1, qualifier);
    }

    public StereoNumber(int locant, String qualifier) {
        // A negative locant means "no locant": the placeholder 1 is used and the descriptor is
        // marked empty.
        if (locant < 0) {
            locant = 1;
            empty = true;
        } else {
            empty = false;
        }

        this.locant = new SimpleLocant(locant);

        relative = false;
        // cis and trans become Z and E bond stereo with cisTrans set, so they behave as Z/E
        // everywhere except printing.
        if (qualifier == "cis") {
            value = STEREO_Z;
            bondstereo = true;
            cisTrans = true;
        } else if (qualifier == "trans") {
            value = STEREO_E;
            bondstereo = true;
            cisTrans = true;
        } else if (qualifier == "endo") {
            value = ENDO;
        } else if (qualifier == "exo") {
            value = EXO;
        } else {
            throw new NameImportException.Failure("Unknown stereo qualifier: " + qualifier);
        }
    }

    public StereoNumber clone() {
        StereoNumber res = (StereoNumber) super.clone();
        // Gives the copy the locant's own clone, so setLocant, setValue or setPrimes on the copy
        // act on that clone instead of the original's locant object.
        res.locant = locant.clone();
        return res;
    }

    public Locant getLocant() {
        return locant;
    }

    public void setLocant(Locant locant) {
        this.locant = locant;
        // An explicit locant always clears the placeholder flag.
        empty = false;
    }

    public boolean hasLocant() {
        return locant != null && !empty;
    }

    public StereoNumber withLocant(SimpleLocant locant) {
        StereoNumber res = this.clone();
        res.setLocant(locant);
        return res;
    }

    @Override
    public void setPrimes(int parent) {
        locant.setPrimes(parent);
    }

    public int getStereoData() {
        return value;
    }

    public void setStereoData(int stereoData) {
        // Values that are not a known code are stored as STEREO_NOT_SET, e.g. 7 becomes -1, and
        // getStereoType then reports -1 unless bondstereo is set.
        if (!isStereoConstant(stereoData)) {
            stereoData = STEREO_NOT_SET;
        }
        value = stereoData;
    }

    private static boolean isStereoConstant(int v) {
        switch (v) {
            case STEREO_R:
            case STEREO_S:
            case STEREO_RS:
            case STEREO_EZ:
            case STEREO_P:
            case STEREO_M:
            case STEREO_r:
            case STEREO_s: // same value as STEREO_E
            case STEREO_Z:
            case ENDO:
            case EXO:
            case STEREO_L:
            case STEREO_D:
            case STEREO_DL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns location of stereo parity flag.
     */
    public int getValue() {
        // Returns the locant's number, not the stereo code; use getStereoData for the code.
        if (locant == null) {
            return STEREO_NOT_SET;
        } else {
            return locant.getValue();
        }
    }

    @Override
    public void setValue(int value) {
        if (locant == null) {
            // Creates a locant when none exists; otherwise only the number of the existing locant
            // changes.
            locant = new SimpleLocant(value, 0);
        } else {
            this.locant.setValue(value);
        }
    }

    public String toString() {
        String last = null;
        switch (value) {
            case STEREO_M:
                last = "M";
                break;

            case STEREO_P:
                last = "P";
                break;
                
            case STEREO_EZ:
                last = "EZ";
                break;

            case STEREO_RS:
                last = "RS";
                break;

            case STEREO_S:
                last = "S";
                break;

            case STEREO_R:
                last = "R";
                break;

            case STEREO_r:
                last = "r";
                break;

            // Code 64 is both E and s, so bondstereo decides: bond stereo prints "trans" or "E",
            // and atom stereo prints "s".
            case STEREO_E:
                if (bondstereo) {
                    last = cisTrans ? "trans" : "E";
                } else {
                    last = "s";
                }
                break;

            case STEREO_Z:
                last = cisTrans ? "cis" : "Z";
                break;

            case ENDO:
                last = "endo";
                break;

            case EXO:
                last = "exo";
                break;

            case STEREO_L:
                last = "L";
                break;

            case STEREO_D:
                last = "D";
                break;

            case STEREO_DL:
                last = "DL";
                break;
        }
        // Empty descriptors print no locant, e.g. R alone prints "R" while R at locant 2 prints
        // "2R".
        String loc = locant != null && !isEmpty() ? locant.toString() : "";

        if (extraCis) {
            last += "-cis";
        }
        if (extraTrans) {
            last += "-trans";
        }
        // A locant printing as "0" is dropped as well, so only the descriptor is shown.
        return loc.equals("0") ? last : loc + last;
    }

    public boolean isStereo() {
        return true;
    }

    public boolean isBondStereo() {
        return bondstereo;
    }

    public boolean isEZStereo() {
        // True for bond stereo not written as cis/trans, which includes P, M and unknown E/Z as
        // well as E and Z.
        return !cisTrans && bondstereo;
    }

    public boolean isChiral() {
        if (isBondStereo()) {
            return false;
        } else {
            // Code 64 counts here as s only because E has already been excluded by the bond stereo
            // test above.
            return value == StereoNumber.STEREO_R || value == StereoNumber.STEREO_S || value == StereoNumber.STEREO_RS ||
                    value == StereoNumber.STEREO_r || value == StereoNumber.STEREO_s;
        }
    }

    public int getStereoType() {
        // Returns 1 for bond stereo, -1 when no code is set, and 0 otherwise.
        if (bondstereo) {
            return 1;
        } else if (value == STEREO_NOT_SET) {
            return -1;
        } else {
            return 0;
        }
    }

    public boolean equals(Object o) {
        if (!(o instanceof StereoNumber))
            return false;

        StereoNumber oo = (StereoNumber) o;
        // relative, empty and cisTrans are ignored, so "cis" and "Z" with equal locants compare
        // equal.
        return locant.equals(oo.locant) && bondstereo == oo.bondstereo && value == oo.value;
    }

    protected static boolean isStereoDescriptor(String str) {
        return isVonBaeyerDescriptor(str) || isLDconfigDescriptor(str) || str.endsWith("cis") || str.endsWith("trans");
    }

    protected static boolean isVonBaeyerDescriptor(String str) {
        // One trailing closing bracket is dropped before the suffix test, e.g. "2-exo)" becomes
        // "2-exo", which matches.
        if (")]}".indexOf(str.charAt(str.length() - 1)) > -1) {
            str = str.substring(0, str.length() - 1);
        }
        if (!(str.endsWith("exo") || str.endsWith("endo"))) {
            return false;
        }
        return true;
    }

    protected static boolean isLDconfigDescriptor(String str) {
        if (str == null || str.length() != 1)
            return false;
        // Only the single letters L or D qualify; "DL" does not.
        return str.equals("L") || str.equals("D");
    }

    /**
     * Returns true when this stereo descriptor is cis.
     */
    boolean isCis() {
        return cisTrans && value == STEREO_Z;
    }

    boolean isTrans() {
        return cisTrans && value == STEREO_E;
    }

    boolean isCisOrTrans() {
        return cisTrans;
    }

    /**
     * For embedded stereo descriptors (1a-cis)
     * it returns the inner locant.
     */
    public Locant getBasicLocant() {
        return locant;
    }

    /**
     * Return an integer made of the STEREO_XX constant and the relative flag in the lowest bit.
     */
    public int getChirality() {
        // Bit 0 holds the relative flag, OR-ed with the code, e.g. relative R gives 1|8 = 9;
        // unknown R/S gives only the flag bit; any non-chiral code throws.
        int res = relative ? 1 : 0;
        switch (getStereoData()) {
            case STEREO_RS:
                return res | 0;
            case STEREO_R:
                return res | 8;
            case STEREO_S:
                return res | 16;
            case STEREO_r:
                return res | 32;
            case STEREO_s:
                return res | 64;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    /**
     * Returns the double bond stereo flag.
     */
    public int getStereoFlag() {
        // E gives 64 and Z gives 128; unknown E/Z gives 0. P and M give 0 only when
        // stereochemistry ambiguity is allowed and throw otherwise. All other codes throw.
        switch (getStereoData()) {
            case STEREO_E:
                return 64;
            case STEREO_Z:
                return 128;
            case STEREO_EZ:
                return 0;
            case STEREO_P:
            case STEREO_M:
                if (!Ambiguity.stereochemistry.allow())
                    throw new RuntimeException("Unsupported stereochemistry: " + getStereoData());
                return 0;
        }
        throw new RuntimeException("Stereo: " + getStereoData());
    }

    public void setExtraCis() {
        extraCis = true;
    }

    public void setExtraTrans() {
        extraTrans = true;
    }

    /**
     * This method is logically the inverse of getChirality()
     */
    public static boolean setChirality(Molecule mol, MolAtom a, int chirality) {
        // Splits the value built by getChirality, e.g. 9 gives relative=true and chirality 8.
        boolean relative = (chirality & 1) != 0;
        chirality = chirality & ~1;
        boolean success = mol.setChirality(mol.indexOf(a), chirality);
        // Marks the atom in stereo group type 2, number 1, only if the molecule accepted the
        // chirality and relative stereo was asked for, either by the parser state or by bit 0.
        if (success && (N2S.getState().rel || relative)) {
            a.setStereoGroupType(2);
            a.setStereoGroupNumber(1);
        }
        return success;
    }

}
