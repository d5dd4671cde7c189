/*
 * Builds and names one characteristic group of a molecule as a prefix, a suffix or a parent.
 * create picks the name text from a GroupDictionary.Structure: the plain, radical or turned form,
 * with the "yl" ending set by bond order. All three naming paths go through substituents(), which
 * tidies child substituents and collects locants, isotopes and stereo into a Modifiers object
 * before joining them with the ending. suffixJuniority and parentSeniority rank the group when a
 * suffix or parent is chosen. addSubstituents moves any substituent whose root is another
 * substituent's radical atom under that substituent.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;

class CharacteristicGroup extends SubstituablePart {

    // as root:
    MolAtom alternateRoot;
    // as a parent:
    MolBond rootBond; // the bond between the group and the parent

    String prefixName;

    /**
     * The name starts as the group's prefix name, becomes the radical name when start is a real
     * radical, and, when usualRadical is set and a turned prefix name exists, becomes the turned
     * radical or turned prefix name; that turned case also forces prefix to true.
     */
    static CharacteristicGroup create(MolAtom root, MolAtom alternateRoot, MolAtom start, GroupDictionary.Structure _group, boolean prefix, MolAtom usualRadical) {
        boolean turned = usualRadical != null;
        String name = _group.getPrefixName();

        if (_group.radicalName != null && Chem.isRealRadical(start))
            name = _group.radicalName;

        if (turned && _group.turnedPrefixName != null) {
            if (_group.turnedRadicalName != null && Chem.isRealRadical(start))
                name = _group.turnedRadicalName;
            else
                name = _group.turnedPrefixName;
            prefix = true;
        }

        if (root != null && start != null && name != null && name.endsWith("yl")) {
            int type = -1;
            // This is an identity test, true when name is the same string object as
            // turnedRadicalName, as after the turned radical branch; the order then comes from
            // start's radical count instead of the root-start bond.
            if (name == _group.turnedRadicalName)
                type = Chem.effectiveRadicalCount(start, false);
            else {
                MolBond bond = root.getBondTo(start);
                if (bond != null)
                    type = bond.getType();
            }
            // type stays -1 when root and start share no bond, leaving "yl" as is; for a double
            // bond (type 2) "yl" becomes Chem.substituentEnding[2].
            if (type > 0) {
                // replace the "yl" ending with the one matching the bond order
                name = name.substring(0, name.length() - 2) + Chem.substituentEnding[type];
            }
        }

        return new CharacteristicGroup(root, alternateRoot, start, _group, _group.eatCarbon, name, prefix, usualRadical);
    }

    /**
     * Leaves group null, which is why many methods below test group for null.
     */
    CharacteristicGroup(MolAtom origRoot) {
        super(origRoot);
    }

    CharacteristicGroup(MolAtom root, MolAtom alternateRoot, MolAtom start, GroupDictionary.Structure _group, boolean eatCarbon, String name, boolean prefix, MolAtom usualRadical) {
        super(root);
        radical = start;
        this.alternateRoot = alternateRoot;
        this.group = _group;
        this.eatCarbon = eatCarbon;
        this.prefixName = name;
        this.asPrefix = prefix;
        this.usualRadical = usualRadical;
    }

    /**
     * When the group consumes a carbon, alternateRoot stands in for the root.
     */
    protected MolAtom getOriginalRoot() {
        if (eatCarbon)
            return alternateRoot;
        else
            return super.getOriginalRoot();
    }

    boolean eatCarbon = false;
    boolean asPrefix;
    MolAtom usualRadical;

    GroupDictionary.Structure group;

    MolAtom[] atoms;

    /**
     * Stops at the second atom with this atomic number; false when atoms is null or at most one
     * matches.
     */
    boolean hasSeveral(int atno) {
        if (atoms == null)
            return false;
        int count = 0;
        for (MolAtom a : atoms)
            if (a.getAtno() == atno)
                if (++count == 2)
                    return true;
        return false;
    }

    void setRootBond(MolBond bond) {
        rootBond = bond;
    }

    /**
     * With no root bond, the group counts as singly bonded.
     */
    int getType() {
        return rootBond == null ? MolBond.SINGLE : rootBond.getType();
    }

