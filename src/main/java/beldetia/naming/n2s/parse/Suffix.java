package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.AtomLocant;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.List;

/**
 * An ending of a name (-ol, -one, -yl, -ene, -ium, -oic acid...) attached to a parent structure.
 * <p>
 * The value is the structure added by the suffix, as (cx)smiles. A leading {@code =} or {@code #}
 * gives the order of the bond to the parent; the first atom is the one bonded to the parent.
 * An empty value means that the suffix generates nothing (-ane, -an).
 * <p>
 * The values of the dictionary endings may start with a code that selects a special kind of suffix
 * (see {@link #create(EndingToken, LocantList, int)}):
 * <ul>
 * <li>{@code ^1}, {@code ^2}, {@code ^3}: radical (yl, ylidene, ylidyne)</li>
 * <li>{@code bond:2}, {@code bond:3}: multiple bond modifier (ene, yne)</li>
 * <li>{@code charge:C:V}: charge C and valence change V on the parent atom (ium, ide, ylium, uide)</li>
 * <li>{@code acid:SMILES}: acid group (oic acid, oate, sulfonic acid...)</li>
 * <li>{@code salt:}: salt marker</li>
 * <li>{@code oxide:ATNO}: chalcogen double bonded to a hetero atom of the parent (oxide, sulfide)</li>
 * <li>{@code ion:+}, {@code ion:-}: charge of the whole structure</li>
 * <li>{@code anion:SMILES}: a group that becomes an anion once bonded (olate, thiolate)</li>
 * </ul>
 * A flag {@code Radical: N} after the value gives the order of the bond to the parent; 0 merges the
 * first atom of the suffix with the end atom of a chain parent (-al, -oic acid, -nitrile), or bonds it
 * to a ring parent.
 */
public class Suffix extends Token {

    /** The value of the suffixes that have no structure of their own. */
    static final String abstractSuffix = "!abstract";

    /** Types of suffixes, as returned by {@link #getSuffixType()}. */
    static final int TYPE_SIMPLE = 1;
    static final int TYPE_RADICAL = 2;
    static final int TYPE_SALT = 3;
    static final int TYPE_ACID = 4;
    static final int TYPE_OXIDE = 6;
    static final int TYPE_ION = 7;

    private static final String BOND = "bond:";
    private static final String CHARGE = "charge:";
    private static final String ACID = "acid:";
    private static final String SALT = "salt:";
    private static final String OXIDE = "oxide:";
    private static final String ION = "ion:";
    private static final String RADICAL = "Radical:";
    private static final String ANION = "anion:";

    protected LocantList locant = new LocantList();
    protected int multiplicity = 1;
    /** Order of the bond to the parent. */
    protected int radical = 1;

    private String value;
    private int type;
    private boolean spaceSeparated = false;
    /** Whether the atom bonded to the parent gets a negative charge once connected. */
    private boolean anion = false;

    /** The cached structure. */
    private Molecule mol;
    /** Whether the cached structure has been given out to be fused into the parent. */
    private boolean used = false;
    /** The structures given out by {@link #getCompleteStructure()}. */
    private List<Molecule> generated = new ArrayList<Molecule>();

    public Suffix(String name) {
        super(name);
        this.value = null;
        this.type = TYPE_SIMPLE;
    }

    public Suffix(String name, LocantList locants, int multiplicity) {
        this(name);
        if (locants != null) {
            this.locant = locants;
        }
        this.multiplicity = multiplicity;
    }

    public Suffix(String name, String value, LocantList locants, int multiplicity, int type) {
        this(name, locants, multiplicity);
        this.value = value;
        this.type = type;
        this.radical = defaultBondOrder(value, type);
    }

