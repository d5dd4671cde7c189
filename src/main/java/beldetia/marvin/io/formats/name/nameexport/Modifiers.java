package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Class for storing and adding details to names such as bonds, suffixes,
 * saturated atoms etc. This information is later used in the numbering process
 */
class Modifiers extends NumberingComparator {

    /** Part that contains the modifiers */
    Part part;

    /**
     * The part is kept so that atom lookups, bond-ignoring, locant needs and the original molecule
     * can all be read from it while numbering and printing.
     */
    Modifiers(Part p) {
        part = p;
    }

    /** Groups of symmetric saturated atoms */
    private ArrayList saturatedAtomGroups = new ArrayList();
    /**
     * Flattened copy of saturatedAtomGroups, built on the first compare call and reused
     * afterwards, so groups added after comparisons have started are not seen by it.
     */
    private int[] saturatedAtoms = null;
    /** (Primed) locants of automatically saturated atoms */
    private IntVector hydro;
    /** (Primed) locants of indicated hydrogen atoms */
    private IntVector indicated;

    /** n-ary index, n-ary index */
    IntVector bonds2 = new IntVector();
    /** n-ary index, n-ary index */
    IntVector bonds3 = new IntVector();

    /** Chiral atoms and the corresponding chirality, see Chem.CHIRALITY_XXX */
    IntVector chiralAtoms = new IntVector();
    /** Substituents (suffixes are treated separately) */
    ArrayList<Substituent> substituents;

    /**
     * Chirality value that addChiralAtom treats like zero, so such an atom gets no stereo
     * descriptor.
     */
    private static final int CHIRALITY_EITHER = 24;

    /**
     * @param index
     * @return ith substituent
     */
    Substituent substituent(int index) {
        // The index follows the current order of the list, which getSubstituents re-sorts in
        // place.
        return substituents.get(index);
    }

    /**
     * Each group stays a separate array so that analyseSaturatedAtoms can pair locants inside one
     * group; compare works on all groups flattened together.
     */
    void addSaturatedAtoms(int[] satoms) {
        saturatedAtomGroups.add(satoms);
    }

    /** e.g. for "hydro" prefix */
    void addHydro(int primedIndex) {
        // The vector is created by analyseSaturatedAtoms, which is the caller that fills it.
        hydro.add(primedIndex);
    }

    void addIndicatedHydrogen(int primedIndex) {
        // insertSorted keeps the vector ascending, so printPrefix can print the "H" locants in
        // order without sorting them.
        Util.insertSorted(primedIndex, indicated);
    }

    /**
     * The two atom indexes are appended as one pair to bonds2 or bonds3, so each list holds two
     * entries per bond and numberOfBonds halves their sizes. Multiplicity 4 throws unless State
     * reports a foreign call, in which case the bond is dropped; any other multiplicity besides 2
     * and 3 throws.
     */
    void addBond(int multiplicity, int ai, int aj) {
        IntVector bonds;
        if (multiplicity == 2)
            bonds = bonds2;
        else if (multiplicity == 3)
            bonds = bonds3;
        else if (multiplicity == 4) {
            if (State.getState().foreignCall)
                return;
            throw new RuntimeException("The structure could not be dearomatized");
        } else
            throw new RuntimeException("Unhandled bond type: " + multiplicity);
        bonds.add(ai);
        bonds.add(aj);
    }

    void addChiralAtom(int chirality) {
        // Records the chirality under atom index -899, the same value addSubstituent and
        // printSubstituents treat as having no located root; getLocant passes negative indexes
        // through unchanged.
        addChiralAtom(-899, chirality);
    }

    void addChiralAtom(int atom, int chirality) {
        // Zero and CHIRALITY_EITHER add nothing. Otherwise the atom and chirality go in as a flat
        // pair, which getStereoDescriptors reads back two entries at a time.
        if (chirality == 0 || chirality == CHIRALITY_EITHER)
            return;
        chiralAtoms.add(atom);
        chiralAtoms.add(chirality);
    }

    /**
     * Pairs an atom index with a charge-suffix text. The text is compared by reference (==)
     * against literals in printSuffixes and getSuffixAtomsInLocantPriorityOrder, so the same
     * literal strings have to be passed for ranking and grouping to match.
     */
    class Suffix {
        int     atom;
        String  suffix;
        Suffix(int a, String s) {
            atom = a;
            suffix = s;
        }
    }

    /**
     * Raw list of Suffix entries; printSuffixes sorts it in place by suffix rank and then by
     * locant.
     */
    ArrayList suffixes = new ArrayList();

    /**
     * A null suffix is ignored; repeated entries are kept, so printSuffixes can collapse them into
     * one multiplied suffix.
     */
    void addCumulativeSuffix(int atom, String suffix) {
        if (suffix == null)
            return;
        suffixes.add(new Suffix(atom, suffix));
    }

    /**
     * Null until the first isotope is added. It is kept in the Isotope natural order, which the
     * binary search in addIsotope needs; compare re-sorts it only temporarily.
     */
    private List<Isotope> isotopes;
    /**
     * One nuclide, given by atomic number and mass number, together with every location that
     * carries it. toString gives the mass number as a superscript followed by the element symbol.
     */
    static class Isotope implements Comparable<Isotope> {
        int atno, massno;
        IntVector locations = new IntVector();
        public String toString() {
            return superscript(massno) + PeriodicSystem.getSymbol(atno);
        }
        /**
         * Unicode superscript digits when the unicode option is set, else plain decimal digits,
         * e.g. 2 for deuterium.
         */
        private static String superscript(int number) {
            if (State.getOptions().unicode)
                return TextUtils.unicodeSuperscriptNumber(number);
            else
                return Integer.toString(number);
        }
        /**
         * Same choice as superscript, used for the count written after an isotope symbol.
         */
        private static String subscript(int number) {
            if (State.getOptions().unicode)
                return TextUtils.unicodeSubscriptNumber(number);
            else
                return Integer.toString(number);
        }
        /**
         * The natural order is the one binarySearch uses in addIsotope and the order printIsotopes
         * writes in.
         */
        public int compareTo(Isotope that) {
            return compareTo(that, false);
        }
        /**
         * Natural order: same element by ascending mass number, else alphabetical by element
         * symbol. Locant order: descending atomic number, then descending mass number. Example: 2H
         * against 3H gives -1 naturally (2H first) and +1 in locant order (3H first).
         */
        public int compareTo(Isotope that, boolean sortForLocants) {
            if (sortForLocants) {
                if (atno == that.atno)
                    return that.massno - massno; // decreasing massno
                else
                    return that.atno - atno; // decreasing Z
            } else {
                if (atno == that.atno)
                    return massno - that.massno;
                else
                    return PeriodicSystem.getSymbol(atno).compareTo(PeriodicSystem.getSymbol(that.atno));
            }
        }
    }

    void addIsotope(int locant, int massno) {
        // The locant is used as an atom index into the part to look up the element.
        addIsotope(locant, part.getAtom(locant).getAtno(), massno);
    }

    void addIsotope(int locant, int atno, int massno) {
        // Example of the merge: with isotopes holding [13C], adding 2H compares "C" with "H", so
        // binarySearch returns -2 and the new entry goes to index 1. Adding 13C again returns
        // index 0, and the locant is appended to that existing entry instead.
        Isotope isotope = new Isotope();
        isotope.atno = atno;
        isotope.massno = massno;
        if (isotopes == null) {
            isotopes = new ArrayList<Isotope>();
            isotopes.add(isotope);
        } else {
            // compareTo returns zero only for an equal atomic number and mass number, so a hit
            // means the same nuclide is already present.
            int index = Collections.binarySearch(isotopes, isotope);
            if (index >= 0)
                isotope = isotopes.get(index);
            else {
                // Converts the negative search result to its insertion point, which keeps the list
                // sorted.
                index = -(index + 1);
                isotopes.add(index, isotope);
            }
        }
        isotope.locations.add(locant);
    }

    /**
     * Concatenates the raw locations in the current isotope order without sorting; compare calls
     * it only after checking isotopes is non-null.
     */
    int[] getAllIstopeLocants() {
        IntVector res = new IntVector();
        for (Isotope i : isotopes)
            res.addAll(i.locations);
        return res.toArray();
    }

    /**
     * Within each isotope the locants are sorted, but the isotopes are concatenated in the current
     * list order, which is why compare re-sorts the list with sortIsotopesForLocants before
     * calling this.
     */
    int[] getAllIstopeLocants(int[] numbering, int[] primes) {
        IntVector res = new IntVector();
        for (Isotope i : isotopes) {
            int[] locants = Util.locants(numbering, primes, i.locations.toArray());
            Arrays.sort(locants);
            res.addAll(new IntVector(locants));
        }
        return res.toArray();
    }

    int numberOfBonds() {
        // A part that ignores bonds reports none, even though pairs may be stored.
        if (part.ignoreBonds())
            return 0;
        // Each bond occupies two entries, e.g. one double and one triple bond give (2 + 2) / 2 =
        // 2.
        return (bonds2.size() + bonds3.size()) / 2;
    }

    boolean hasNoBonds() {
        return numberOfBonds() == 0;
    }
    /**
     * True only when nothing at all has been recorded. Substituents, ending, retained name and
     * isotopes are created lazily, so they are tested against null, while suffixes and chiralAtoms
     * are tested for emptiness.
     */
    boolean isEmpty() {
        return saturatedAtomGroups.isEmpty() && hasNoBonds() &&
            substituents == null && ending == null && retainedNameAndSuffix == null && suffixes.isEmpty() &&
            chiralAtoms.isEmpty() && isotopes == null;
    }

    /**
     * True when there are no substituents or when every root is negative, i.e. none is attached at
     * a numbered atom.
     */
    boolean noLocatedSubstituents() {
        if (substituents == null)
            return true;
        for (int i = substituents.size(); --i >= 0; )
            if (substituent(i).root >= 0)
                return false;
        return true;
    }

    /**
     * Detached substituents are skipped. Any other substituent whose root is a negative special
     * code other than -899, or that carries an extra locant, makes locants necessary even on parts
     * that could otherwise omit them.
     */
    boolean hasAlwaysLocatedSubstituents() {
        if (substituents == null)
            return false;
        for (int i = substituents.size(); --i >= 0; ) {
            Substituent s = substituent(i);
            if (s.isDetached())
                continue;
            if (s.root < 0 && s.root != -899 || s.extraLocant != null)
                return true;
        }
        return false;
    }

    /**
     * if hasLocatedSubstituents() is false, this doesn't say whether the final
     * name has unlocated substituents, this depends on whether if the part
     * actually needs them (eg. benzene doesn't, but cyclic carbon-chains do)
     *
     * @return whether the substituents of the part need locants
     */
    boolean needsSubstituentLocants() {
        if (hasAlwaysLocatedSubstituents())
            return true;
        return part.needsLocants(); // not first since it is called elsewhere
    }

