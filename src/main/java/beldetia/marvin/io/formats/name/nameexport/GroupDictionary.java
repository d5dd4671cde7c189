package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The characteristic groups of substitutive nomenclature that span more than
 * one atom (acids and their derivatives, amides, nitriles, aldehydes, ...)
 * and the prefix-only groups (nitro, azido, ...). The one-atom groups (OH,
 * NH2, =O, halogens) are handled by {@link SimpleGroup}.
 * <p>
 * The table is searched in its order, so the senior and the larger groups come
 * first: the atoms of a matched group are not available to the later groups.
 * <p>
 * The queries are SMILES with some SMARTS-like atoms: an atom list is written
 * as <code>[O,S]</code>, and a bracket atom requires its hydrogen count
 * (<code>[OH]</code>: one hydrogen, <code>[O-]</code>: none). The first atom
 * of a query is the one bonded to the parent. The atom labels of the CXSMILES
 * extension (<code>|$;;N$|</code>) are the locants of the substituents on the
 * group atoms.
 */
class GroupDictionary {

    /**
     * A characteristic group: its query and its names.
     */
    static class Structure {
        /** The query; its atom 0 is the atom bonded to the parent. */
        Molecule query;

        /** Whether charges are ignored when matching the query. */
        boolean ignoreCharge;

        /** Whether the hydrogen counts of the query are ignored. */
        boolean ignoreQueryProperties;

        /**
         * Whether the first query atom is a carbon that may belong to the
         * parent chain (e.g. "oic acid" / "carboxylic acid", "al" / "carbaldehyde").
         */
        boolean eatCarbon;

        /** Whether substituents may be glued to the group name (acetamido). */
        boolean acceptsSubstituents;

        /** Whether the prefix name is a compound one (carbonochloridoyl). */
        boolean complex;

        /** Whether the group is always named as the parent when it is the principal group. */
        boolean alwaysParent;

        /** Whether the suffix needs a locant on a chain (false for the terminal groups). */
        boolean needLocant;

        String suffixName;

        String prefixName;

        /** The prefix name without non-ASCII characters, if it differs. */
        String asciiPrefixName;

        /** The prefix name if the group itself is a radical. */
        String radicalName;

        /** The prefix name if the group is attached through its last atom (amido). */
        String turnedPrefixName;

        String turnedRadicalName;

        /** Written before the name of the parent if the group is the suffix. */
        String suffixPrefix;

        /** Lower is more senior; -1 if the group cannot be a suffix. */
        int suffixJuniority;

        /** The required type of the bond to the parent, or &lt;= 0 for any. */
        int rootBond;

        /** The double bond of the query that may have E/Z stereo, or null. */
        MolBond doubleBond;

        private int suffix1;

        private int suffix2;

        private int suffix3;

        private int suffix4;

        /**
         * @param suffix1 the class of the group (7 acids, 9 esters, 10 acid halides,
         *        11 amides, 14 nitriles, 15 aldehydes, ...), 0 for a prefix-only group
         * @param suffix2 the rank within the class
         * @param suffix3 the rank within suffix2
         * @param suffixName the suffix, or null if the group is expressed only as a prefix
         * @param prefixName the prefix, or null
         * @param query the query in CXSMILES
         */
        Structure(int suffix1, int suffix2, int suffix3, String suffixName, String prefixName, String query) {
            this.suffix1 = suffix1;
            this.suffix2 = suffix2;
            this.suffix3 = suffix3;
            this.suffixName = suffixName;
            this.prefixName = prefixName;
            this.query = parseQuery(query);
            updateJuniority();
        }

        /**
         * Returns the juniority of a group class: lower is more senior.
         * @param suffix1 the class (4 anions, 6 cations, 7 acids, ...)
         * @param suffix2 the rank within the class
         * @param suffix3 the rank within suffix2
         */
        static int seniority(int suffix1, int suffix2, int suffix3) {
            return seniority(suffix1, suffix2, suffix3, 0);
        }

        private static int seniority(int suffix1, int suffix2, int suffix3, int suffix4) {
            return (suffix1 << 24) | (rank(suffix2) << 16) | (rank(suffix3) << 8) | rank(suffix4);
        }

        private static int rank(int value) {
            if (value < 0) {
                return 0;
            }
            if (value > 255) {
                return 255;
            }
            return value;
        }