    /**
     * Creates the suffix of a dictionary ending.
     * @param ending the ending token; its value is decoded as described in the class comment
     * @param locants the locants of the suffix, or null
     * @param mul the multiplicity
     * @return the suffix
     */
    public static Suffix create(EndingToken ending, LocantList locants, int mul) {
        String name = ending.getName();
        String value = ending.getValue();
        if (value == null) {
            value = "";
        }
        String flags = "";
        int tab = value.indexOf('\t');
        if (tab != -1) {
            flags = value.substring(tab + 1);
            value = value.substring(0, tab);
        }
        value = value.trim();
        Suffix res = decode(name, value, locants, mul);
        int bond = radicalFlag(flags);
        if (bond != -1) {
            res.radical = bond;
        }
        return res;
    }

    private static Suffix decode(String name, String value, LocantList locants, int mul) {
        if (value.startsWith("^")) {
            return new Radical(name, value.substring(1), locants, mul);
        }
        if (value.startsWith(BOND)) {
            int order = Integer.parseInt(value.substring(BOND.length()).trim());
            return new BondSuffix(name, order, locants, mul);
        }
        if (value.startsWith(CHARGE)) {
            String[] parts = value.substring(CHARGE.length()).split(":");
            int charge = parseSigned(parts[0]);
            int valenceChange = parts.length > 1 ? parseSigned(parts[1]) : 0;
            return new ChargeSuffix(name, charge, valenceChange, locants, mul);
        }
        if (value.startsWith(ACID)) {
            return new Suffix(name, value.substring(ACID.length()), locants, mul, TYPE_ACID);
        }
        if (value.startsWith(SALT)) {
            return new Suffix(name, value.substring(SALT.length()), locants, mul, TYPE_SALT);
        }
        if (value.startsWith(OXIDE)) {
            int atno = Integer.parseInt(value.substring(OXIDE.length()).trim());
            return new OxideSuffix(name, "=" + PeriodicSystem.getSymbol(atno), atno, locants, mul);
        }
        if (value.startsWith(ANION)) {
            Suffix res = new Suffix(name, value.substring(ANION.length()), locants, mul, TYPE_SIMPLE);
            res.anion = true;
            return res;
        }
        if (value.startsWith(ION)) {
            String sign = value.substring(ION.length()).trim();
            return new Suffix("ion", sign, locants, mul < 1 ? 1 : mul, TYPE_ION);
        }
        return new Suffix(name, value, locants, mul, TYPE_SIMPLE);
    }

    /**
     * @return the bond order given by a "Radical: N" flag (0 = merged with the end of a chain), -1 if none
     */
    private static int radicalFlag(String flags) {
        for (String flag : flags.split("\t")) {
            flag = flag.trim();
            if (flag.startsWith(RADICAL)) {
                return Integer.parseInt(flag.substring(RADICAL.length()).trim());
            }
        }
        return -1;
    }

    private static int parseSigned(String s) {
        s = s.trim();
        if (s.startsWith("+")) {
            s = s.substring(1);
        }
        return Integer.parseInt(s);
    }

    /**
     * The order of the bond to the parent given by the value: a leading = or # for the
     * ordinary suffixes, the standard valence of the atom for the salt endings.
     */
    private static int defaultBondOrder(String value, int type) {
        if (value == null || value.length() == 0) {
            return 1;
        }
        if (value.charAt(0) == '=') {
            return 2;
        }
        if (value.charAt(0) == '#') {
            return 3;
        }
        if (type == TYPE_SALT) {
            int atno = PeriodicSystem.findAtomicNumber(basicSymbol(value));
            if (atno > 0) {
                int valence = Chem.standardValence(atno);
                if (valence > 0) {
                    return valence;
                }
            }
        }
        return 1;
    }

    /** The element symbol of a one-atom smiles like "O", "[Se]" or "Cl". */
    private static String basicSymbol(String value) {
        String s = value;
        int space = s.indexOf(' ');
        if (space != -1) {
            s = s.substring(0, space);
        }
        if (s.startsWith("[")) {
            int i = 1;
            StringBuilder res = new StringBuilder();
            while (i < s.length() && Character.isLetter(s.charAt(i))) {
                if (res.length() > 0 && Character.isUpperCase(s.charAt(i))) {
                    break;
                }
                res.append(s.charAt(i));
                ++i;
            }
            return res.toString();
        }
        return s;
    }