    /**
     * a suffix is a characteristic group written at the end of a name
     * (but before the '-yl' ending of the selecetd part
     * (eg. acetoxyethan-2,2-dicarboxylic acid, where carboxylic acid is the suffix)
     */
    void findSuffixGroup(Molecule m, IntVector roots, ArrayList substituents) {
        // The first loop finds the lowest positive suffixJuniority (lower is more senior) and
        // counts in endingCount how many substituents share it. Example, scanning backwards over
        // juniorities [5, 3, 3, 7]: 7 sets mostSenior 7, count 1; the first 3 resets to 3, count
        // 1; the second 3 makes count 2; 5 is skipped.
        int mostSenior = Integer.MAX_VALUE;
        // Only runs when no ending has been set and the part accepts a suffix; the rewriting steps
        // at the end run in either case.
        if (ending == null && part.canHaveSuffix()) {
            for (int i = substituents.size(); --i >= 0; ) {
                Part substituent = (Part)substituents.get(i);
                if (substituent == null)
                    continue;
                // charged suffixes (ylium, uide) cannot be used if an ordinary
                // suffix is available
                if (suffixes.size() > 0 && !substituent.hasCharge())
                    continue;
                int juniority = substituent.suffixJuniority();
                // A juniority of zero or below marks a group that cannot be a suffix.
                if (juniority <= 0 || juniority > mostSenior)
                    continue;
                if (juniority < mostSenior) {
                    mostSenior = juniority;
                    endingCount = 1;
                } else {
                    endingCount++;
                }
            }
            for (int k = substituents.size(); --k >= 0; ) {
                Part substituent = (Part)substituents.get(k);
                if (substituent == null)
                    continue;
                if (substituent.suffixJuniority() != mostSenior)
                    continue;
                // Every entry matching the most senior juniority is cast to CharacteristicGroup
                // and then owns its atoms through this part.
                CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
                if (suffixGroups == null)
                    suffixGroups = new ArrayList();
                suffixGroups.add(suffixGroup);
                GroupMatch.setOwners(suffixGroup.atoms, part);
                // With one or two suffix groups the carbon is not absorbed into the suffix. With
                // more, on a chain with an alternate root, the root of that substituent is moved
                // to the alternate root's index in the original chain.
                if (suffixGroup.eatCarbon) {
                    if (endingCount <= 2)
                        suffixGroup.eatCarbon = false;
                    else if (suffixGroup.alternateRoot != null && part instanceof Chain)
                        roots.set(k, Util.indexOf(suffixGroup.alternateRoot, ((Chain)part).originalChain));
                }
            }
        }
        // Must come after the suffix groups are chosen, because isSuffix in the rewrite reads
        // suffixGroups.
        rewriteSystematicSubstituents(roots, substituents);
        rewriteSuffix();
    }

    /**
     * a suffix is a characteristic group written at the end of a name
     * (but before the '-yl' ending of the selecetd part
     * (eg. acetoxyethan-2,2-dicarboxylic acid, where carboxylic acid is the suffix)
     */
    void findSuffixGroup() {
        // Unlike the overload above, this works on the Substituent list, does not check for an
        // existing ending, and removes the chosen groups from the substituents.
        if (substituents == null)
            return;
        if (!part.canHaveSuffix())
            return;
        int mostSenior = Integer.MAX_VALUE;
        for (Substituent s : substituents) {
            Part substituent = s.part;
            // charged suffixes (ylium, uide) cannot be used if an ordinary
            // suffix is available
            if (suffixes.size() > 0 && !substituent.hasCharge())
                continue;
            int juniority = substituent.suffixJuniority();
            if (juniority <= 0 || juniority > mostSenior)
                continue;
            if (juniority < mostSenior) {
                mostSenior = juniority;
                endingCount = 1;
            } else {
                endingCount++;
            }
        }
        // Collects the roots of located suffix groups. The count of a root before adding it is the
        // group's rank at that atom, e.g. the second group on root 4 gets rank 1 and therefore one
        // prime on its extra locants.
        IntVector suffixLocants = null;
        for (int i = substituents.size(); --i >= 0; ) {
            Substituent s = substituents.get(i);
            Part substituent = s.part;
            int juniority = substituent.suffixJuniority();
            if (juniority != mostSenior)
                continue;
            // Removal is safe because the loop runs backwards, so lower indexes are not shifted.
            substituents.remove(i);
            CharacteristicGroup suffixGroup = (CharacteristicGroup)substituent;
            if (suffixGroups == null)
                suffixGroups = new ArrayList<CharacteristicGroup>();
            suffixGroups.add(suffixGroup);
            GroupMatch.setOwners(suffixGroup.atoms, part);
            // if a part attaches to a suffix-capable characteristic group,
            // e.g. a methyl goes on a carboxyl carbon, this methyl will count
            // as a suffix when naming the parent chain.
            addSuffixSubstituents(suffixGroup, s.root, suffixLocants == null ? 0 : suffixLocants.count(s.root));
            if (s.hasRoot) {
                if (suffixLocants == null)
                    suffixLocants = new IntVector();
                suffixLocants.add(s.root);
            }
        }
        // Only when at least one group had a root is the suffix registered and the locant array
        // stored.
        if (suffixLocants != null) {
            registerSuffix();
            this.suffixLocants = suffixLocants.toArray();
        }
    }

    /**
     * Cis/trans values of double bonds inside suffix groups. getPositions adds them in stereo mode
     * with no locant.
     */
    private IntVector ezBondStereo = null;

    /**
     * Moves the group's chirality and E/Z bond onto this part, then hands over each non-hydrogen
     * substituent of the group, nulling it in the group so it is not named twice. The locant comes
     * from the root atom's label: no label gives a hetero-locant code; one ending uses the label
     * as a group locant; several endings locate it at the group root with the label, plus primes
     * for groupRank, as extra locant.
     */
    private void addSuffixSubstituents(CharacteristicGroup g, int groupRoot, int groupRank) {
        addChiralAtom(Chem.getChirality(g.radical));
        if (g.ezBond != null)
            addEZBondStereo(Canonicalizer.getStereo(g.ezBond.getAtom1(), g.ezBond.getAtom2()));
        if (g.substituents == null)
            return;
        for (int s = g.substituents.length; --s >= 0; ) {
            Part p = g.substituents[s];
            if (p.isHydrogen())
                continue;
            g.substituents[s] = null;
            String label = p.root.getExtraLabel();
            // A suffix that needs locants falls back to the element symbol of the root atom when
            // it has no extra label.
            if (label == null && !hasUnlocatedSuffix())
                label = p.root.getSymbol();
            int locant; String extraLocant = null;
            if (label == null)
                locant = Part.heteroLocant(p.root);
            else if (endingCount == 1)
                locant = Util.groupLocant(label);
            else {
                locant = groupRoot;
                extraLocant = label;
                // Compared by reference: a label that is the single-space literal gets no primes.
                if (label != " ")
                    extraLocant += Util.primes(groupRank);
            }
            addSubstituent(true, locant, extraLocant, p);
            // Counted so that getNumberOfLocants can subtract these, since they are located by
            // group labels.
            ++indirectSubstituents;
        }
    }
    void addEZBondStereo(int stereo) {
        // The vector is created on first use.
        if (ezBondStereo == null)
            ezBondStereo = new IntVector();
        ezBondStereo.add(stereo);
    }

    /**
     * eg. aminomethane is methanamine
     */
    void rewriteSystematicSubstituents(IntVector roots, ArrayList substituents) {
        // Each characteristic group that is not a suffix, has a group, and has no prefix name is
        // replaced by a systematic Acyclic branch. Its atoms' extra labels are cleared first so
        // the branch does not inherit them.
        for (int i = substituents.size(); --i >= 0; ) {
            if (!(substituents.get(i) instanceof CharacteristicGroup))
                continue;
            CharacteristicGroup g = (CharacteristicGroup)substituents.get(i);
            if (isSuffix(g))
                continue;
            if (g.group == null || g.prefixName != null)
                continue;
            for (int a = g.atoms.length; --a >= 0; )
                g.atoms[a].clearExtraLabel();
            // Without an alternate root the branch starts from the group's radical and replaces
            // the entry in place, keeping roots aligned.
            if (g.alternateRoot == null) {
                Part systematic = new Acyclic(g.originalMolecule, null, g.root, g.radical,
                        State.getState().topologyAnalyser).branch();
                substituents.set(i, systematic);
                continue;
            }
            // With an alternate root the entry and its root are removed, and one branch per
            // remaining neighbour of the group root is appended with the same root. Appended
            // entries sit past the loop's current index, so the backward loop does not revisit
            // them.
            int root = roots.remove(i);
            substituents.remove(i);
            for (int neighb = g.root.getBondCount(); --neighb >= 0; ) {
                MolAtom start = g.root.getLigand(neighb);
                start = SubmoleculeBuilder.localAtom(start, g.originalMolecule);
                if (start == g.alternateRoot || start == null)
                    continue;
                Part systematic = new Acyclic(g.originalMolecule, null, g.root, start,
                        State.getState().topologyAnalyser).branch();
                roots.add(root);
                substituents.add(systematic);
            }
        }
    }

    /**
     * Matches on juniority only, so any group as senior as the chosen suffix counts, whether or
     * not it is in suffixGroups.
     */
    boolean isSuffix(CharacteristicGroup g) {
        return suffixGroups != null && suffixGroupsJuniority() == g.suffixJuniority();
    }

    /**
     * Parallel arrays of roots and parts; with null roots ordinary substituents get -899 and
     * suffix groups -1. Entries as senior as the chosen suffix are folded in through
     * addSuffixSubstituents, and their roots become suffixLocants. The rank at a root is taken
     * before it is added. The prefix name is reset at the end so it is rebuilt from the new
     * content.
     */
    void addSubstituents(int[] roots, Part[] substituents) {
        int mostSenior = Integer.MAX_VALUE;
        IntVector suffixLocants = null;
        if (suffixGroups != null) {
            mostSenior = suffixGroupsJuniority();
            if (roots != null)
                suffixLocants = new IntVector();
        }
        int i = substituents.length;
        while (--i >= 0) {
            Part substituent = substituents[i];
            if (substituent == null)
                continue;
            if (substituent.suffixJuniority() == mostSenior) {
                CharacteristicGroup g = (CharacteristicGroup)substituent;
                addSuffixSubstituents(g, roots == null ? -1 : roots[i], suffixLocants == null ? 0 : suffixLocants.count(roots[i]));
                if (suffixLocants != null)
                    suffixLocants.add(roots[i]);
            } else {
                String extraLocant = substituent.root == null ? null : substituent.root.getExtraLabel();
                addSubstituent(true, roots == null ? -899 : roots[i], extraLocant, substituent);
            }
        }
        // registerSuffix sets the ending, and addSuffixPrefix then builds the multiplied prefix
        // from endingCount.
        if (suffixGroups != null) {
            registerSuffix();
            addSuffixPrefix();
        }
        if (suffixLocants != null && suffixLocants.size() > 0)
            this.suffixLocants = suffixLocants.toArray();
        part.resetPrefixName();
    }

    @SuppressWarnings("unused")
    private boolean hasGeminal(Part[] substituents, int mostSenior, int[] roots) {
        if (substituents.length < 2)
            return false;
        IntVector suffixLocants = new IntVector();
        for (int i = substituents.length; --i >= 0; ) {
            Part substituent = substituents[i];
            if (substituent == null || substituent.suffixJuniority() != mostSenior)
                continue;
            if (suffixLocants.indexOf(roots[i]) != -1)
                return true;
            suffixLocants.add(roots[i]);
        }
        return false;
    }

    /**
     * Always marked as having a root; extra locant is null.
     */
    void addSubstituent(int root, Part substituent) {
        addSubstituent(true, root, null, substituent);
    }

    /**
     * Wraps fixed text in an atomless Part whose name is that text. Root 0 with hasRoot false
     * keeps it in alphabetical sorting but prints it without a locant.
     */
    void addPrefix(final String prefix) {
        addSubstituent(false, 0, null, new Part((MolAtom)null) {
            String getName() {
                return prefix;
            }
        });
    }

    /**
     * A hydrogen with a mass number becomes an isotope at the root instead of a substituent. Root
     * codes: -900 turns the extra locant into the single-space literal (detached, followed by a
     * space when printed). -899 with a label resolvable by Util.groupLocant takes that group
     * locant. Other negative roots force hasRoot on, and -899 forces it off.
     */
    private void addSubstituent(boolean hasRoot, int root, String extraLocant, Part substituent) {
        if (substituent.isHydrogen()) {
            int isotope = substituent.getAtom(0).getMassno();
            if (isotope != 0) {
                addIsotope(root, 1, isotope);
                return;
            }
        }
        substituent.setParent(part);
        if (root == -900)
            extraLocant = " ";
        else if (root == -899 && Util.groupLocant(extraLocant) != null)
            root = Util.groupLocant(extraLocant);
        else {
            hasRoot |= root < 0;
            hasRoot &= root != -899;
        }
        // A negative root combined with the single-space literal never counts as located, e.g.
        // -900 always ends with hasRoot false.
        hasRoot &= root >= 0 || extraLocant != " ";
        if (substituents == null)
            substituents = new ArrayList<Substituent>();
        substituents.add(new Substituent(substituent, this, root, hasRoot, extraLocant));
        // The cached prefix name depends on the substituents, so it is reset after each addition.
        part.resetPrefixName();
    }