        private void updateJuniority() {
            if (suffixName == null || suffix1 <= 0) {
                suffixJuniority = -1;
            } else {
                suffixJuniority = seniority(suffix1, suffix2, suffix3, suffix4);
            }
        }

        int getSuffix1() {
            return suffix1;
        }

        void setSuffix1(int suffix1) {
            this.suffix1 = suffix1;
            updateJuniority();
        }

        void setSuffix4(int suffix4) {
            this.suffix4 = suffix4;
            updateJuniority();
        }

        /**
         * Returns the prefix name, in ASCII if Unicode is not allowed.
         */
        String getPrefixName() {
            if (asciiPrefixName != null && State.getState() != null && !State.getOptions().unicode) {
                return asciiPrefixName;
            }
            return prefixName;
        }

        /**
         * Marks the first query atom as a carbon that may belong to the parent chain.
         * @return this to enable method chaining
         */
        Structure carbonEating() {
            eatCarbon = true;
            return this;
        }

        /**
         * Sets whether the suffix needs a locant on a chain.
         * @return this to enable method chaining
         */
        Structure needLocant(boolean needLocant) {
            this.needLocant = needLocant;
            return this;
        }

        /**
         * Sets the prefix used when the group is attached through its last atom.
         * @return this to enable method chaining
         */
        Structure turned(String turnedPrefixName) {
            this.turnedPrefixName = turnedPrefixName;
            return this;
        }

        /**
         * Sets the names used when the group itself is a radical (hydroperoxyl, acetamidyl).
         * @return this to enable method chaining
         */
        Structure radical(String radicalName, String turnedRadicalName) {
            this.radicalName = radicalName;
            this.turnedRadicalName = turnedRadicalName;
            return this;
        }

        /**
         * Sets the double bond of the query that may have E/Z stereo.
         * @return this to enable method chaining
         */
        Structure stereoBond(int bond) {
            doubleBond = query.getBond(bond);
            return this;
        }

        /**
         * Allows substituents to be glued to the group name.
         * @return this to enable method chaining
         */
        Structure acceptsSubstituents() {
            acceptsSubstituents = true;
            return this;
        }

        /**
         * Groups that keep state during a match are cloned for each match.
         * @param m the whole part in which the group is searched
         */
        Structure cloneIfNeeded(Molecule m) {
            if (!(this instanceof Cloneable)) {
                return this;
            }
            Structure res;
            try {
                res = (Structure) clone();
            } catch (CloneNotSupportedException e) {
                throw new IUPACNamer.Failure("Cannot clone " + this);
            }
            res.setMolecule(m);
            return res;
        }

        /**
         * Sets the whole part in which the group is searched.
         */
        void setMolecule(Molecule wholePart) {
        }

        /**
         * Checks whether the group can be attached to its parent by the given
         * matched atom (the radical). A prefix-only group is turned only when bonded
         * to a parent, not when it is a free radical.
         */
        boolean checkRadical(MolAtom matched, MolAtom queryAtom) {
            if (queryAtom == query.getAtom(0)) {
                return prefixName != null || radicalName != null;
            }
            return queryAtom == query.getAtom(query.getAtomCount() - 1) && turnedPrefixName != null
                    && (suffixName != null || !Chem.isRealRadical(matched));
        }

        /**
         * Checks a matched atom of the whole molecule against the query atom.
         * The hydrogen counts are checked on the original atoms, since the
         * hydrogens of the atoms of a submolecule may differ.
         */
        boolean checkMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
            if (queryAtom.getAtno() == 131) {
                return true;
            }
            if (!ignoreQueryProperties) {
                int h = queryAtom.getQPropAsInt("H");
                MolAtom original = SubmoleculeBuilder.originalAtom(matchedAtom);
                if (h >= 0 && Chem.getHCount(original) != h) {
                    return false;
                }
            }
            return specificCheckMatchedAtom(matchedAtom, queryAtom);
        }