    // Value

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void setValue(String value) {
        this.value = value;
        resetMol();
    }

    public int getSuffixType() {
        return type;
    }

    @Override
    public Suffix clone() {
        Suffix res = (Suffix) super.clone();
        if (locant != null) {
            res.locant = locant.clone();
        }
        res.mol = null;
        res.used = false;
        res.generated = new ArrayList<Molecule>();
        return res;
    }

    // Locants

    public LocantList getLocant() {
        return locant;
    }

    public boolean hasLocant() {
        return locant != null && locant.hasLocant();
    }

    public void setLocant(LocantList locant) {
        this.locant = locant == null ? new LocantList() : locant;
    }

    /**
     * Sets the locants, knowing the parent they refer to.
     */
    public void setLocant(LocantList locant, Str parent) {
        setLocant(locant);
    }

    public void setLocant(SimpleLocant locant) {
        setLocant(LocantList.create(locant));
    }

    public int getMultiplicity() {
        return multiplicity < 1 ? 1 : multiplicity;
    }

    public void setMultiplicity(int multiplicity) {
        this.multiplicity = multiplicity;
    }

    /**
     * @return whether the suffix takes the given locants placed before the parent, beyond the usual rules
     */
    public boolean wantsLocants(Str parent, LocantList locants) {
        return false;
    }

    // Connection

    /**
     * Connects the suffix to the parent.
     * @return true if the suffix is to be removed from the list of suffixes of the parent
     */
    public boolean connect(Str parent) {
        return parent.connect(this);
    }

    /**
     * Connects the suffix to the given atom of the parent.
     */
    public void connect(Str parent, MolAtom connectionPoint) {
        parent.connectSuffix(this, connectionPoint);
        if (anion) {
            MolAtom a = getRadicalAtom();
            if (a != null) {
                a.setCharge(-1);
            }
        }
    }

    public MolAtom getDefaultSuffixPoint(Str parent) {
        MolAtom res = parent.getDefaultSuffixPoint();
        if (getName().endsWith("one") && res != null && res.getBondCount() == 1) {
            // a ketone cannot sit on a chain end: the first carbon where it can stand
            for (MolAtom a : parent.parentAtoms()) {
                if (a.getAtno() == 6 && a.getBondCount() > 1) {
                    return a;
                }
            }
        }
        return res;
    }

    /**
     * @return true if the suffix adds no structure of its own to the parent
     */
    public boolean nothingToGenerate() {
        return value != null && (value.length() == 0 || value == abstractSuffix);
    }

    /**
     * Lets the suffix act as a modifier of the parent (see {@link ModifierSuffix}).
     */
    public void addAsModifier(Str parent) {
    }

    // Structure

    /**
     * @return the structure of the suffix: the one last given out, or a new one
     */
    public Molecule getMol() {
        if (mol == null) {
            mol = buildMol();
            used = false;
        }
        return mol;
    }

    /**
     * Builds the structure of the suffix from its value.
     */
    protected Molecule buildMol() {
        String smiles = value;
        if (smiles == null || smiles == abstractSuffix) {
            return Util.newMolecule();
        }
        int tab = smiles.indexOf('\t');
        if (tab != -1) {
            smiles = smiles.substring(0, tab);
        }
        smiles = smiles.trim();
        while (smiles.length() > 0 && (smiles.charAt(0) == '=' || smiles.charAt(0) == '#' || smiles.charAt(0) == '-')) {
            smiles = smiles.substring(1);
        }
        if (smiles.length() == 0) {
            return Util.newMolecule();
        }
        Molecule res;
        try {
            res = Util.parseSmilesOrAny(smiles);
        } catch (MolFormatException e) {
            throw new RuntimeException("Wrong suffix structure: " + smiles, e);
        }
        for (MolAtom a : res.getAtomArray()) {
            if (a.getAliasstr() == null && a.getExtraLabel() != null) {
                a.setAliasstr(a.getExtraLabel());
            }
            String keys = a.getAliasstr();
            if (keys != null) {
                if (keys.contains("defHydro")) {
                    Util.enableDefaultHydro(a);
                }
                if (keys.contains(Str.MERGE_WITH_N)) {
                    a.putProperty(Str.MERGE_WITH_N, Boolean.TRUE);
                }
                if (keys.contains("mergeWithO")) {
                    a.putProperty("mergeWithO", Boolean.TRUE);
                }
            }
        }
        return res;
    }