    /**
     * @return Names of all substituents
     */
    List<String> getSubstituents() {
        // Rewriting can empty the list and set it to null, hence the second null check. Because
        // the list is then sorted in place, the returned names line up with substituent(i) for the
        // same i.
        if (substituents == null)
            return Collections.emptyList();
        rewriteSubstituents();
        if (substituents == null)
            return Collections.emptyList();
        Substituent.sort(substituents);
        ArrayList<String> substituentNames = new ArrayList<String>(substituents.size());
        for (int i = 0; i < substituents.size(); i++)
            substituentNames.add(substituent(i).getName());
        return substituentNames;
    }

    /**
     * Replaces the parent name together with its suffix; printPrefix appends it last and reports
     * the name as complete.
     */
    private String retainedNameAndSuffix;
    /**
     * Replaces the whole name; printPrefix returns it before writing anything else.
     */
    private String fullRetainedName;

    /**
     * Check for rare cases when a retained name plus a suffix should be used
     * E.g. "aniline" is better than benzenamine
     */
    private void rewriteSuffix() {
        // Only a single amine suffix on benzene qualifies; group charge 0, +1 or -1 selects the
        // name, and any other charge leaves it unset.
        if (suffixGroups == null)
            return;
        if (endingCount == 1 && part.isBenzene() && suffixGroup(0).isAmine()) {
            SimpleGroup amine = ((SimpleGroup)suffixGroup(0));
            if (amine.getGroupCharge() == 0)
                retainedNameAndSuffix = "aniline";
            else if (amine.getGroupCharge() == 1)
                retainedNameAndSuffix = "anilinium";
            else if (amine.getGroupCharge() == -1)
                retainedNameAndSuffix = "anilinide";
        }
    }

    /**
     * Try to use better substituent names
     */
    private void rewriteSubstituents() {
        // Order matters: the anisole check sees the list before any entries are removed, and an
        // emptied list is set back to null so that every later null check means "no substituents".
        if (suffixGroups == null && ending == null && part.isBenzene() && substituents != null &&
                substituents.size() == 1) {
            String substituentName = substituents.get(0).getName();
            if (substituentName.equals("methoxy"))
                fullRetainedName = "anisole";
        }
        rewriteChainSubstituents();
        removeIndirectSubstituents();
        findSubstituentsNamedAsSuffixes();
        if (substituents != null && substituents.size() == 0)
            substituents = null;
    }

    /**
     * Only chains whose suffix has at most one recorded location. An oxo on the same atom as the
     * first suffix group's root is removed and merged into the ending as "oyl" plus that group's
     * name. The name is compared by reference with the literal "oxo".
     */
    private void rewriteChainSubstituents() {
        if (!(part instanceof Chain))
            return;
        if (suffixGroups == null || suffixLocants != null && suffixLocants.length > 1)
            return;
        for (Iterator i = substituents.iterator(); i.hasNext(); ) {
            Substituent substituent = (Substituent)i.next();
            if (substituent.part.root != suffixGroup(0).root)
                continue;
            if (substituent.getName() != "oxo")
                continue;
            // Removing through the iterator avoids skipping entries as the list shrinks.
            i.remove();
            setEnding("oyl" + suffixGroup(0).getName());
        }
    }

    /**
     * Each substituent's part is given the whole list first; the second backward pass then removes
     * every entry whose toRemove flag is set. Keeping the passes apart leaves indexes stable while
     * the first pass runs.
     */
    private void removeIndirectSubstituents() {
        for (int i = substituents.size(); --i >= 0; ) {
            Substituent substituent = substituent(i);
            substituent.part.removeSubstituents(substituents);
        }
        for (int k = substituents.size(); --k >= 0; ) {
            Substituent substituent = substituent(k);
            if (substituent.toRemove)
                substituents.remove(k);
        }
    }

    /**
     * e.g. replace "oxo" with "oyl" if it is on a part ending in "yl". Must
     * only be called if there are no suffix characteristic groups
     */
    private void findSubstituentsNamedAsSuffixes() {
        // Applies only without suffix groups, with the ending being the literal "yl", on a chain
        // whose radical is carbon. A substituent on the radical with one of the listed names is
        // removed, its name picks the new ending, and the suffix locant is dropped, e.g. oxo gives
        // "oyl".
        if (suffixGroups != null)
            return;
        if (ending != "yl" || !(part instanceof Chain) || part.radical.getAtno() != 6)
            return;
        int radical = part.originalMolecule.indexOf(part.radical);
        for (int i = substituents.size(); --i >= 0; ) {
            Substituent s = substituent(i);
            if (s.root != radical)
                continue;
            String name = s.getName();
            String newEnding = null;
            if (name.equals("oxo"))
                newEnding = "oyl";
            else if (name.equals("sulfanylidene"))
                newEnding = "thioyl";
            else if (name.equals("imino"))
                newEnding = "imidoyl";
            else if (name.equals("hydrazinylidene"))
                newEnding = "hydrazonoyl";
            else if (name.equals("selanylidene"))
                newEnding = "selenoyl";
            else if (name.equals("telluranylidene"))
                newEnding = "telluroyl";
            if (newEnding != null) {
                substituents.remove(i);
                ending = newEnding;
                omitSuffixLocant = true;
            }
        }
    }

    /**
     * Returns the leading parenthesised part, including the closing bracket, e.g. "(x)abc" gives
     * "(x)"; null when the text does not start with "(" or has no ")".
     */
    static String preSuffix(String suffix) {
        if (!suffix.startsWith("("))
            return null;
        int close = suffix.indexOf(')', 1);
        if (close == -1)
            return null;
        return suffix.substring(0, close + 1);
    }

    /**
     * Takes the first suffix group's suffix name, sets aside any parenthesised pre-suffix,
     * shortens "carb..." forms on carbon chains with at most two groups, and stores the result
     * with the pre-suffix put back. Examples: "carbothialdehyde" is cut by substring(5, 10) to
     * "thial"; "carbonitrile" loses "carbo" to give "nitrile"; "carbonyl chloride" gives "o" plus
     * "yl chloride".
     */
    void registerSuffix() {
        String suffix = suffixGroup(0).getSuffixName();
        String preSuffix = preSuffix(suffix);
        suffix = preSuffix ==  null ? suffix : suffix.substring(preSuffix.length());
        // hard coded list of exceptions
        if (canRemoveCarboFromSuffix() && suffix.startsWith("carb")) {
            // Interning makes the == comparisons against literals below equivalent to equals.
            suffix = suffix.intern();
            if (suffix == "carboxylic acid")
                suffix = "oic acid";
            else if (suffix == "carboxylic acidium")
                suffix = "oic acidium";
            else if (suffix == "carboxylate")
                suffix = "oate";
            else if (suffix == "carbaldehyde")
                suffix = "al";
            else if (suffix == "carbothialdehyde" || suffix == "carboselenaldehyde" || suffix == "carbotelluraldehyde")
                suffix = suffix.substring(5, suffix.length() - 6);
            else if (suffix == "carboximidic acid")
                suffix = "imidic acid";
            else if (suffix == "carboximidate")
                suffix = "imidate";
            else if (suffix == "carbohydrazonic acid")
                suffix = "hydrazonic acid";
            else if (suffix == "carbohydrazonate")
                suffix = "hydrazonate";
            else if (suffix == "carboperoxoic acid")
                suffix = "peroxoic acid";
            else if (suffix == "carbothioic S-acid")
                suffix = "thioic S-acid";
            else if (suffix == "carbothioic O-acid")
                suffix = "thioic O-acid";
            else if (suffix == "carboselenothioic S-acid")
                suffix = "selenothioic S-acid";
            else if (suffix == "carbodithioic acid")
                suffix = "dithioic acid";
            else if (suffix == "carboimidothioic acid")
                suffix = "imidothioic acid";
            else if (suffix == "carboxamide")
                suffix = "amide";
            else if (suffix == "carboxamidium")
                suffix = "amidium";
            else if (suffix == "carboxamidylium")
                suffix = "amidylium";
            else if (suffix == "carboximidamide")
                suffix = "imidamide";
            else if (suffix.startsWith("carbo") && (suffix.endsWith("acid") || suffix.endsWith("amide") || suffix.endsWith("hydrazide")
                    || suffix.endsWith("oate") || suffix.startsWith("carbonitril")))
                suffix = suffix.substring(5);
            else if (suffix.startsWith("carbonyl") && suffix.endsWith("ide"))
                suffix = "o" + suffix.substring(6);
        }
        // The ending locant is reset to -1 and the prefix name invalidated through setEnding.
        setEnding(-1, preSuffix == null ? suffix : preSuffix + suffix);
    }

    /**
     * True only for a Chain part with at most two suffix groups whose original chain contains at
     * least one carbon atom.
     */
    private boolean canRemoveCarboFromSuffix() {
        if (endingCount <= 2 && part instanceof Chain) {
            MolAtom[] chain = ((Chain)part).originalChain;
            for (int i = chain.length; --i >= 0; )
                if (chain[i].getAtno() == 6)
                    return true;
            return false;
        } else {
            return false;
        }
    }

    /**
     * With one suffix group the group's prefix is used unchanged. With several, a leading "N-"
     * becomes a list of N labels, each followed by Util.primes(i) for i from 0 to endingCount - 1,
     * then a dash, then Chem.diMultiplier(endingCount) and the rest of the prefix.
     */
    private void addSuffixPrefix() {
        String suffixPrefix = suffixGroup(0).group == null ? null : suffixGroup(0).group.suffixPrefix;
        if (suffixPrefix == null)
            return;
        if (endingCount == 1) {
            this.suffixPrefix = suffixPrefix;
            return;
        }
        String head;
        if (suffixPrefix.startsWith("N-")) {
            head = "N";
            suffixPrefix = suffixPrefix.substring(2);
        } else
            head = null;
        StringBuffer res = new StringBuffer();
        if (head != null) {
            for (int i = 0; i < endingCount; i++) {
                if (i > 0)
                    res.append(',');
                res.append(head).append(Util.primes(i));
            }
            res.append('-');
        }
        res.append(Chem.diMultiplier(endingCount)).append(suffixPrefix);
        this.suffixPrefix = res.toString();
    }

    /**
     * Within each run of equal names in the sorted list, sorts the matching slice of locants
     * ascending. Example: names [bromo, bromo, chloro] with locants [5, 2, 3] become [2, 5, 3].
     * The locants have to follow getSubstituents order, as getSortedRoots gives them.
     */
    void sortMultipleSubstituents(int[] locants) {
        List<String> substituents = getSubstituents();
        for (int i = 0; i < substituents.size(); ) {
            String name = substituents.get(i);
            int start = i;
            do {
                i++;
            } while (i < substituents.size() && name.equals(substituents.get(i)));
            Arrays.sort(locants, start, i);
        }
    }

    /**
     * Numberings without primes.
     */
    @Override
    int compare(int[] numbering1, int[] numbering2) {
        return compare(numbering1, null, numbering2, null);
    }