        /**
         * Group-specific check of a matched atom.
         */
        boolean specificCheckMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
            return true;
        }

        /**
         * Whether the substitution of the first query atom is checked too.
         */
        boolean checkAllSubstitutions() {
            return true;
        }

        /**
         * Checks a matched atom that has more neighbours than its query atom.
         * The first atom is bonded to the parent; the other ones carry
         * substituents of the group.
         */
        boolean checkSubstitutedAtom(MolAtom matchedAtom, MolAtom queryAtom, Molecule target, int[] groupAtoms) {
            if (queryAtom == query.getAtom(0)) {
                return eatCarbon || !isBondedToTerminalGroup(matchedAtom, target, groupAtoms);
            }
            return canHaveSubstituents();
        }

        /**
         * Whether the atom is bonded to a one-atom group outside the match:
         * the group would then be the parent of OH or NH2 (sulfuric acid is
         * not hydroxysulfonic acid).
         */
        private boolean isBondedToTerminalGroup(MolAtom matchedAtom, Molecule target, int[] groupAtoms) {
            MolAtom a = SubmoleculeBuilder.originalAtom(matchedAtom);
            for (int i = a.getBondCount(); --i >= 0;) {
                MolAtom neighbour = a.getLigand(i);
                MolAtom local = SubmoleculeBuilder.localAtom(neighbour, target);
                if (local != null) {
                    int index = target.indexOf(local);
                    boolean inGroup = false;
                    for (int j = groupAtoms.length; --j >= 0;) {
                        inGroup |= groupAtoms[j] == index;
                    }
                    if (inGroup) {
                        continue;
                    }
                }
                if (a.getBond(i).getType() == MolBond.SINGLE && SimpleGroup.isGroup(neighbour)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Called when all atoms are matched.
         */
        boolean isAcceptable() {
            return true;
        }

        boolean canHaveSubstituents() {
            return true;
        }

        /**
         * Whether the substituents of the group need locants.
         */
        boolean needsLocants() {
            return true;
        }

        int getCharge() {
            return 0;
        }

        /**
         * The word written before the name, or null.
         */
        String getPrefix() {
            return null;
        }

        @Override
        public String toString() {
            return suffixName != null ? suffixName : prefixName;
        }
    }

    /**
     * Converts a query written in SMILES with atom lists and hydrogen counts
     * into a query molecule.
     */
    static Molecule parseQuery(String cxsmiles) {
        String text = cxsmiles.trim();
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end)) && text.charAt(end) != '|') {
            end++;
        }
        String smiles = text.substring(0, end);
        String extension = text.substring(end);

        StringBuilder plain = new StringBuilder(smiles.length());
        HashMap<Integer, int[]> lists = new HashMap<Integer, int[]>();
        HashMap<Integer, Integer> hCounts = new HashMap<Integer, Integer>();
        int atom = 0;
        int i = 0;
        while (i < smiles.length()) {
            char c = smiles.charAt(i);
            if (c == '[') {
                int close = smiles.indexOf(']', i);
                if (close < 0) {
                    throw new IllegalArgumentException("Unclosed bracket atom in " + cxsmiles);
                }
                String body = smiles.substring(i + 1, close);
                if (body.indexOf(',') >= 0) {
                    lists.put(atom, atomList(body));
                    plain.append('*');
                } else {
                    hCounts.put(atom, hCount(body));
                    plain.append(smiles, i, close + 1);
                }
                atom++;
                i = close + 1;
            } else if (c == '*' || Character.isLetter(c)) {
                int len = 1;
                if (i + 1 < smiles.length()) {
                    char next = smiles.charAt(i + 1);
                    if (c == 'C' && next == 'l' || c == 'B' && next == 'r') {
                        len = 2;
                    }
                }
                plain.append(smiles, i, i + len);
                atom++;
                i += len;
            } else {
                plain.append(c);
                i++;
            }
        }

        Molecule res = new Molecule();
        try {
            new CxsmilesImport().readMol(plain + (extension.length() > 0 ? " " + extension.trim() : ""), res);
        } catch (IOException e) {
            throw new RuntimeException("Invalid group query: " + cxsmiles, e);
        }
        for (int a = res.getAtomCount(); --a >= 0;) {
            MolAtom queryAtom = res.getAtom(a);
            int[] list = lists.get(a);
            if (list != null) {
                queryAtom.setAtno(128);
                queryAtom.setList(list);
            }
            Integer h = hCounts.get(a);
            if (h != null) {
                queryAtom.setQProp("H", h);
            }
        }
        return res;
    }

    private static int[] atomList(String body) {
        String[] symbols = body.split(",");
        int[] res = new int[symbols.length];
        for (int i = 0; i < symbols.length; i++) {
            String s = symbols[i].trim();
            s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
            res[i] = PeriodicSystem.getAtomicNumber(s);
        }
        return res;
    }

    /**
     * Returns the hydrogen count of a bracket atom such as <code>OH</code>,
     * <code>NH2</code> or <code>O-</code>.
     */
    private static int hCount(String body) {
        int i = 0;
        while (i < body.length() && Character.isDigit(body.charAt(i))) {
            i++; // isotope
        }
        if (i < body.length()) {
            i++; // first letter of the symbol
        }
        if (i < body.length() && Character.isLowerCase(body.charAt(i))) {
            i++;
        }
        while (i < body.length() && body.charAt(i) == '@') {
            i++;
        }
        if (i < body.length() && body.charAt(i) == 'H') {
            int j = i + 1;
            while (j < body.length() && Character.isDigit(body.charAt(j))) {
                j++;
            }
            return j == i + 1 ? 1 : Integer.parseInt(body.substring(i + 1, j));
        }
        return 0;
    }

    /**
     * A one-atom group on a carbon of an acyclic part of several atoms
     * (hydroxy, oxo, amino, imino and their chalcogen analogues). Matching it
     * marks the atom as a group atom, so that the chains are chosen by their
     * characteristic groups. The one-atom parts, the ions, and the groups on
     * other atoms are left to {@link SimpleGroup}.
     */
    private static class TerminalGroup extends Structure implements Cloneable {
        private final int bondType;

        private int wholeLength;

        TerminalGroup(int suffix1, int suffix2, String suffixName, String prefixName, String element, int bondType) {
            super(suffix1, suffix2, 0, suffixName, prefixName, element);
            this.bondType = bondType;
            rootBond = bondType;
            needLocant = true;
            ignoreQueryProperties = true; // the hydrogens are checked on the original atom
        }

        @Override
        void setMolecule(Molecule wholePart) {
            wholeLength = wholePart.getAtomCount();
        }

        @Override
        boolean specificCheckMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
            MolAtom a = SubmoleculeBuilder.originalAtom(matchedAtom);
            if (a.getCharge() != 0) {
                return false;
            }
            if (bondType == MolBond.SINGLE ? !SimpleGroup.isGroup(a) : !SimpleGroup.isGroup2(a)) {
                return false;
            }
            return a.getLigand(0).getAtno() == 6;
        }

        @Override
        boolean isAcceptable() {
            return wholeLength > 1;
        }
    }

    private static Structure prefixOnly(String prefixName, String query) {
        return new Structure(0, 0, 0, null, prefixName, query);
    }

    private static Structure[] createStructures() {
        ArrayList<Structure> res = new ArrayList<Structure>();

        // acids (7), their esters (9), halides (10) and anions (4), see Acid
        Structure carbonicAcid = new Acid(0, 1, "carbonic acid", null, "C(=O)([OH])[OH]");
        carbonicAcid.alwaysParent = true;
        res.add(carbonicAcid);
        res.add(new Acid(0, 2, "oxalic acid", null, "C(=O)([OH])C(=O)[OH]").notEster());
        res.add(new Acid(0, 3, "carbamic acid", null, "C(=O)([OH])N"));
        res.add(new Acid(0, 4, "cyanic acid", null, "C(#N)[OH]"));
        res.add(new Acid(1, 0, "carboperoxoic acid", "hydroperoxycarbonyl", "C(=O)O[OH]").carbonEating());
        res.add(new Acid(0, 0, "carboxylic acid", "carboxy", "C(=O)[OH]").carbonEating());
        // not an Acid, which names no ester or anion of an S-acid: the hydrogen is required
        res.add(new Structure(7, 2, 0, "carbothioic S-acid", "sulfanylcarbonyl", "C(=O)[SH]").carbonEating());
        res.add(new Acid(2, 1, "carbothioic O-acid", "hydroxycarbonothioyl", "C(=S)[OH]").carbonEating());
        res.add(new Acid(2, 2, "carbodithioic acid", "sulfanylcarbonothioyl", "C(=S)[SH]").carbonEating());
        res.add(new Acid(3, 1, "carbohydrazonic acid", "C-hydroxycarbonohydrazonoyl", "C(=NN)[OH] |$;N;N';$|")
                .carbonEating().stereoBond(0));
        res.add(new Acid(3, 0, "carboximidic acid", "C-hydroxycarbonimidoyl", "C(=N)[OH] |$;N;$|")
                .carbonEating().stereoBond(0));
        res.add(new Acid(6, 0, "phosphoric acid", null, "P(=O)([OH])([OH])[OH]"));
        res.add(new Acid(6, 1, "phosphorous acid", null, "P([OH])([OH])[OH]"));
        res.add(new Acid(7, 0, "sulfuric acid", null, "S(=O)(=O)([OH])[OH]"));
        res.add(new Acid(7, 1, "sulfurous acid", null, "S(=O)([OH])[OH]"));
        res.add(new Acid(4, 0, "sulfonic acid", "sulfo", "S(=O)(=O)[OH]").needLocant(true));
        res.add(new Acid(5, 0, "sulfinic acid", "sulfino", "S(=O)[OH]").needLocant(true));

        // prefix-only groups containing nitrogen
        res.add(prefixOnly("nitro", "[N+](=O)[O-]"));
        res.add(prefixOnly("nitro", "N(=O)=O"));
        res.add(prefixOnly("azido", "N=[N+]=[N-]"));
        res.add(prefixOnly("azido", "N=N#N"));
        res.add(prefixOnly("isocyanato", "N=C=O"));
        res.add(prefixOnly("isothiocyanato", "N=C=S"));
        res.add(prefixOnly("nitroso", "N=O"));
        // the same written with the nitrogen last, for the group on a ring: a nitrogen
        // bonded to the parent must be the last query atom (the turned groups, see Acyclic)
        res.add(prefixOnly("nitro", "[O-]1.O=[N+]1").turned("nitro"));
        res.add(prefixOnly("nitro", "O=1.O=N1").turned("nitro"));
        res.add(prefixOnly("azido", "[N-]=[N+]=N").turned("azido"));
        res.add(prefixOnly("azido", "N#N=N").turned("azido"));
        res.add(prefixOnly("isocyanato", "O=C=N").turned("isocyanato"));
        res.add(prefixOnly("isothiocyanato", "S=C=N").turned("isothiocyanato"));
        res.add(prefixOnly("nitroso", "O=N").turned("nitroso"));

        // hydrazides (12), searched before the amides, which would match their first nitrogen
        res.add(new Structure(12, 0, 0, "carbohydrazide", "hydrazinecarbonyl", "C(=O)NN |$;;N;N'$|")
                .carbonEating());

        // amides (11)
        res.add(new Structure(11, 0, 0, "carboxamide", "carbamoyl", "C(=O)N |$;;N$|")
                .carbonEating().turned("amido").radical(null, "amidyl").acceptsSubstituents());

        // amidines, the amides of the imidic acids
        res.add(new Structure(11, 3, 0, "carboximidamide", "carbamimidoyl", "C(=N)N |$;N';N$|")
                .carbonEating().stereoBond(0));

        // nitriles (14)
        res.add(new Structure(14, 0, 0, "carbonitrile", "cyano", "C#N").carbonEating());

        // aldehydes (15); as prefixes they are named "oxo" or "formyl"
        res.add(new Aldehyde(0, 0, "carbaldehyde", null, "C=O"));
        res.add(new Aldehyde(1, 0, "carbothialdehyde", null, "C=S"));

        // ketones (16), alcohols (17), hydroperoxides (18), amines (19), imines (20)
        res.add(new Structure(18, 0, 0, "peroxol", "hydroperoxy", "O[OH]")
                .needLocant(true).radical("hydroperoxyl", null));
        res.add(new TerminalGroup(16, 0, "one", "oxo", "O", MolBond.DOUBLE));
        res.add(new TerminalGroup(16, 1, "thione", "sulfanylidene", "S", MolBond.DOUBLE));
        res.add(new TerminalGroup(16, 2, "selone", "selanylidene", "[Se]", MolBond.DOUBLE));
        res.add(new TerminalGroup(16, 3, "tellone", "telluranylidene", "[Te]", MolBond.DOUBLE));
        res.add(new TerminalGroup(17, 0, "ol", "hydroxy", "O", MolBond.SINGLE));
        res.add(new TerminalGroup(17, 1, "thiol", "sulfanyl", "S", MolBond.SINGLE));
        res.add(new TerminalGroup(17, 2, "selenol", "selanyl", "[Se]", MolBond.SINGLE));
        res.add(new TerminalGroup(17, 3, "tellurol", "tellanyl", "[Te]", MolBond.SINGLE));
        res.add(new TerminalGroup(19, 0, "amine", "amino", "N", MolBond.SINGLE));
        res.add(new TerminalGroup(20, 0, "imine", "imino", "N", MolBond.DOUBLE));

        return res.toArray(new Structure[res.size()]);
    }

    /**
     * The characteristic groups in the order they are searched.
     */
    static Structure[] structures = createStructures();
}