// naming
    String getName() {
        if (asPrefix)
            return getPrefixName();
        else
            return getParentName();
    }

    public String toString() {
        // A group with no suffix form prints as its prefix name.
        if (group != null && group.suffixName == null)
            return getPrefixName();
        else
            return super.toString();
    }

    /**
     * Plain "amido" becomes "formamido"; any other "...amido" ending not starting with "carba"
     * gets "methan" before a vowel or "methane" before a consonant.
     */
    private String unsubstitutedVersion(String end) {
        if (end == "amido")
            return "formamido";
        else
            if (end.endsWith("amido") && !end.startsWith("carba")) {
                if (Util.isVowel(end.charAt(0)))
                    return "methan" + end;
                else
                    return "methane" + end;
            }
        return end;
    }

    /**
     * -899 marks an unlocated substituent; a null array also counts as unlocated.
     */
    private boolean hasUnlocatedSubstituent(int[] locants) {
        if (locants == null)
            return true;
        for (int i = locants.length; --i >= 0;)
            if (locants[i] == -899)
                return true;
        return false;
    }

    /**
     * Only for groups that accept substituents or have an "amido" prefix: simple "yl" substituents
     * are glued to the suffix when they are not complex, are benzene or a chain, or when the group
     * does not accept substituents.
     */
    private void prettifySubstituents() {
        if (substituents == null)
            return;
        if (group != null && (group.acceptsSubstituents || noYl())) {
            for (int i = substituents.length; --i >= 0;) {
                if (substituents[i] instanceof SimplePart) {
                    SimplePart p = (SimplePart)substituents[i];
                    if ("yl".equals(p.modifiers.getEnding()) &&
                        (!p.complex() || !group.acceptsSubstituents || p.isBenzene() || p instanceof Chain)) {
                        // When the group does not accept substituents, a "yl" part rooted on
                        // nitrogen (atomic number 7) stays unglued.
                        if (group != null && group.acceptsSubstituents || p.root.getAtno() != 7) {
                            p.glueToSuffix();
                        }
                    }
                }
            }
        }
    }

    /**
     * Each call first runs prettifySubstituents, so substituent state may change before names are
     * built. Locants, isotopes and, except for suffixes, the radical's chirality and the E/Z bond
     * are fed to Modifiers, whose prefix is printed before the ending.
     */
    String substituents(String end, boolean asPrefix, boolean asSuffix) {
        prettifySubstituents();
        boolean asParent = !asPrefix && !asSuffix;
        StringBuffer res = new StringBuffer();
        Modifiers mod = new Modifiers(this);
        if (substituents != null) {
            // Locants are computed only for a parent or a turned group; prefixes and suffixes get
            // null, which hasUnlocatedSubstituent treats as unlocated, so the ending is kept
            // unchanged.
            int[] roots = !asParent && !isTurned() ? null : computeRoots();
            mod.addSubstituents(roots, substituents);
            if (!hasUnlocatedSubstituent(roots))
                end = unsubstitutedVersion(end);
        } else
            end = unsubstitutedVersion(end);

        if (atoms != null) {
            for (MolAtom a : atoms)
                if (a != null) {
                    // The first atom is the consumed carbon when eatCarbon is set and gets no
                    // isotope label.
                    if (a == atoms[0] && group.eatCarbon) // the eaten carbon
                        continue;
                    if (a.getMassno() == 0) // mass number 0 means no isotope
                        continue;
                    // -899 records the isotope without a locant.
                    mod.addIsotope(-899, a.getAtno(), a.getMassno());
                }
        }

        if (!asSuffix) {
            // stereo of the radical only as prefix or parent
            mod.addChiralAtom(Chem.getChirality(radical));
            if (ezBond != null) {
                mod.addBond(MolBond.DOUBLE, originalMolecule.indexOf(ezBond.getAtom1()), originalMolecule.indexOf(ezBond.getAtom2()));
            }
        }

        mod.printPrefix(null, null, res);

        // "benzene" loses its last three letters, so "benzene" + "amido" gives "benzamido".
        if (end == "amido" && res.toString().endsWith("benzene")) // benzene + amido -> benzamido
            res.delete(res.length() - 3, res.length());

        // A hyphen separates the prefix text from an ending that itself contains a hyphen.
        if (res.length() > 0 && end.indexOf('-') != -1)
            res.append('-');

        res.append(end);
        // intern() returns the pooled instance, so identity comparisons with string literals, as
        // used throughout this class, match.
        return mod.getFullName(res.toString()).intern();
    }

    /**
     * True only when the group needs locants and at least one substituent's original root atom has
     * no extra label and is not the usual radical.
     */
    boolean needsLocants() {
        if (group == null || substituents == null)
            return false;
        if (!group.needsLocants())
            return false;

        boolean toLabelLess = false;
        for (Part sub : substituents) {
            if (sub == null)
                continue;
            MolAtom root = SubmoleculeBuilder.originalAtom(sub.root);
            if (root != null && root.getExtraLabel() == null && !isUsualRadical(root))
                toLabelLess = true;
        }

        return toLabelLess;
    }

    boolean isTurned() {
        return usualRadical != null;
    }

    boolean isUsualRadical(MolAtom a) {
        MolAtom radical = usualRadical != null ? usualRadical : this.radical;
        return a == SubmoleculeBuilder.originalAtom(radical);
    }

    /**
     * Gives one entry per substituent: -899 when the root has no original atom or is the usual
     * radical, -900 for the label " ", the hetero locant for unlabelled roots. Any other label
     * fails.
     */
    int[] computeRoots() {
        if (!needsLocants())
            return null;
        int[] res = new int[substituents.length];

        for (int i = substituents.length; --i >= 0;) {
            MolAtom root = SubmoleculeBuilder.originalAtom(substituents[i].root);
            if (root == null) {
                res[i] = -899;
                continue;
            } else if (isUsualRadical(root)) {
                res[i] = -899;
                continue;
            }

            String label = root.getExtraLabel();
            if (label == " ")
                res[i] = -900; // to order them before the numbered ones
            else if (label != null)
                throw new IUPACNamer.Failure("Locants should assigned to all atoms in the group: " + group);
            else
                res[i] = Part.heteroLocant(root);
        }

        return res;
    }

    String computePrefixName() {
        String end = getPrefixNameEnd();
        return substituents(end, true, false);
    }

    String getPrefixNameEnd() {
        if (prefixName != null)
            return prefixName;
        else
            throw new IUPACNamer.Failure("Group " + group + " cannot be expressed as a prefix");
    }

    /**
     * A group named as a prefix returns its bare prefix ending, without substituents.
     */
    String getSuffixName() {
        if (asPrefix)
            return getPrefixNameEnd();
        if (group.suffixName == null)
            throw new IUPACNamer.Failure("Group " + group + " cannot be a suffix");
        return substituents(group.suffixName, false, true).intern();
    }

    String getParentName() {
        return substituents(getParentNameStem(), false, false);
    }

    /**
     * A group with a radical is named from its prefix name; otherwise from its suffix name.
     */
    private String getParentNameStem() {
        String suffixName = hasRadical() ? prefixName : group.suffixName;
        if (suffixName == null)
            throw new IUPACNamer.Failure("Group " + group + " cannot be a parent");

// these have no counterpart prefix and must be handled as parents:
        if (suffixName == "carboxamide")
            return "formamide";
        else
            if (suffixName == "carboximidamide")
                return "methanimidamide";
            else
                if (suffixName == "carboxylate")
                    return "formate";

        return suffixName;
    }

    boolean isHydroxy() {
        return group != null && group.prefixName == "hydroxy";
    }

    boolean isKetone() {
        return group.suffixName == "one";
    }

    /**
     * A ketone whose root lies outside periodic table columns 14 to 16 cannot be a suffix;
     * suffixJuniority then returns -1.
     */
    boolean isNonSuffixKetone() {
        if (isKetone() && root != null) {
            int column = PeriodicSystem.getColumn(root.getAtno());
            if (column < 14 || column > 16)
                return true;
        }
        return false;
    }

    boolean isEster() {
        return group != null && group.getSuffix1() == 9;
    }

    private int specialJuniority = -1;
    MolBond ezBond; // from stereo modifiers

    protected String getSpecialLocant() {
        return null;
    }

    int repeatedPrimes = -1;

    /**
     * Juniority is doubled so the turned malus of 1 falls between groups: juniority 3 gives 6, or
     * 7 when turned, still below the 8 of juniority 4.
     */
    static final int suffixJuniorityMultiplier = 2;
    static final int suffixJuniorityTurnedMalus = 1;

    /**
     * Sets an override of 1 that suffixJuniority returns until clearAsSuffix resets it to -1.
     */
    void forceAsSuffix() { // when switching from prefix to suffix!
        specialJuniority = 1;
    }

    void clearAsSuffix() {
        specialJuniority = -1;
    }

    /**
     * The non-suffix ketone check comes first, so even a forced suffix override cannot apply to
     * such a ketone.
     */
    int suffixJuniority() {
        if (isNonSuffixKetone())
            return -1;
        if (specialJuniority != -1)
            return specialJuniority;

        int res = suffixJuniorityMultiplier * group.suffixJuniority;
        if (isTurned())
            res += suffixJuniorityTurnedMalus;

        return res;
    }

    /**
     * A group with no suffix form gets the largest possible value.
     */
    int parentSeniority() {
        if (group != null && group.suffixName == null)
            return Integer.MAX_VALUE; // not suffix => too big priority
        return super.parentSeniority();
    }

    /**
     * Simple only if the group is not marked complex and either has no substituents, accepts a
     * single methane substituent, or is an amido group with one non-complex substituent.
     */
    boolean complex() {
        if (group != null && group.complex)
            return true;
        if (substituents == null)
            return false;
        if (group == null)
            return true;
        if (group.acceptsSubstituents && substituents.length == 1 && substituents[0].isMethane())
            return false;
        if (noYl() && substituents.length == 1 && !substituents[0].complex())
            return false;
        return true;
    }

    boolean noYl() {
        return prefixName != null && prefixName.endsWith("amido");
    }

    void addSubstituents(Part[] newSubstituents) {
        if (newSubstituents == null || newSubstituents.length == 0)
            return;
        super.addSubstituents(newSubstituents);
        findSubstituentsOnSubstituents();
    }

    /**
     * For each ordered pair, if s1's root maps to the same original atom as s2's radical, s1 is
     * attached to s2 at s2's radical index and its slot is nulled. The nulls are then dropped, and
     * the kept parts end up in reverse order.
     */
    private void findSubstituentsOnSubstituents() {
        int nbRemoved = 0;
        for (int i = substituents.length; --i >= 0;) {
            for (int j = substituents.length; --j >= 0;) {
                if (i == j)
                    continue;
                Part s1 = substituents[i];
                Part s2 = substituents[j];
                // Slots nulled earlier in this loop must be skipped.
                if (s1 == null || s2 == null)
                    continue;
                MolAtom root1 = SubmoleculeBuilder.originalAtom(s1.root);
                MolAtom radical2 = SubmoleculeBuilder.originalAtom(s2.radical);
                if (root1 == radical2) { // substituent on substituent
                    s2.addSubstituent(s1,s2.originalMolecule.indexOf(s2.radical));
                    substituents[i] = null;
                    ++nbRemoved;
                }
            }
        }

        if (nbRemoved > 0) {
            final Part[] substituents = new Part[this.substituents.length - nbRemoved];
            for (int k = this.substituents.length, kept = 0; --k >= 0;)
                if (this.substituents[k] != null) {
                    substituents[kept++] = this.substituents[k];
                }
            this.substituents = substituents;
        }
    }

    void removeSubstituents(ArrayList substituents) {
        if (this.substituents == null)
            return;
        for (int i = this.substituents.length; --i >= 0;) {
            this.substituents[i].removeSubstituents(substituents);
        }
    }

    /**
     * Checks the radical atom, then the group's own atoms, then each substituent recursively,
     * before falling back to the superclass.
     */
    Part getRealParent(MolAtom atom) { // for locants
        if (atom == SubmoleculeBuilder.originalAtom(radical))
            return this;

        if (atoms != null)
            for (int i = atoms.length; --i >= 0;)
                if (atom == atoms[i])
                    return this;

        if (substituents != null) {
            for (int i = substituents.length; --i >= 0;) {
                Part sub = substituents[i];
                if (sub == null)
                    continue;
                Part res = sub.getRealParent(atom);
                if (res != null)
                    return res;
            }
        }
        return super.getRealParent(atom);
    }

    int getParentRootBondStereo() {
        if (rootBond == null)
            return 0;
        return Modifiers.getBondStereo(rootBond);
    }

    String getPrefix() {
        if (group == null)
            return null;
        return group.getPrefix();
    }

    /**
     * A nonzero group charge wins; zero defers to the superclass.
     */
    int getCharge() {
        final int charge = group == null ? 0 : group.getCharge();
        if (charge == 0)
            return super.getCharge();
        return charge;
    }
}