    /**
     * Forgets the cached structure.
     */
    void resetMol() {
        mol = null;
        used = false;
    }

    /**
     * @return a new copy of the structure, to be fused into the parent
     */
    public Molecule getCompleteStructure() {
        if (used) {
            resetMol();
        }
        Molecule res = getMol();
        used = true;
        generated.add(res);
        return res;
    }

    /**
     * @return the atom of the suffix bonded to the parent
     */
    public MolAtom getRadicalAtom() {
        Molecule m = getMol();
        if (m.getAtomCount() == 0) {
            return null;
        }
        return m.getAtom(0);
    }

    /**
     * @return the order of the bond to the parent
     */
    public int getRadical() {
        return radical;
    }

    /**
     * @return the order of the bond to the given parent, {@link Str#NO_BOND} not to connect
     */
    public int getRadical(Str parent) {
        return getRadical();
    }

    /**
     * @return the atoms added to the parents by this suffix
     */
    public MolAtom[] getGeneratedAtoms() {
        List<MolAtom> res = new ArrayList<MolAtom>();
        for (Molecule m : generated) {
            for (MolAtom a : m.getAtomArray()) {
                res.add(a);
            }
        }
        return res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Finds the atom of the suffix called by the given locant (e.g. N of an amine).
     * @return the atom, or null
     */
    public MolAtom getLocantFromParent(Locant l) {
        if (l == null || nothingToGenerate()) {
            return null;
        }
        Molecule m = getMol();
        String wanted = l.toString();
        for (MolAtom a : m.getAtomArray()) {
            if (Str.hasKeyword(a, wanted)) {
                return a;
            }
        }
        if (l instanceof AtomLocant) {
            AtomLocant al = (AtomLocant) l;
            if (al.getLocantIndex() > 0 || al.getPrimes() >= getMultiplicity()) {
                return null;
            }
            MolAtom res = null;
            for (MolAtom a : m.getAtomArray()) {
                if (a.getAtno() == al.getAtno() && Str.getLocant(a) == null) {
                    if (res != null) {
                        return null;
                    }
                    res = a;
                }
            }
            return res;
        }
        return null;
    }

    /**
     * Takes a replacement prefix (thio, seleno...) that changes the oxygen of the suffix.
     * @return true if the atom was taken
     */
    public boolean consumeAtom(Str atom) {
        if (value == null) {
            return false;
        }
        String a = atom.getValue();
        if (a == null || a.length() == 0) {
            return false;
        }
        if (value.contains("=O")) {
            setName(atom.getName() + getName());
            setValue(value.replaceFirst("=O", "=" + a));
            return true;
        }
        if (value.equals("O")) {
            setName(atom.getName() + getName());
            setValue(a);
            return true;
        }
        return false;
    }

    // Flags

    /**
     * @return whether the suffix makes the parent a radical by itself
     */
    public boolean includesRadical() {
        return type == TYPE_RADICAL || (value != null && value.contains("_AP"));
    }

    public boolean isSubstituentEnding() {
        return false;
    }

    /**
     * @return whether the structure of the suffix is added as a separate fragment when there is
     * no connection point for it
     */
    public boolean isSeparateFragment() {
        return false;
    }

    public boolean isSpaceSeparated() {
        return spaceSeparated;
    }

    public void setSpaceSeparated(boolean spaceSeparated) {
        this.spaceSeparated = spaceSeparated;
    }

    @Override
    public String toString() {
        StringBuilder res = new StringBuilder();
        res.append('-');
        if (hasLocant()) {
            res.append(locant).append('-');
        }
        if (multiplicity > 1) {
            res.append(multiplicity).append('*');
        }
        res.append(name);
        return res.toString();
    }
}