    /**
     * Criteria are tried in turn and the first nonzero difference decides; later criteria only
     * break ties. The sign convention is that of the Util comparison helpers.
     */
    int compare(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
        S2NOptions options = State.getOptions();
        // Flattened once and reused for every later comparison.
        if (saturatedAtoms == null)
            saturatedAtoms = Util.flatten(saturatedAtomGroups);
        int[] saturatedLocants1 = Util.locants(numbering1, primes1, saturatedAtoms);
        int[] saturatedLocants2 = Util.locants(numbering2, primes2, saturatedAtoms);
        int diff;
        // The option decides whether indicated hydrogen and saturated locants are compared before
        // everything else or only after stereo at the end.
        if (options.minimizeSaturatedAtomsFirst) {
            diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
            if (diff != 0)
                return diff;
        }
        // P-14.4(eii)
        diff = compareRadicalLocants(numbering1, primes1, numbering2, primes2);
        if (diff != 0)
            return diff;
        // Suffix atoms are compared first as a set and then point to point, with ylium and uide
        // atoms in front.
        if (!suffixes.isEmpty()) {
            int[] atoms = getSuffixAtomsInLocantPriorityOrder();
            int[] locants1 = getLocants(numbering1, primes1, atoms);
            int[] locants2 = getLocants(numbering2, primes2, atoms);
            // P-14.4(f)
            diff = Util.setComparison(locants1, locants2);
            if (diff != 0)
                return diff;
            // the position of each suffix should be as low as possible
            diff = Util.pointToPointComparison(locants1, locants2);
            if (diff != 0)
                return diff;
        }
        // P-14.4(g)
        diff = compareSuffixLocants(numbering1, primes1, numbering2, primes2);
        if (diff != 0)
            return diff;
        // getAllPositions keeps in slot 0 a counter that is decremented once per non-consecutive
        // bond. Example: numbering1 with one such bond (-1) against numbering2 with none (0) gives
        // diff 1.
        long[] positions1 = getPositions(numbering1, primes1);
        long[] positions2 = getPositions(numbering2, primes2);
        diff = (int)(-positions1[0] + positions2[0]); // negate for decreasing set comparison
        if (diff != 0)
            return diff;
        // Double and triple bond positions together, each encoding both locants and the mark as
        // one long.
        diff = Util.setComparison(positions1, positions2);
        if (diff != 0)
            return diff;
        // P-14.4(h)
        // how unsaturated part of the ring is arranged
        positions1 = getPositions2(numbering1, primes1);
        positions2 = getPositions2(numbering2, primes2);
        diff = Util.setComparison(positions1, positions2);
        if (diff != 0)
            return diff;
        // Saturated locants, then the prime counts of the saturated atoms when primes are in use.
        if (options.minimizeSaturatedAtomsFirst) {
            diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
            if (diff != 0)
                return diff;
            if (primes1 != null) {
                diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), Util.apply(primes2, saturatedAtoms));
                if (diff != 0)
                    return diff;
            }
        }
        // P-14.4(i)-(k)
        getSubstituents();
        if (substituents != null) {
            // Both numberings use the same root array, so s1 and s2 line up substituent by
            // substituent: first an ordered comparison, then point to point after sorting within
            // runs of equal names, then extra locants alphabetically.
            int[] substituents1 = Substituent.getSortedRoots(substituents);
            int[] s1 = Util.locants(numbering1, primes1, substituents1);
            int[] s2 = Util.locants(numbering2, primes2, substituents1);
            diff = Util.orderedComparison(s1, s2);
            if (diff != 0)
                return diff;
            sortMultipleSubstituents(s1);
            sortMultipleSubstituents(s2);
            diff = Util.pointToPointComparison(s1, s2);
            if (diff != 0)
                return diff;
            List extraLocants1 = sortExtraLocants(s1, numbering1);
            List extraLocants2 = sortExtraLocants(s2, numbering2);
            diff = Util.alphabeticalPointToPointComparison(extraLocants1, extraLocants2);
            if (diff != 0)
                return diff;
        }
        // First the raw location order, then locants after ordering isotopes by descending atomic
        // number and mass. The finally block restores the natural order, which the binary search
        // in addIsotope and printIsotopes depend on.
        if (isotopes != null) {
            int[] isotopeLocants = getAllIstopeLocants();
            diff = Util.orderedComparison(Util.locants(numbering1, primes1, isotopeLocants), Util.locants(numbering2, primes2, isotopeLocants));
            if (diff != 0)
                return diff;
            try {
                Collections.sort(isotopes, sortIsotopesForLocants);
                diff = Util.pointToPointComparison(getAllIstopeLocants(numbering1, primes1), getAllIstopeLocants(numbering2, primes2));
                if (diff != 0)
                    return diff;
            } finally {
                Collections.sort(isotopes);
            }
        }
        // Stereo locants decide before the descriptors themselves.
        int[][] stereoDescriptors1 = getStereoDescriptors(numbering1, primes1);
        int[][] stereoDescriptors2 = getStereoDescriptors(numbering2, primes2);
        int[] locants1 = stereoDescriptors1[0];
        int[] locants2 = stereoDescriptors2[0];
        int[] descriptors1 = stereoDescriptors1[1];
        int[] descriptors2 = stereoDescriptors2[1];
        diff = Util.pointToPointComparison(locants1, locants2);
        if (diff != 0)
            return diff;
        diff = Util.pointToPointComparison(descriptors1, descriptors2);
        if (diff != 0)
            return diff;
        // only relevant for locants if saturated first
        if (!options.minimizeSaturatedAtomsFirst) {
            diff = compareIndicatedHydrogen(saturatedLocants1, saturatedLocants2);
            if (diff != 0)
                return diff;
            diff = Util.setComparison(saturatedLocants1, saturatedLocants2);
            if (diff != 0)
                return diff;
            if (primes1 != null) {
                diff = Util.setComparison(Util.apply(primes1, saturatedAtoms), Util.apply(primes2, saturatedAtoms));
                if (diff != 0)
                    return diff;
            }
        }
        return 0;
    }

    /**
     * Uses the locant order of Isotope.compareTo (descending atomic number, then mass).
     */
    private static final Comparator<Isotope> sortIsotopesForLocants = new Comparator<Isotope>() {
        public int compare(Isotope isotope1, Isotope isotope2) {
            return isotope1.compareTo(isotope2, true);
        }
    };


    /**
     * Scans from the end; ylium and uide atoms are inserted at the front and the rest appended.
     * Example: [ium a, ylium b, ide c, uide d] yields d, then c; b goes to the front, a is
     * appended, giving [b, d, c, a].
     */
    private int[] getSuffixAtomsInLocantPriorityOrder() {
        IntVector res = new IntVector();
        for (int i = suffixes.size(); --i >= 0; ) {
            Suffix s = (Suffix)suffixes.get(i);
            if (s.suffix == "ylium" || s.suffix == "uide")
                res.add(0, s.atom);
            else
                res.add(s.atom);
        }
        return res.toArray();
    }

    /**
     * Only an odd number of saturated atoms leaves one needing indicated hydrogen, and the odd
     * length also guarantees a first element. The lowest locants are compared after sorting both
     * arrays in place.
     */
    private int compareIndicatedHydrogen(int[] saturatedLocants1, int[] saturatedLocants2) {
        if (saturatedAtoms.length % 2 == 1) {
            Arrays.sort(saturatedLocants1);
            Arrays.sort(saturatedLocants2);
            return saturatedLocants1[0] - saturatedLocants2[0];
        }
        return 0;
    }

    /**
     * Applies only when an ending exists and its locant is known; compares the numbered position
     * of the free valence.
     */
    private int compareRadicalLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
        if (ending == null || endingLocant < 0)
            return 0;
        return Util.locant(endingLocant, numbering1, primes1) - Util.locant(endingLocant, numbering2, primes2);
    }
    /**
     * Set comparison of suffix group locants; zero when no suffix groups or no recorded locants.
     */
    private int compareSuffixLocants(int[] numbering1, int[] primes1, int[] numbering2, int[] primes2) {
        if (suffixGroups == null || suffixLocants == null)
            return 0;
        int[] l1 = Util.locants(numbering1, primes1, suffixLocants);
        int[] l2 = Util.locants(numbering2, primes2, suffixLocants);
        return Util.setComparison(l1, l2);
    }

    /**
     * Collects the extra locants of the substituents at the given locants
     */
    List sortExtraLocants(int[] locants, int[] numbering) {
        // For each non-negative locant in the given order, strips the primes with Util.getNumber
        // and adds the extra locant, possibly null, of every substituent whose root has that
        // number.
        ArrayList res = new ArrayList();
        for (int i = 0; i < locants.length; i++) {
            int locant = locants[i];
            if (locant < 0)
                continue;
            locant = Util.getNumber(locant);
            for (int s = substituents.size(); --s >= 0; ) {
                Substituent sub = substituent(s);
                if (sub.root >= 0 && numbering[sub.root] == locant)
                    res.add(sub.extraLocant);
            }
        }
        return res;
    }

    /**
     * "outer" positions (unsaturation in the substituents neighbouring the attachment point)
     */
    long[] getPositions2(int[] numbering, int[] primes) {
        // Double bonds only, without stereo marks.
        return getPositions(bonds2, numbering, primes, false);
    }
    /**
     * Rule 2.4.(iii): we have to list the position of all double bonds first, and then
     * the position of all triple bonds. These two are ordered separately among
     * themselves
     */
    long[] getPositions(int[] numbering, int[] primes) {
        // Both bond kinds merged into one sorted array, with slot 0 holding the compound-bond
        // counter.
        return getAllPositions(bonds2, bonds3, numbering, primes);
    }

    /**
     * Rebuilds hydro and indicated on every call, so repeated printing does not accumulate them.
     * Within each group the sorted locants are scanned from the top: two neighbours in sorted
     * order with the same prime count form a hydro pair, and any other locant becomes indicated
     * hydrogen.
     */
    void analyseSaturatedAtoms(int[] numbering, int[] primes) {
        hydro = new IntVector();
        indicated = new IntVector();
        if (saturatedAtomGroups.size() == 0)
            return;
        for (Iterator it = saturatedAtomGroups.iterator(); it.hasNext(); ) {
            int[] saturatedAtoms = (int[])it.next();
            int[] locants = Util.locants(numbering, primes, saturatedAtoms);
            /*
             * Finding groups of consecutive locants. In case unsaturation would
             * occur, we put pairs into the "hydro" set, in other cases we count
             * them as single atoms.
             */
            Arrays.sort(locants);
            // When the part takes no hydro prefixes and the molecule is not saturated, every
            // locant of the first group becomes indicated hydrogen and later groups are not
            // processed.
            if (part.noHydro() && !SaturationAnalyser.isSaturated(part.originalMolecule)) {
                for (int i = 0; i < locants.length; i++)
                    addIndicatedHydrogen(locants[i]);
                return; // hydro atoms only make sense for the first pair
            }
            // Example with locants [1, 2, 3] and no primes: 3 and 2 share a prime count and become
            // hydro, and the loop then reaches 1 with i = 0, so 1 becomes indicated hydrogen.
            for (int i = locants.length; --i >= 0; )
                if (i > 0 && Util.getPrime(locants[i]) == Util.getPrime(locants[i - 1])) {
                    addHydro(locants[i--]);
                    addHydro(locants[i]);
                } else {
                    addIndicatedHydrogen(locants[i]);
                }
        }
    }

    /**
     * A stereo block with no printed locants, held back so that getFullName can put it before the
     * whole name.
     */
    String toPrintBefore = null;
    /**
     * Set when a substituent is printed followed by a space; getFullName then wraps the name in
     * parentheses before adding the held stereo block.
     */
    boolean hasDetachedSubstituent = false;
    /**
     * Output order: suffix prefix, substituents (with the group prefix and stereo inserted before
     * the first suitable one), hydro, isotopes, indicated hydrogen, retained name. Returns true
     * when the name is already complete and false when the parent name still has to follow.
     */
    boolean printPrefix(int[] numbering, int[] primes, StringBuffer res) {
        if (fullRetainedName != null) {
            res.append(fullRetainedName);
            return true;
        }
        if (suffixPrefix != null) {
            // The offset is kept so appendSuffixLocant can insert suffix locants right here later.
            suffixPrefixStart = res.length();
            res.append(suffixPrefix);
        }
        StringBuffer mainPrefixes = new StringBuffer();
        String groupPrefix = null;
        if (suffixGroups != null)
            groupPrefix = suffixGroup(0).getPrefix();
        else if (part instanceof CharacteristicGroup)
            groupPrefix = ((CharacteristicGroup)part).getPrefix();
        if (groupPrefix != null)
            mainPrefixes.append(groupPrefix);
        StringBuffer stereo = new StringBuffer();
        // True means no descriptor printed a locant, so the block goes before the whole name
        // rather than among the prefixes.
        boolean printBefore = printStereoDescriptors(numbering, primes, stereo);
        if (printBefore && stereo.length() > 0)
            toPrintBefore = stereo.toString();
        else
            mainPrefixes.append(stereo);
        printSubstituents(numbering, primes, mainPrefixes.toString(), res);
        // print hydro atoms, e.g. 2,2(3H,4H)-pyran
        analyseSaturatedAtoms(numbering, primes);
        if (hydro.size() > 0) {
            Util.appendDash(res);
            int len = hydro.size();
            // Locants are written only for a molecule that is not fully saturated. Example: hydro
            // {3, 2} prints "2,3-" followed by Chem.diMultiplier(2) and "hydro".
            if (!SaturationAnalyser.isSaturated(part.originalMolecule)) {
                hydro.sort();
                int[] hydro = this.hydro.toArray();
                for (int i = 0; i < len; i++) {
                    if (i > 0)
                        res.append(',');
                    res.append(Util.locant(hydro[i]));
                }
                res.append('-');
            }
            res.append(Chem.diMultiplier(len)).append("hydro");
        }
        // An isotope-labelled hydrogen part ends the name here, before indicated hydrogen.
        if (printIsotopes(numbering, primes, res))
            return true;
        if (indicated.size() > 0) {
            Util.appendDash(res);
            int[] indicated = this.indicated.toArray();
            for (int i = 0; i < indicated.length; i++) {
                if (i > 0)
                    res.append(',');
                res.append(Util.locant(indicated[i]));
                res.append('H');
            }
            res.append('-');
        }
        if (retainedNameAndSuffix == null)
            return false;
        res.append(retainedNameAndSuffix);
        return true;
    }

    /**
     * Writes all isotopes in one parenthesised group in natural order, each with sorted locants
     * when numbering is given and the part needs them. Example without unicode: 2H at two
     * locations 2 and 3 prints "(2,3-2H2)". Returns whether the part is itself a hydrogen.
     */
    boolean printIsotopes(int[] numbering, int[] primes, StringBuffer res) {
        if (isotopes == null)
            return false;
        res.append('(');
        boolean first = true;
        for (Isotope i : isotopes) {
            // e.g. 2H2,3H3-propane
            if (!first)
                res.append(',');
            else
                first = false;
            if (numbering != null) {
                int[] locants = Util.locants(numbering, primes, i.locations.toArray());
                if (part.needsLocants(locants, i.atno == 1)) {
                    Arrays.sort(locants);
                    Util.printLocants(locants, res);
                    res.append('-');
                }
            }
            res.append(i);
            // The count is added for several locations, for a hydrogen isotope on an atom bearing
            // more than one H, or when the characteristic group has several atoms of that element.
            if (i.locations.size() > 1 || i.atno == 1 && hasSeveralH(i.locations.get(0))
                    || part instanceof CharacteristicGroup && ((CharacteristicGroup)part).hasSeveral(i.atno))
                res.append(Isotope.subscript(i.locations.size()));
        }
        res.append(')');
        return part.isHydrogen();
    }

    /**
     * Negative locations and parts without an original molecule never count; otherwise the H count
     * of the corresponding atom in the original molecule decides.
     */
    private boolean hasSeveralH(int location) {
        if (location < 0 || part.originalMolecule == null)
            return false;
        MolAtom atAtom = SubmoleculeBuilder.originalAtom(part.getAtom(location));
        return Chem.getHCount(atAtom) > 1;
    }

    /**
     * Merges chiral atoms and cis/trans bonds into two parallel arrays ordered by locant:
     * insertSorted returns the rank where a locant went, and the descriptor is inserted at that
     * same rank. Locants become 0 when they can be omitted.
     */
    private int[][] getStereoDescriptors(int[] numbering, int[] primes) {
        IntVector locants = new IntVector();
        IntVector descriptors = new IntVector();
        // no locants required for unsubstituted cycloalkanes and cycloalkenes
        boolean canOmitChiralLocants = !part.needsLocants();
        for (int i = 0; i < chiralAtoms.size(); ) {
            int atom = chiralAtoms.get(i++);
            int chirality = chiralAtoms.get(i++);
            // The chirality is passed along so that both ends of a stereo double bond report one
            // locant.
            int locant = canOmitChiralLocants ? 0 : getLocant(numbering, primes,
                    atom, chirality);
            int rank = Util.insertSorted(locant, locants);
            descriptors.add(rank, Chem.chiralStereoConstant(chirality));
        }
        // The bond positions come from stereo mode, so only cis/trans-marked entries reach this
        // loop; the first locant is read from the bits above bit 33.
        boolean canOmitBondLocants = part.ignoreBonds() || noBondLocant();
        long[] positions = getPositions(bonds2, numbering, primes, true);
        for (int p = 0; p < positions.length; p++) {
            long position = positions[p];
            int locant1;
            if (canOmitBondLocants)
                locant1 = 0;
            else
                locant1 = (int)(position >> 33);
            // parity bits set in position(): 2 for cis, 3 for trans
            int mark = (int)position & 3;
            if (mark != 0) {
                // Mark 2 (cis) becomes descriptor 0 and mark 3 (trans) descriptor 1.
                int stereo = mark == 2 ? 0 : 1;
                int rank = Util.insertSorted(locant1, locants);
                descriptors.add(rank, stereo);
            }
        }
        return new int[][] {
                locants.toArray(), descriptors.toArray() };
    }

    /**
     * Writes "(" then the descriptors, each after its locant when that is non-empty, separated by
     * commas and closed with ")-". Returns false as soon as any locant text is printed; with no
     * descriptors it writes nothing and returns true.
     */
    boolean printStereoDescriptors(int[] numbering, int[] primes, StringBuffer to) {
        boolean res = true;
        int[][] locantsAndDescriptors = getStereoDescriptors(numbering, primes);
        int[] locants = locantsAndDescriptors[0];
        int[] descriptors = locantsAndDescriptors[1];
        for (int i = 0; i < locants.length; i++) {
            if (i == 0)
                to.append('(');
            int locant = locants[i];
            String l = Util.locant(locant);
            // Compared by reference with the empty literal, which is how an omitted locant is
            // recognised here.
            if (l != "") {
                to.append(l);
                res = false;
            }
            String desc = Chem.stereoDescriptorString(descriptors[i]);
            to.append(desc);
            if (i == locants.length - 1)
                to.append(")-");
            else
                to.append(',');
        }
        return res;
    }

    /**
     * No primes and no main prefixes.
     */
    void printSubstituents(int[] numbering, StringBuffer res) {
        printSubstituents(numbering, null, null, res);
    }

    /**
     * @param mainPrefixes to be inserted right before the name of the first accepted substituent
     */
    void printSubstituents(int[] numbering, int[] primes, String mainPrefixes, StringBuffer res) {
        // Walks the sorted names, merging each run of identical names with the same detached state
        // into one multiplied entry. It gathers the run's locants in sorted order, keeping extra
        // locants at matching positions, then writes locants, multiplier, name and either a
        // closing parenthesis or a space for a detached entry. The main prefixes go in front of
        // the first entry not followed by a space.
        int i = 0;
        // The first call rewrites and sorts the field; the iterator below walks a second,
        // identical list. Note that substituents here is a list of names, while substituent(i)
        // reads the field, with i tracking the same position.
        List<String> substituents = getSubstituents();
        // A null numbering suppresses every locant below.
        if (!needsSubstituentLocants())
            numbering = null;
        int firstNonDetached = 0;
        // Unlocated entries alternate: with three of them in a row, only the second gets
        // parentheses.
        boolean ellideNonLocated = false;
        for (ListIterator<String> it = getSubstituents().listIterator(); it.hasNext(); ) {
            int start = i;
            int repeat = 1;
            String name = it.next();
            IntVector locants = null;
            ArrayList<String> extraLocants = null;
            if (substituent(i).extraLocant != null) {
                extraLocants = new ArrayList<String>();
                extraLocants.add(substituent(i).extraLocant);
            }
            while (it.hasNext()) {
                String nextName = it.next();
                // A run ends at a different name or a change of detached state; previous() puts
                // the name back for the next run.
                if (!nextName.equals(name) || substituent(start).isDetached() != substituent(i + 1).isDetached()) {
                    it.previous();
                    break;
                }
                i++;
                repeat++;
                // Runs whose first entry has no root are only counted, not located.
                if (!substituent(start).hasRoot)
                    continue;
                // The first member's locant is added only once a second member is found, so a
                // single entry never builds this vector; a locant of 0 leaves it null.
                if (locants == null) {
                    int index = substituent(i - 1).root;
                    // Root -1 is resolved through getRootIndex, which can also give the
                    // substituent the extra locant "N".
                    if (index == -1) {
                        index = getRootIndex(substituent(i - 1));
                        if (substituent(i - 1).extraLocant != null) {
                            if (extraLocants == null)
                                extraLocants = new ArrayList<String>();
                            extraLocants.add(substituent(i - 1).extraLocant);
                        }
                    }
                    int locant = getLocant(numbering, primes, index);
                    locant = encodedRootToRealLocant(locant, numbering);
                    if (locant != 0) {
                        locants = new IntVector();
                        locants.add(locant);
                    }
                }
                int index = substituent(i).root;
                if (index == -1)
                    index = getRootIndex(substituent(i));
                int locant = getLocant(numbering, primes, index);
                if (locant == 0)
                    continue;
                locant = encodedRootToRealLocant(locant, numbering);
                // insertSorted returns the position used. The extra locants are padded with nulls
                // through Util.addNulls and the label is placed at that same index, keeping them
                // aligned with the locants.
                index = Util.insertSorted(locant, locants);
                if (substituent(i).extraLocant != null) {
                    if (extraLocants == null)
                        extraLocants = new ArrayList<String>();
                    Util.addNulls(extraLocants, index - 1);
                    extraLocants.add(index, substituent(i).extraLocant);
                }
            }
            boolean addParenthesis = false;
            boolean addSpace = false;
            int beforeSubstituents = res.length();
            if (locants == null) {
                int root = substituent(start).root;
                if (root == -1)
                    root = getRootIndex(substituent(start));
                root = encodedRootToRealLocant(root, numbering);
                // Without numbering, an entry on a real atom or on -899 prints only its extra
                // locants. The single-space literal among them marks it detached, so it ends with
                // a space instead of a dash.
                if (numbering == null && (root >= 0 || root == -899)) { // unlocated substitutents
                    if (extraLocants != null && extraLocants.get(0) != null) {
                        for (int j = 0; j < repeat; j++) {
                            String extraLocant = substituent(start + j).extraLocant;
                            if (extraLocant == null)
                                continue;
                            if (extraLocant == " ")
                                addSpace = true;
                            else {
                                if (j > 0)
                                    res.append(',');
                                else if (start > firstNonDetached)
                                    res.append('-');
                                res.append(extraLocant);
                            }
                        }
                        if (!addSpace)
                            res.append('-');
                    } else if (start >= firstNonDetached) {
                        addParenthesis = ellideNonLocated;
                        ellideNonLocated = !ellideNonLocated;
                    }
                } else if (root < 0) {
                    // special non-locatable suffixes: ring assemblies and aminoxy / hydroxyimino cases
                    String locant = Util.groupLocantString(root);
                    // Negative roots are special group codes: a group label when
                    // Util.groupLocantString knows one, else the hetero symbol. A trailing space
                    // in the label is removed and marks the entry as detached.
                    if (locant == null)
                        locant = Character.toString(Part.heteroSymbol(root));
                    if (locant == " ")
                        addSpace = true;
                    else if (locant != "") {
                        if (start > firstNonDetached)
                            res.append('-');
                        if (locant.endsWith(" ")) {
                            locant = locant.substring(0, locant.length() - 1);
                            addSpace = true;
                        }
                        res.append(locant).append('-');
                    }
                } else if (numbering != null) {
                    // A single located substituent: optional extra locant, then the locant, then a
                    // dash.
                    if (i > firstNonDetached)
                        res.append('-');
                    String extraLocant = extraLocants == null ? null : extraLocants.get(0);
                    if (extraLocant == null)
                        extraLocant = substituent(start).extraLocant;
                    if (extraLocant == " ")
                        addSpace = true;
                    else if (extraLocant != null)
                        res.append(extraLocant);
                    int locant = getLocant(numbering, primes, root);
                    res.append(Util.locant(locant)).append('-');
                }
            } else if (locants.size() != substituents.size() || part.needsLocants(locants.toArray(), true) ||
                    extraLocants != null) {
                // A comma list is printed when locants do not cover every name, the part needs
                // them, or extra locants exist; otherwise the run's locants are left out.
                if (start > firstNonDetached)
                    res.append('-');
                if (extraLocants != null)
                    Util.addNulls(extraLocants, locants.size() - 1);
                for (int l = 0; l < locants.size(); l++) {
                    if (l > 0)
                        res.append(',');
                    int locant = locants.get(l);
                    // Negative entries are special codes printed as group labels or hetero symbols
                    // rather than numbers.
                    if (locant < 0) {
                        String label = Util.groupLocantString(locant);
                        if (label != null) {
                            if (label.endsWith(" ")) {
                                label = label.substring(0, label.length() - 1);
                                addSpace = true;
                            }
                            res.append(label);
                        } else
                            res.append(Part.heteroSymbol(locant));
                    } else {
                        String extraLocant = extraLocants == null ? null : extraLocants.get(l);
                        if (extraLocant == " ")
                            addSpace = true;
                        else if (extraLocant != null)
                            res.append(extraLocant);
                        res.append(Util.locant(locant));
                    }
                }
                res.append('-');
            }
            // Inserted at the start of this entry's text, before its locants, and then cleared so
            // it appears once; if every entry is detached it is appended at the end instead.
            if (mainPrefixes != null && !addSpace) {
                res.insert(beforeSubstituents, mainPrefixes);
                mainPrefixes = null;
            }
            // Names already bracketed take Chem.complexMultiplier. tert-butyl takes the simple
            // multiplier plus a dash. Names starting with "dec" or containing a hyphen take the
            // complex multiplier and are bracketed, e.g. two 2-chloroethyl give
            // Chem.complexMultiplier(2) then "(2-chloroethyl)". Others take the simple multiplier.
            if (repeat > 1) {
                if (hasParentheses(name)) {
                    res.append(Chem.complexMultiplier(repeat));
                    addParenthesis = false;
                } else if (name == "tert-butyl") {
                    res.append(Chem.diMultiplier(repeat)).append('-'); // P-16.5.3.3
                } else if (needsParentheses(name)) {
                    res.append(Chem.complexMultiplier(repeat));
                    name = Util.parenthesize(name);
                    addParenthesis = false;
                } else {
                    res.append(Chem.diMultiplier(repeat));
                    addParenthesis = false;
                }
            } else if (addParenthesis && !hasParentheses(name))
                res.append('(');
            else
                addParenthesis = false;
            res.append(name);
            if (addParenthesis)
                res.append(')');
            else if (addSpace) {
                // The space ends the detached entry, and firstNonDetached moves past it so the
                // next entry gets no leading dash.
                hasDetachedSubstituent = true;
                res.append(' ');
                firstNonDetached = i + 1;
            }
            i++;
        }
        if (mainPrefixes != null)
            res.append(mainPrefixes);
    }

    /**
     * Values that Part.encodedRoot does not turn into an atom are returned unchanged; otherwise
     * the result is the group locant code for the atom's symbol plus primes that count the suffix
     * groups ordered before its owner.
     */
    private int encodedRootToRealLocant(int locant, int[] numbering) {
        MolAtom rootAtom = Part.encodedRoot(locant);
        if (rootAtom == null)
            return locant;
        CharacteristicGroup rootPart = getSuffixOwner(rootAtom);
        int primes = getGroupPrimes(rootPart, numbering);
        return Util.groupLocant(rootAtom.getSymbol() + Util.primes(primes));
    }

    /**
     * Zero with one suffix group or none. Otherwise counts other groups with a lower locant, ties
     * broken by SubmoleculeBuilder index of the radical. Example: groups at locants 1, 1 and 4
     * give the one at 4 two primes.
     */
    private int getGroupPrimes(CharacteristicGroup group, int[] numbering) {
        if (suffixGroups == null || suffixGroups.size() <= 1)
            return 0;
        int primes = 0;
        int thisGroupLocant = getGroupLocant(group, numbering);
        for (CharacteristicGroup g : suffixGroups) {
            if (g == group)
                continue;
            int thatGroupLocant = getGroupLocant(g, numbering);
            if (thatGroupLocant < thisGroupLocant || thatGroupLocant == thisGroupLocant &&
                    SubmoleculeBuilder.indexOf(g.radical) < SubmoleculeBuilder.indexOf(group.radical))
                ++primes;
        }
        return primes;
    }

    /**
     * Locant of the group's original root in this part, ignoring primes.
     */
    private int getGroupLocant(CharacteristicGroup group, int[] numbering) {
        int index = part.safeIndexOf(group.getOriginalRoot());
        int groupLocant = getLocant(numbering, null, index);
        return groupLocant;
    }

    /**
     * gem-diamino cases
     */
    private int getRootIndex(Substituent substituent) {
        // Returns -1 unless there are at least two suffix groups and the substituent's root
        // belongs to an amine suffix group. A shared root yields a repeated group-locant code;
        // otherwise the substituent's extra locant is set to "N" and the amine root's index in the
        // original molecule is returned.
        if (suffixGroups == null || suffixGroups.size() < 2)
            return -1;
        MolAtom rootAtom = substituent.part.root;
        CharacteristicGroup rootPart = getSuffixOwner(rootAtom);
        if (rootPart == null || !rootPart.isAmine())
            return -1;
        String locant = getRepeatedLocant(rootPart);
        if (locant != null)
            return Util.groupLocant(locant);
        MolAtom superRoot = rootPart.root;
        substituent.extraLocant = "N";
        return part.originalMolecule.indexOf(SubmoleculeBuilder.localAtom(superRoot, part.originalMolecule));
    }

    /**
     * An existing special locant is returned as is. Otherwise groups on the same root are counted;
     * with fewer than two the result is null, else this group gets one prime more than the largest
     * repeatedPrimes among them, e.g. 1 when the largest is 0.
     */
    private String getRepeatedLocant(CharacteristicGroup group) {
        String res = group.getSpecialLocant();
        if (res != null)
            return res;
        MolAtom root = group.root;
        int maxPrimes = -1;
        int count = 0;
        for (CharacteristicGroup otherGroup : suffixGroups) {
            if (otherGroup.root != root)
                continue;
            ++count;
            maxPrimes = Math.max(maxPrimes, otherGroup.repeatedPrimes);
        }
        if (count < 2)
            return null;
        group.repeatedPrimes = maxPrimes + 1;
        return group.getSpecialLocant();
    }

    /**
     * Returns the first characteristic group that one of the suffix groups reports as the real
     * parent of the atom, or null.
     */
    private CharacteristicGroup getSuffixOwner(MolAtom atom) {
        if (suffixGroups == null)
            return null;
        for (CharacteristicGroup suffixGroup : suffixGroups) {
            Part res = suffixGroup.getRealParent(atom);
            if (res != null && res instanceof CharacteristicGroup)
                return (CharacteristicGroup)res;
        }
        return null;
    }

    /**
     * For these two chirality values the index walks along double bonds to any in-part neighbour
     * with a lower locant until none is left. Each step strictly lowers the locant, so the walk
     * ends.
     */
    private int getLocant(int[] numbering, int[] primes, int index, int chirality) {
        if (chirality == 256 || chirality == 128) {
            // we have to give the same locant for equivalent positioned parities, e.g. cis-2,3-diphenyloxirane
            for (; ; ) {
                MolAtom a = part.getAtom(index);
                boolean moved = false;
                for (MolAtom neighbour : a.getLigands())
                    if (a.getBondTo(neighbour).getType() == 2) {
                        int indexN = part.indexOf(neighbour);
                        if (indexN < 0)
                            continue;
                        if (getLocant(numbering, primes, indexN) < getLocant(numbering, primes, index)) {
                            index = indexN;
                            moved = true;
                            break;
                        }
                    }
                if (!moved)
                    break;
            }
        }
        return getLocant(numbering, primes, index);
    }

    /**
     * Negative indexes are special codes and pass through unchanged; null numbering gives 0.
     * Primes are decoded by GeneralSpiroNamer.decode2 and combined with the number by Util.locant.
     */
    private int getLocant(int[] numbering, int[] primes, int index) {
        if (index < 0)
            return index;
        if (numbering == null)
            return 0;
        int p = primes == null ? 0 : GeneralSpiroNamer.decode2(primes[index]);
        return Util.locant(numbering[index], p);
    }

    /**
     * Index-by-index mapping with the same rules as getLocant.
     */
    private int[] getLocants(int[] numbering, int[] primes, int[] indexes) {
        int[] res = new int[indexes.length];
        for (int i = res.length; --i >= 0; )
            res[i] = getLocant(numbering, primes, indexes[i]);
        return res;
    }

    /**
     * True when the text is wrapped in a matching () or [] pair, e.g. "(2-chloroethyl)" but not
     * "[a]b".
     */
    boolean hasParentheses(String substituent) {
        char start = substituent.charAt(0);
        char end = substituent.charAt(substituent.length() - 1);
        return start == '(' && end == ')' || start == '[' && end == ']';
    }

    /**
     * Names starting with "dec" or containing a hyphen must be bracketed when multiplied.
     */
    boolean needsParentheses(String substituent) {
        if (substituent.startsWith("dec"))
            return true;
        if (substituent.indexOf('-') != -1)
            return true;
        return false;
    }

    /**
     * Packs the lower locant above bit 33, the higher locant's low 31 bits from bit 2, and two
     * mark bits, so sorting the longs orders by first locant, then second, then mark. Example:
     * locants 2 and 3 without a mark give (2 << 33) | (3 << 2) = 17179869196. Without numbering
     * both locants are 0.
     */
    long position(int atom1, int atom2, int[] numbering, int[] primes, long[] compound, int mark) {
        int locant1, locant2;
        if (numbering != null) {
            locant1 = getLocant(numbering, primes, atom1);
            locant2 = getLocant(numbering, primes, atom2);
        } else
            locant2 = locant1 = 0;
        if (locant2 < locant1) {
            int tmp = locant2;
            locant2 = locant1;
            locant1 = tmp;
        }
        // A non-consecutive pair lowers the compound counter in slot 0 by one.
        if (compound != null && !consecutive(locant1, locant2))
            compound[0] -= 1; // "en" (<2 of "ene"s) is less than "ene"
        // Mark 128 becomes 2 (cis), any other nonzero mark 3 (trans).
        if (mark != 0)
            mark = mark == 128 ? 2 : 3; // cis : trans
        // the high bit is at 31st position of locants, and the two parity bits are below
        long res = (long)locant1 << 33 | ((locant2 & 0x7fffffffL) << 2) | mark;
        return res;
    }

    /**
     * @return double bond stereo: Chem.STEREO_UNDEFINED, Chem.STEREO_CIS or
     *         Chem.STEREO_TRANS
     */
    static int getBondStereo(MolBond b) {
        // Cis/trans value of the bond's two atoms as Canonicalizer reports it.
        return Canonicalizer.getStereo(b.getAtom1(), b.getAtom2());
    }

    /**
     * @param bonds
     *            Flat list of atom pairs
     */
    long[] getPositions(IntVector bonds, int[] numbering, int[] primes, boolean cistrans) {
        // In stereo mode only cis/trans-marked entries are kept: E/Z bonds of suffix groups
        // without locants, the stored bonds, the root bond unless the parent already describes it,
        // each substituent's parent bond at its root, and each suffix group's parent bond at
        // suffixLocants[i]. Otherwise every stored bond is included. The result is sorted.
        int len = bonds.size() / 2;
        LongVector positions = new LongVector();
        if (cistrans && ezBondStereo != null)  // add substituent bond stereos
            for (int bond : (List<Integer>)(List)ezBondStereo.asUnmodifiableList())
                positions.add(position(0, 0, null, null, null, bond));
        for (int i = 0; i < len; i++) {
            int atom1 = bonds.get(i * 2);
            int atom2 = bonds.get(i * 2 + 1);
            Molecule m = part.originalMolecule;
            MolAtom a1 = m.getAtom(atom1);
            MolAtom a2 = m.getAtom(atom2);
            int mark;
            // Short rings get no mark, so in stereo mode their bonds are skipped.
            if (part.isShortRing())
                mark = 0;
            else
                mark = Canonicalizer.getStereo(a1, a2);
            if (cistrans && !cisOrTrans(mark))
                continue;
            positions.add(position(atom1, atom2, numbering, primes, null, mark));
        }
        // mark the root _bond_ in the parent molecule, used for defining
        // stereochemistry of ring assemblies
        if (cistrans && !rootBondDescribedInParent && cisOrTrans(rootBondStereo)) {
            int radicalIndex = part.getRadicalIndex();
            positions.add(position(radicalIndex, radicalIndex, numbering, primes, null, rootBondStereo));
        }
        if (cistrans && substituents != null) // add substituent bond stereos
            for (Substituent s : substituents) {
                int mark = s.part.getParentRootBondStereo();
                if (!cisOrTrans(mark))
                    continue;
                positions.add(position(s.root, s.root, numbering, primes, null, mark));
            }
        if (cistrans && suffixGroups != null)
            for (int i = suffixGroups.size(); --i >= 0; ) {
                int mark = suffixGroup(i).getParentRootBondStereo();
                if (cisOrTrans(mark))
                    positions.add(position(suffixLocants[i], suffixLocants[i], numbering, primes, null, mark));
            }
        long[] res = positions.toArray();
        Arrays.sort(res);
        return res;
    }

    static boolean cisOrTrans(int mark) {
        return mark == 128 || mark == 64;
    }

    /**
     * @return all positions of bonds. It suppresses the leading bit because the
     *         latter two bonds form a compound name (eg. "ijene")
     */
    long[] getAllPositions(IntVector bondsA, IntVector bondsB, int[] numbering, int[] primes) {
        // Slot 0 is reserved for the compound counter and starts at 0. Pairs are read backwards
        // two entries at a time. Example: one double bond 1-2 gives [0, position(1, 2)], since a
        // consecutive bond leaves the counter alone.
        long[] positions = new long[(bondsA.size() + bondsB.size()) / 2 + 1];
        int n = 1;
        for (int i = bondsA.size(); i > 0; ) {
            int atom2 = bondsA.get(--i);
            int atom1 = bondsA.get(--i);
            positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
        }
        for (int k = bondsB.size(); k > 0; ) {
            int atom2 = bondsB.get(--k);
            int atom1 = bondsB.get(--k);
            positions[n++] = position(atom1, atom2, numbering, primes, positions, 0);
        }
        Arrays.sort(positions);
        return positions;
    }

    /**
     * Decodes each sorted position back into its two locants and formats it with bondString.
     */
    String[] orderBonds(IntVector bonds, int[] numbering, int[] primes) {
        long[] positions = getPositions(bonds, numbering, primes, false);
        int len = positions.length;
        String[] res = new String[len];
        for (int i = 0; i < len; i++) {
            long position = positions[i];
            int locant1 = (int)(position >> 33);
            int locant2 = (int)(position >> 2) & 0x7fffffff;
            if (locant2 >= 1 << 30)
                locant2 -= Integer.MIN_VALUE; // turn it into positive
            res[i] = bondString(locant1, locant2);
        }
        return res;
    }

    /**
     * Consecutive locants print only the first, e.g. 2 and 3 give "2"; others add the second in
     * parentheses, e.g. 1 and 6 give "1(6)".
     */
    String bondString(int locant1, int locant2) {
        int n1 = Util.getNumber(locant1);
        int n2 = Util.getNumber(locant2);
        int prime1 = Util.getPrime(locant1);
        int prime2 = Util.getPrime(locant2);
        String rep1 = Integer.toString(n1);
        if (prime1 > 0)
            rep1 += Util.primes(prime1);
        String rep2 = Integer.toString(n2);
        if (prime2 > 0)
            rep2 += Util.primes(prime2);
        if (consecutive(locant1, locant2))
            return rep1;
        else
            return rep1 + "(" + rep2 + ")";
    }

    /**
     * The second number must be exactly one above the first and both must carry the same number of
     * primes.
     */
    static boolean consecutive(int locant1, int locant2) {
        return Util.getNumber(locant2) == Util.getNumber(locant1) + 1 && Util.getPrime(locant1) == Util.getPrime(locant2);
    }

    /**
     * No bonds gives false. One bond in a molecule with a single bond and no charge suffixes needs
     * no locant; otherwise the part's locant need decides.
     */
    private boolean noBondLocant() {
        int nBonds = numberOfBonds();
        if (nBonds == 0)
            return false;
        if (nBonds == 1 && suffixes.isEmpty() && part.originalMolecule.getBondCount() == 1)
            return true;
        return !part.needsLocants();
    }

	void printSuffix(int[] numbering, int[] primes, boolean ellide, boolean isHetero, StringBuffer res) {
		if (!part.needsLocants())
			numbering = null;
		// The short path: "ene" when any double bond is stored, else "yne", then the ending
		// without its locant.
		if (noBondLocant()) {
			res.append(bonds2.size() > 0 ? "ene" : "yne");
			printEnding(numbering, primes, false, isHetero, res);
			return;
		}
		// "a" in P-16.3.1.2
		if (!ellide && Util.isLatinLetter(res.charAt(res.length() - 1)) && (bonds2.size() > 2 || bonds2.size() == 0 && bonds3.size() > 2))
			res.append('a');
		// bonds2 holds two entries per bond, so a size above 2 in the euphony check means two or
		// more double bonds. The offset marks where the bond text starts for the elision check.
		int suffix = res.length();
		if (numberOfBonds() > 0)
			printBonds(numbering, primes, res);
		if (ellide && Util.startsWithVowel(res, suffix))
			res.deleteCharAt(suffix - 2); // trailing one letter in
		// "hydro"
		printSuffixes(numbering, primes, res);
		printEnding(numbering, primes, true, isHetero, res);
	}

    /**
     * Writes "-locants-", the multiplier and "ene", or "en" when triple bonds follow, then the
     * same pattern for "yne". Example: double bonds at 1-2 and 3-4 give "-1,3-",
     * Chem.diMultiplier(2) and "ene".
     */
    private void printBonds(int[] numbering, int[] primes, StringBuffer res) {
        if (!bonds2.isEmpty()) {
            String[] enes = orderBonds(bonds2, numbering, primes);
            int count = enes.length;
            if (count > 0) {
                res.append('-');
                for (int i = 0; i < count; i++) {
                    res.append(enes[i]);
                    if (i + 1 < count)
                        res.append(',');
                }
                res.append('-');
                res.append(Chem.diMultiplier(count));
                if (bonds3.size() == 0)
                    res.append("ene");
                else
                    res.append("en");
            }
        }
        int count = bonds3.size() / 2;
        if (count > 0) {
            res.append('-');
            String[] ynes = orderBonds(bonds3, numbering, primes);
            for (int i = 0; i < count; i++) {
                res.append(ynes[i]);
                if (i + 1 < count)
                    res.append(',');
            }
            res.append('-');
            res.append(Chem.diMultiplier(count));
            res.append("yne");
        }
    }

    // P-14.1
    boolean needSuffixesLocants() {
        // Charge suffixes need locants unless there is no ending and a single suffix sits on a
        // chain of at most two atoms.
        if (suffixes == null || suffixes.isEmpty())
            return false;
        // locants are necessary because cyclohexan-?-ol forms a single name
        // we make an exception for short chains, they don't require "2-" in
        // dimethylmagnesium
        if (ending == null && suffixes.size() == 1 && part instanceof Chain && ((Chain)part).length() <= 2)
            return false;
        return part.needsLocants();
    }

    /**
     * Sorts by rank (ium, ylium, ide, uide) and then by locant, merges equal consecutive texts
     * into one multiplied suffix, and writes locants when needed. Any other text among several
     * suffixes makes rank throw IUPACNamer.Failure.
     */
    void printSuffixes(int[] numbering, int[] primes, StringBuffer res) {
        if (suffixes.isEmpty())
            return;
        boolean needLocants = needSuffixesLocants();
        if (suffixes.size() > 1)
            Collections.sort(suffixes, new Comparator() {
                public int compare(Object o1, Object o2) {
                    Suffix s1 = (Suffix)o1;
                    Suffix s2 = (Suffix)o2;
                    int diff = rank(s1.suffix) - rank(s2.suffix);
                    if (diff != 0)
                        return diff;
                    if (numbering == null)
                        return 0;
                    if (primes == null)
                        diff = numbering[s1.atom] - numbering[s2.atom];
                    else
                        diff = Util.locant(numbering[s1.atom], primes[s1.atom])
                            - Util.locant(numbering[s2.atom], primes[s2.atom]);
                    return diff;
                }
                private int rank(String suffix) {
                    if (suffix == "ium")
                        return 1;
                    if (suffix == "ylium")
                        return 2;
                    if (suffix == "ide")
                        return 3;
                    if (suffix == "uide")
                        return 4;
                    throw new IUPACNamer.Failure("Unknown suffix: " + suffix);
                }
            });
        for (ListIterator it = suffixes.listIterator(); it.hasNext(); ) {
            Suffix s = (Suffix)it.next();
            String suffix = s.suffix;
            String locants = null;
            if (needLocants)
                locants = Util.locant(getLocant(numbering, primes, s.atom));
            int repeat = 1;
            while (it.hasNext()) {
                s = (Suffix)it.next();
                // Texts are compared by reference, so grouping relies on the same literal being
                // stored.
                if (s.suffix != suffix) {
                    it.previous();
                    break;
                } else {
                    repeat++;
                    if (needLocants)
                        locants += ',' + Util.locant(getLocant(numbering, primes, s.atom));
                }
            }
            // Several ylium suffixes take the complex multiplier and parentheses; all others take
            // the simple multiplier.
            if (repeat > 1 && suffix == "ylium")
                suffix = Chem.complexMultiplier(repeat) + '(' + suffix + ')';
            else
                suffix = Chem.diMultiplier(repeat) + suffix;
            // For an unlocated suffix starting with "yl" on a name ending in "ane", the last two
            // letters are removed first.
            if (locants == null && canGiveAlkylName() && res.toString().endsWith("ane")
                    && suffix.startsWith("yl"))
                res.delete(res.length() - 2, res.length());
            if (Util.isVowel(suffix.charAt(0)))
                Util.removeTrailingVowel(res);
            if (locants != null)
                res.append('-').append(locants).append('-');
            res.append(suffix);
        }
    }

    /**
     * Without hetero atoms an alkyl-style name is allowed. With them, only a single silicon,
     * germanium, tin or lead atom qualifies.
     */
    private boolean canGiveAlkylName() {
        if (!HeteroAnalyser.hasHeteroAtoms(part.originalMolecule))
            return true;
        else if (part.originalMolecule.getAtomCount() > 1)
            return false;
        int atno = part.originalMolecule.getAtom(0).getAtno();
        return atno == 14 // "silyl"
                || atno == 32 // "germyl"
                || atno == 50 // "stannyl"
                || atno == 82; // "plumbyl"
    }

    /**
     * Special endings short-circuit. An omitted locant appends just the ending. Otherwise the
     * locant is printed for non-chain, non-monocycle or hetero parts, after bonds or saturation,
     * when printLocantOne asks, or when the locant is not 1. A saturated "yl" case instead drops
     * the last three letters of the base name.
     */
    void printEnding(int[] numbering, int[] primes, boolean printLocant, boolean isHetero, StringBuffer res) {
        if (ending == null)
            return;
        if (writeSpecialEndings(res))
            return;
        String end = getMultipliedEnding();
        if (omitSuffixLocant(isHetero, numbering)) {
            Util.appendRemovingVowel(end, res);
            return;
        }
        if (!(part instanceof Chain) && !(part instanceof Monocycle) || isHetero
                || printLocant && (!saturatedAtomGroups.isEmpty() || !hasNoBonds()) || printLocantOne()
                || !locantOne(numbering)) {
            if (end != "" && Util.startsWithVowel(end))
                Util.removeTrailingVowel(res);
            appendSuffixLocant(numbering, primes, res);
        } else if (hasNoBonds() && ending.startsWith("yl")) {
            // P-15.3.3.2
            res.delete(res.length() - 3, res.length());
        }
        Util.appendRemovingVowel(end, res);
    }

    /**
     * Charge suffixes always require the locant 1. A complex part with an empty ending, or any
     * "yl" ending, omits it. The strict option then requires it; chains of at most two atoms and
     * benzene omit it.
     */
    private boolean printLocantOne() {
        if (!suffixes.isEmpty())
            return true;
        if (part.complex() && ending == "" || ending.startsWith("yl"))
            return false;
        if (State.getOptions().strictLocants)
            return true;
        if (part instanceof Chain && ((Chain)part).chain.length <= 2) // P-31.3
            return false;
        if (part.isBenzene()) // P-16.5.3.4
            return false;
        return true;
    }

    /**
     * Without suffix locants the answer is true for no numbering or an ending atom numbered 1.
     * With them it needs a numbering and exactly one suffix atom numbered 1.
     */
    private boolean locantOne(int[] numbering) {
        if (suffixLocants == null)
            return numbering == null || numbering[endingLocant] == 1;
        if (numbering == null)
            return false;
        return suffixLocants.length == 1 && numbering[suffixLocants[0]] == 1;
    }

	/**
	 * Rewrites whole-name endings directly in the buffer and reports whether it did. Examples:
	 * benzene plus yl gives "phen" plus the ending; benzene with one carboxylic acid deletes "ene"
	 * and appends "oic acid", giving benzoic acid; "amine" with yl becomes amino; methane plus oyl
	 * becomes form or carbon plus "yl"; ethane plus oyl becomes acetyl.
	 */
	private boolean writeSpecialEndings(StringBuffer res) {
		String base = res.toString();
		if (base.endsWith("benzene")) {
			// Precedence: any "yl" ending, or "ol" with at most one suffix location.
			if (ending.startsWith("yl") || ending.equals("ol")
					&& (suffixLocants == null || suffixLocants.length == 1)) {
				res.delete(res.length() - 7, res.length());
				res.append("phen");
				Util.appendRemovingVowel(getMultipliedEnding(), res);
				return true;
			}
			if ((ending == "carboxylic acid" || ending == "carboxylate" || ending == "carboxamide"
					|| ending == "carboxamidium" || ending.startsWith("carbonitril") || ending == "carbohydrazide" || ending == "carbaldehyde")
					&& endingCount == 1) { // P-16.5.5.2
				// This branch also changes the ending field itself before appending it.
				res.delete(res.length() - 3, res.length()); // remove "car"
				if (ending == "carboxylic acid")
					ending = "oic acid";
				else if (ending == "carboxylate")
					ending = "oate";
				else if (ending == "carboxamide")
					ending = "amide";
				else if (ending == "carboxamidium")
					ending = "amidium";
				else if (ending.startsWith("carbonitril"))
					ending = "o" + ending.substring(5);
				else if (ending == "carbaldehyde")
					ending = "aldehyde";
				else
					ending = "ohydrazide";
				Util.appendRemovingVowel(getMultipliedEnding(), res);
				return true;
			}
		} else if (base.endsWith("amine") && (ending == "yl" || ending == "ylidene")) {
			res.delete(res.length() - 5, res.length());
			res.append(ending == "yl" ? "amino" : "imino"); // P-16.3.2.2
			return true;
		}
        if (base.endsWith("methane") && ending.startsWith("oyl")) { // P-65.1.4.1
            res.delete(res.length() - 7, res.length());
            MolAtom a = SubmoleculeBuilder.originalAtom(part.originalMolecule.getAtom(0));
            if (a.getImplicitHcount() + a.getExplicitHcount() == 0)
                res.append("carbon");
            else
                res.append("form");
            res.append(ending.substring(1));
            return true;
        } else if (base.endsWith("ethane") && ending.startsWith("oyl")) { // P-2.3.1.6
            res.delete(res.length() - 6, res.length());
            res.append("acet").append(ending.substring(1));
            return true;
        }
        return false;
    }

    /**
     * Nothing without numbering. Without suffix groups the ending locant is printed. With groups
     * the sorted comma list is printed and, when a suffix prefix exists alongside substituents or
     * saturation, also inserted with a dash at suffixPrefixStart. The locants always end with a
     * dash.
     */
    private void appendSuffixLocant(int[] numbering, int[] primes, StringBuffer res) {
        if (numbering == null)
            return;
        res.append('-');
        if (suffixGroups == null)
            res.append(Util.locant(Util.locant(endingLocant, numbering, primes)));
        else {
            int[] suffixLocants = Util.locants(numbering, primes, this.suffixLocants);
            Arrays.sort(suffixLocants);
            String suffixLocantString = suffixLocantString(suffixLocants);
            if (suffixPrefix != null && (!saturatedAtomGroups.isEmpty() || substituents != null))
                // special case for substituted polycyclic hydrides, such as:
                // dibromo-dihydro-1H-indene-1,3-dicarbonyl dibromide
                // compared to:
                // 4,7-dibromo-2,3-dihydro-1H-indene-1,3-dicarbonyl dibromide
                res.insert(suffixPrefixStart, suffixLocantString + '-');
            res.append(suffixLocantString);
        }
        res.append('-');
    }

    /**
     * One group returns the ending as is. Endings starting with "di" take the complex multiplier
     * and parentheses. Two-word endings other than acids get Chem.diMultiplier(endingCount) before
     * each word. imidamide, olate and "ium" endings take the complex form. Others take the simple
     * multiplier, losing its final 'a' before a vowel-initial ending.
     */
    private String getMultipliedEnding() {
        if (endingCount <= 1)
            return ending;
        else if (ending.startsWith("di")) // naphthalene-2,3-diol
            return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
        else {
            int space = ending.lastIndexOf(' ');
            if (space != -1 && !ending.endsWith(" acid")) // prop-1-ene-1-sulfonic acid
            {
                StringBuffer res = new StringBuffer();
                String mult = Chem.diMultiplier(endingCount);
                res.append(mult).append(ending.substring(0, space));
                res.append(' ');
                res.append(mult).append(ending.substring(space + 1));
                return res.toString();
            } else if (ending == "imidamide" || ending == "olate" || ending.endsWith("ium")) // methanimidamide
                return Chem.complexMultiplier(endingCount) + '(' + ending + ')';
            else {
                String end = Chem.diMultiplier(endingCount);
                if (end.charAt(end.length() - 1) == 'a'
                        && Util.isVowel(ending.charAt(0)))
                    end = end.substring(0, end.length() - 1);
                end += ending;
                return end;
            }
        }
    }

    /**
     * Locants joined with commas, e.g. [1, 3] gives the text of locant 1, a comma, then the text
     * of locant 3.
     */
    private String suffixLocantString(int[] suffixLocants) {
        if (suffixLocants.length == 1)
            return Util.locant(suffixLocants[0]);
        StringBuffer res = new StringBuffer();
        for (int i = 0; i < suffixLocants.length; i++) {
            if (i > 0)
                res.append(',');
            res.append(Util.locant(suffixLocants[i]));
        }
        return res.toString();
    }

    /**
     * True when the first suffix group's group needs no locant, there are at most two groups, and
     * the part is a chain.
     */
    private boolean hasUnlocatedSuffix() {
        return suffixGroups != null && suffixGroup(0).group != null && !suffixGroup(0).group.needLocant
                && endingCount <= 2 && part instanceof Chain;
    }

    /**
     * The flag set by findSubstituentsNamedAsSuffixes wins. Groups without recorded locants or a
     * one-atom part omit it. Otherwise only an unlocated suffix qualifies: when there are no bonds
     * on a non-hetero part, or when any suffix atom is numbered 1.
     */
    private boolean omitSuffixLocant(boolean isHetero, int[] numbering) {
        if (omitSuffixLocant)
            return true;
        if (suffixGroups == null)
            return false;
        if (suffixLocants == null)
            return true;
        if (part.getAtomCount() == 1)
            return true; // removeMethyl
        if (!hasUnlocatedSuffix())
            return false;
        if (!isHetero && hasNoBonds())
            return true;
        if (numbering != null)
            for (int i = suffixLocants.length; --i >= 0; )
                if (numbering[suffixLocants[i]] == 1)
                    return true;
        return false;
    }

    int endingLocant = -1; // during numbering it may need to change from -1 to positive

    /**
     * Null means no ending. The empty string from noPrintedEnding still counts as one. Several
     * checks compare it by reference with literals.
     */
    private String ending = null;
    /**
     * Set when a substituent on the radical has been merged into the ending.
     */
    private boolean omitSuffixLocant = false;

    /**
     * Null until a suffix is chosen; all entries share one juniority, and entry 0 supplies the
     * suffix name, prefix and seniority.
     */
    ArrayList<CharacteristicGroup> suffixGroups;

    /**
     * Safe to call before any suffix is chosen.
     */
    CharacteristicGroup someSuffixGroup() {
        if (suffixGroups == null || suffixGroups.size() == 0)
            return null;
        return suffixGroup(0);
    }

    CharacteristicGroup suffixGroup(int i) {
        return suffixGroups.get(i);
    }

    /**
     * Entry 0 stands for all suffix groups, which share one juniority.
     */
    int suffixGroupsJuniority() {
        return suffixGroup(0).suffixJuniority();
    }

    /**
     * Number of suffix groups of the most senior kind; drives multipliers, primes and the
     * carb-shortening rules.
     */
    int endingCount = 0;
    /**
     * Atom indexes of the located suffix groups, in the order they were collected.
     */
    int[] suffixLocants;
    String suffixPrefix;
    /**
     * Buffer offset of suffixPrefix from the last printPrefix; appendSuffixLocant inserts locants
     * there, so both must write into the same buffer.
     */
    int suffixPrefixStart;

    void setEnding(int loc, String ending) {
        setEndingLocant(loc);
        setEnding(ending);
    }

    /**
     * The cached prefix name depends on the ending locant, so it is reset.
     */
    void setEndingLocant(int loc) {
        endingLocant = loc;
        part.resetPrefixName();
    }

    void setEnding(String ending) {
        this.ending = ending;
    }

    /**
     * Unlike null, the empty string still counts as an ending in isEmpty, getNumberOfSubstituents
     * and getNumberOfLocants.
     */
    void noPrintedEnding() {
        ending = "";
    }

    boolean noBrackets = false;

    /**
     * Cis/trans value of the bond linking this part to its parent, added to the stereo positions
     * at the radical.
     */
    int rootBondStereo;
    /**
     * When true, getPositions leaves the root bond to the parent's description.
     */
    boolean rootBondDescribedInParent;

    String getEnding() {
        return ending;
    }

    /**
     * Stores the bond's stereo value and whether the parent already describes it.
     */
    void setRootBond(MolBond rootBond, boolean describedInParent) {
        rootBondStereo = getBondStereo(rootBond);
        rootBondDescribedInParent = describedInParent;
    }

    /**
     * Substituents moved over from suffix groups; getNumberOfLocants subtracts them because group
     * labels locate them.
     */
    int indirectSubstituents = 0;

    /**
     * Counts substituents, suffix locations (1 when none are recorded), a non-"yl" ending without
     * suffix groups, charge suffixes and distinct isotopes. Example: two substituents, two suffix
     * locations and one charge suffix give 5.
     */
    int getNumberOfSubstituents() {
        int res = 0;
        if (substituents != null)
            res += substituents.size();
        if (suffixGroups != null)
            res += suffixLocants == null ? 1 : suffixLocants.length;
        else if (ending != null && !ending.startsWith("yl"))
            ++res;
        res += suffixes.size();
        if (isotopes != null)
            res += isotopes.size();
        return res;
    }

    /**
     * Like getNumberOfSubstituents, minus the indirect substituents, with any ending counted, plus
     * one per stored double or triple bond.
     */
    int getNumberOfLocants() {
        int res = 0;
        if (substituents != null)
            res += substituents.size();
        res -= indirectSubstituents;
        if (suffixGroups != null)
            res += suffixLocants == null ? 1 : suffixLocants.length;
        else if (ending != null)
            ++res;
        res += suffixes.size();
        res += bonds2.size() / 2;
        res += bonds3.size() / 2;
        if (isotopes != null)
            res += isotopes.size();
        return res;
    }
    /**
     * Consumes the held stereo block, so a second call returns the name unchanged. A name with a
     * detached substituent is parenthesised first so the block applies to all of it.
     */
    String getFullName(String name) {
        if (toPrintBefore != null) {
            if (hasDetachedSubstituent)
                name = '(' + name + ')';
            name = toPrintBefore + name;
            toPrintBefore = null;
        }
        return name;
    }
}
