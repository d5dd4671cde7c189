/*
 * Picks the parent hydride from a set of parts by comparing each candidate against the current
 * best and keeping every part that ties with it. The instance compare applies its criteria in a
 * fixed order and stops at the first difference. The order is seniority class, packed suffix
 * seniority, atom seniority, rings versus chains, then chain or ring tiebreaks. In the code, a
 * negative result means the first argument is preferred, and computeParent reads it that way.
 * seniority also writes isSuffixOf into the shared Neighbour objects, so the last call on a part's
 * neighbours decides which of them are marked.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A helper class used by {@link IUPACNamer} class to compute parent
 * hydride.
 */
class ParentFinder {

    /** Parts whose parent is to be computed */
    Part[] parts;

    /** Neighbour objects for parts */
    TopologyAnalyser.Neighbour[][] allNeighbours;

    /**
     * Finds parent hydride in <code>parts</code> using the supplied neighbour
     * data.
     * @param parts an array of parts
     * @param neighbours an array of neighbours corresponding to the parts
     * @return the selected parent hydride
     */
    static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        // Each call builds a throwaway instance so that computeParent and its helpers can reach
        // both arrays by index.
        return new ParentFinder(parts, neighbours).computeParent();
    }

    private ParentFinder(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        this.parts = parts;
        this.allNeighbours = neighbours;
    }

    private Part computeParent() {
        // bests collects every part that compares equal to the current best; bestIndex points into
        // both parts and allNeighbours and stays -1 until the first non-null part.
        ArrayList<Part> bests = new ArrayList<Part>();
        int bestIndex = -1;

        // The walk runs from the last slot to the first. Null slots are skipped, so
        // allNeighbours[i] must describe parts[i] for every non-null i.
        int i = this.parts.length;
        while (--i >= 0) {
            Part p = this.parts[i];
            if (p == null) {
                continue;
            }

                // choose only the bests
            int diff = bestIndex == -1 ? -1 : compare(p, this.parts[bestIndex], this.allNeighbours[i],
                    this.allNeighbours[bestIndex]);

            // The guard avoids building the candidate string when FINER is off.
            if (logger.isLoggable(Level.FINER)) {
                String result;
                if (bestIndex == -1) {
                    result = "first";
                } else if (diff < 0) {
                    result = "strictly better";
                } else if (diff > 0) {
                    result = "strictly worse";
                } else {
                    result = "same";
                }
                logger.log(Level.FINER, "Parent candidate: " + p + " is: " + result);
            }

            if (diff > 0) { // p is worse than best
                continue;
            }

            // A strictly better part empties the tie list before being added. A tie falls through
            // to the add. For example, if B beats A and C ties B, bests ends as [B, C].
            if (diff < 0) { // p is strictly better than best
                bests.clear();
                bestIndex = i;
            }
            bests.add(p);
        }

        // This is reached only when parts is empty or every slot is null.
        if (bests.size() == 0) { // no selectable parent
            return null;
        }

        // Ties are settled with an index from Util.randomInt over the size of the tie list.
        Part res = bests.get(Util.randomInt(bests.size()));
        res.setParent(null);
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Chosen parent: " + res);
        }
        return res;
    }

    /**
     * Returns the <em>seniority</em> of the specified simple parent candidate
     * (top of the <em>seniority criteria</em>).
     */
    long seniority(Part part, TopologyAnalyser.Neighbour[] neighbours) {
        // The high 32 bits hold Integer.MAX_VALUE minus a juniority, so a lower juniority gives a
        // larger value. The low 32 bits hold a repeat count. For example, juniority 5 with count 2
        // gives ((MAX-5)<<32)|2.
        if (part instanceof CharacteristicGroup) {
            CharacteristicGroup g = (CharacteristicGroup) part;
            return ((long) Integer.MAX_VALUE - g.suffixJuniority()) << 32;
        }

        // Any other part that asGroup accepts, such as a one-atom chain carrying a single
        // carbon-eating suffix group, ranks 0.
        if (asGroup(part) != null) {
            return 0;
        }

        if (part instanceof SimplePart) {
            Modifiers mods = ((SimplePart) part).modifiers;
            if (mods.suffixGroups != null) { // const. ox. state groups
                // The repeat count is the number of suffix locants, or 1 when there are none.
                int repeat = (int) (mods.suffixLocants == null ? 1 : mods.suffixLocants.length);
                return ((long) Integer.MAX_VALUE - mods.suffixGroupsJuniority()) << 32 | repeat;
            }
        }

        long res = 0;
        // With no neighbour data, only the group cases above can score above 0.
        if (neighbours == null) { // chain with not suffix-expressible groups only
            return res;
        }

        int i = neighbours.length;
        while (--i >= 0) {
            TopologyAnalyser.Neighbour neighbour = neighbours[i];
            int juniority = getJuniorityFromSuffix(part, neighbour);
            if (juniority <= 0) {
                continue;
            }

            // Each neighbour's suffix juniority is folded in through updateSeniority. A changed
            // result means this neighbour counts toward the best suffix, so it is marked as a
            // suffix of part.
            long newRes = updateSeniority(juniority, res);
            if (newRes != res) {
                // A jump other than +1 means a more senior juniority replaced the old count. Marks
                // set earlier on higher-index neighbours are therefore cleared. For example, if
                // neighbour 3 gave juniority 5 and neighbour 1 gives juniority 2, neighbour 3
                // loses its mark.
                if (newRes != res + 1) {
                    int j = neighbours.length;
                    while (--j > i) {
                        neighbours[j].isSuffixOf = null;
                    }
                }
                neighbours[i].isSuffixOf = part;
            }

            res = newRes;
        }
        return res;
    }

    /**
     * This method returns the juniority of the first suffix value which can be formed
     * between part and neighbour part.
     *
     * @param part The part our parent candidate.
     * @param neighbour The neighbour part.It is not necessarily a part on its own
     * it could be a part of a bigger part.
     *
     * @return The juniority of the first possible suffix.
     */
    private int getJuniorityFromSuffix(Part part, TopologyAnalyser.Neighbour neighbour) {
        // The sources are tried in order, and the first that applies wins. A suffix group turned
        // onto the neighbour comes first, then the neighbour part itself as a suffix, then for
        // acyclic neighbours a SimpleGroup lookup. -1 means none applies.
        int neighbourIndex = neighbour.neighbourIndex;
        Part p = this.parts[neighbourIndex];

        int juniorityFromTurnedGroup = getJuniorityFromTurnedGroup(p, neighbour);
        if (juniorityFromTurnedGroup > -1) {
            return juniorityFromTurnedGroup;
        }

        if (isSuffixFor(part, p, neighbour)) {
            return p.suffixJuniority();
        }
        if (!p.cyclic()) {
            Part group;
            group = SimpleGroup.lookup(neighbour.root, neighbour.start);
            if (group != null) {
                return group.suffixJuniority();
            }
        }
        return -1;
    }

    private int getJuniorityFromTurnedGroup(Part p, TopologyAnalyser.Neighbour neighbour) {
        if (!(p instanceof SimplePart)) {
            return -1;
        }
        SimplePart sp = (SimplePart) p;
        CharacteristicGroup group = sp.modifiers.someSuffixGroup();
        if (group == null) {
            return -1;
        }

        // This applies only when the neighbour bond starts at the original atom of the group's
        // usual radical.
        if (neighbour.start != SubmoleculeBuilder.originalAtom(group.usualRadical)) { // suffix ox. state groups
            return -1;
        }

        // Subtracting one makes the group rank just ahead of the same group used as a plain
        // suffix. For example, juniority 4 becomes 3. Juniority 1 becomes 0, which seniority then
        // ignores.
        int res = group.suffixJuniority(); // for drop group
        res--;
        return res;
    }

    private boolean isSuffixFor(Part parent, Part suffixCandidate,
                            TopologyAnalyser.Neighbour neighbour) {
        CharacteristicGroup group = asGroup(suffixCandidate);
        // A candidate is rejected when asGroup gives nothing, when its juniority is not positive,
        // or when its group is marked alwaysParent.
        if (group == null || group.suffixJuniority() <= 0) {
            return false;
        }

        if (group.group != null && group.group.alwaysParent) {
            return false;
        }

        MolAtom groupRadical = SubmoleculeBuilder.originalAtom(group.radical);

        // When the group has a radical, the neighbour must attach at that radical's original atom.
        if (group.radical != null && groupRadical != neighbour.start) { // suffix ox. state groups
            return false;
        }

        int neighbourIndex = neighbour.neighbourIndex;

        // chain -> OH and chain -> NH2 predominate over chain -> chain
        // NH2-chain -> chain predominates over NH2-MeCH2 -> chain
        if (suffixCandidate.isAmine()) {
            return true;
        }

        // If another part, other than parent, also reaches this candidate through its radical
        // atom, the group is shared and is not taken as parent's suffix. With a null radical, the
        // check compares roots against null.
        if (this.allNeighbours[neighbourIndex].length > 1) {
            int j = this.allNeighbours[neighbourIndex].length;
            while (--j >= 0) {
                Part other = this.parts[this.allNeighbours[neighbourIndex][j].neighbourIndex];
                if (other != parent && this.allNeighbours[neighbourIndex][j].root == groupRadical) {
                    return false;
                }
            }
        }

        return true;
    }

    private static CharacteristicGroup asGroup(Part p) {
        // A one-atom chain counts only if it has exactly one suffix group and that group eats the
        // carbon. CharacteristicGroup parts pass as they are. Everything else yields null.
        if (p instanceof Chain) {
            Chain c = (Chain) p;
            if (c.chain.length != 1) {
                return null;
            }
            if (c.modifiers.suffixGroups == null || c.modifiers.suffixGroups.size() != 1) {
                // if it is C or R
                return null;
            }
            CharacteristicGroup group = c.modifiers.suffixGroup(0);
            if (group.eatCarbon) {
                return group;
            }
        } else if (p instanceof CharacteristicGroup) {
            return (CharacteristicGroup) p;
        }
        return null;
    }

    static long updateSeniority(Part p, long res) {
        return updateSeniority(p.suffixJuniority(), res);
    }

    static long updateSeniority(int juniority, long res) {
        if (juniority <= 0) {
            return res;
        }

        // The best juniority is decoded from the high half. When res is 0 it decodes to
        // Integer.MAX_VALUE, so the first positive juniority always starts a fresh count.
        int bestJuniority = Integer.MAX_VALUE - (int) (res >> 32);
        // A worse group leaves res unchanged, a better one resets the count, and an equal one adds
        // 1. For example, with res ((MAX-5)<<32)|2, juniority 5 gives |3, juniority 3 gives
        // ((MAX-3)<<32)+1, and juniority 7 changes nothing.
        if (juniority > bestJuniority) {
            return res;
        }
        if (juniority < bestJuniority) {
            res = (long) (Integer.MAX_VALUE - juniority) << 32;
        }

        return res + 1;
    }

    /**
     * Returns <code>&gt; 0</code> if p1 must be chosen over p2, <code>&lt;
     * 0</code> if p2 must be chosen over p1 and <code>0</code> in any other
     * case.
     */
    static int compare(Part p1, Part p2) {
        // With null neighbour arrays, seniority returns before it touches the null parts array.
        return new ParentFinder(null, null).compare(p1, p2, null, null);
    }

    int compare(Part p1, Part p2, TopologyAnalyser.Neighbour[] n1,
                TopologyAnalyser.Neighbour[] n2) {
        int diff;

        // first classes
        int seniorityClass1 = p1.getSeniorityClass();
        int seniorityClass2 = p2.getSeniorityClass();
        // A lower class wins. Per Part.getSeniorityClass, radicals are 100, anions 400 to 499,
        // cations 600 to 699, and neutral parts Integer.MAX_VALUE.
        diff = seniorityClass1 - seniorityClass2;
        if (diff != 0) {
            return diff;
        }

        // second seniority
        long seniority1 = seniority(p1, n1);
        long seniority2 = seniority(p2, n2);
        if (seniority1 != seniority2) {
            // A larger packed seniority wins, which gives -1 for p1.
            return seniority1 < seniority2 ? 1 : -1;
        }

        // atom seniority
        diff = atomSeniority(p2) - atomSeniority(p1);
        if (diff != 0) {
            return diff;
        }

        boolean nonCyclic1 = !p1.cyclic();
        boolean nonCyclic2 = !p2.cyclic();

        // Neighbour counts stand in for external attachments. A null array counts as zero.
        int neighbours1 = n1 == null ? 0 : n1.length;
        int neighbours2 = n2 == null ? 0 : n2.length;

        // priority for non-cyclic ones
        if (nonCyclic1) {
            if (nonCyclic2) {
                return compareNonCyclic(p1, neighbours1, p2, neighbours2);
            }
            return 1;
        }
        if (nonCyclic2) {
            return -1;
        }

        // The neighbour counts fill the numSubstituents parameters of the private compareCyclic,
        // so its last tiebreak uses them.
        return compareCyclic(p1, neighbours1, p2, neighbours2);
    }

    /**
     * Atom seniority is the first seniority criteria. For simple parts, it is
     * defined as the maximum seniority of the atoms in its molecule.
     */
    static int atomSeniority(Part p) {
        // The result is -1 when there is no molecule or when the molecule is an ether analogue.
        // Otherwise it is the highest Chem.parentSeniority over its atoms.
        int res = -1;
        Molecule m = p.originalMolecule;
        if (m == null) {
            return res;
        }

        if (isEther(m)) { // ether analogues are "normal" from atom seniority
            // point of view
            return res;
        }

        int i = m.getAtomCount();
        while (--i >= 0) {
            int s = Chem.parentSeniority(m.getAtom(i).getAtno());
            if (s > res) {
                res = s;
            }
        }

        return res;
    }

    static long atomSeniority(MolAtom a) {
        long res;
        // Single ions rank 2, double ions 1 and neutral atoms 0, in the high 32 bits. Any other
        // ionic type throws.
        int ionicType = Chem.getIonicType(a);
        switch (ionicType) {
            case -2 -> res = 1L; // double anion
            case -1 -> res = 2L; // anion
            case 0 -> res = 0L; // others
            case 1 -> res = 2L; // cation
            case 2 -> res = 1L; // double cation
            default -> throw new IUPACNamer.Failure("Unknown output of getIonicType(): "+ionicType);
        }
        res <<= 32;

        // A hydrogen with a nonzero mass number keeps a zero low half. Other atoms get
        // parentSeniority plus 1, plus one more for a parent amino acid. For example, a neutral
        // atom with parentSeniority 3 gives 4.
        if (a.getAtno() == 1 && a.getMassno() != 0)/*non-standard isotope*/ {
            // keep it
        } else {
            res |= Chem.parentSeniority(a.getAtno()) + 1;
            if (AminoAcid.isParentAminoAcid(a)) {
                ++res;
            }
        }

        return res;
    }

    static boolean isEther(Molecule m) {
        // Only molecules of at most two atoms, all of them ether analogs, qualify. An empty
        // molecule also passes.
        if (m.getAtomCount() > 2) {
            return false;
        }
        int i = m.getAtomCount();
        while (--i >= 0) {
            if (!Chem.isEtherAnalog(m.getAtom(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares two simple (non cyclic) parts
     * @param p1 first part
     * @param numNeighbours1 number of external neighbours
     * @param p2 second part
     * @param numNeighbours2 number of external neighbours
     * @return positive if <code>p1</code> is senior to <code>p2</code>
     */
    static int compareNonCyclic(Part p1, int numNeighbours1, Part p2,
            int numNeighbours2) {
        // Chains are compared by their original atom arrays first, then by substituent count, then
        // by ChainComparator on the Chain objects.
        if (p1 instanceof Chain && p2 instanceof Chain) {
            Chain chain1 = (Chain) p1;
            Chain chain2 = (Chain) p2;

            MolAtom[] c1 = chain1.originalChain;
            MolAtom[] c2 = chain2.originalChain;

            int diff = ChainComparator.compare(c1, c2);
            if (diff != 0) {
                return diff;
            }

            // More substituents on chain1 yields a negative result, so chain1 wins.
            diff = chain2.modifiers.getNumberOfSubstituents()
                    - chain1.modifiers.getNumberOfSubstituents();
            if (diff != 0) {
                return diff;
            }

            diff = ChainComparator.compare(chain1, chain2);
            if (diff != 0) {
                return diff;
            }
        }

        // A part that is not a SimplePart counts -1 substituents.
        int numSubstituents1 = p1 instanceof SimplePart
                ? ((SimplePart) p1).modifiers.getNumberOfSubstituents() : -1;
        int numSubstituents2 = p2 instanceof SimplePart
                ? ((SimplePart) p2).modifiers.getNumberOfSubstituents() : -1;

        // The higher total of substituents and neighbours wins. For example, p1 with 2 and 1
        // against p2 with 1 and 1 gives 2-3 = -1, so p1 is preferred.
        return numSubstituents2 + numNeighbours2 - numSubstituents1 - numNeighbours1;
    }

    static int compareCyclic(Part p1, Part p2) {
        int numSubstituents1 = p1 instanceof SimplePart
                ? ((SimplePart) p1).modifiers.getNumberOfSubstituents() : -1;
        int numSubstituents2 = p2 instanceof SimplePart
                ? ((SimplePart) p2).modifiers.getNumberOfSubstituents() : -1;
        return compareCyclic(p1, numSubstituents1, p2, numSubstituents2);
    }

    private static int compareCyclic(Part p1, int numSubstituents1, Part p2,
                                     int numSubstituents2) {
        int diff;

        Molecule m1 = p1.originalMolecule;
        Molecule m2 = p2.originalMolecule;

        // criteria 1
        diff = compareCyclic1(m1, m2, false);
        if (diff != 0) {
            return diff;
        }

        // designated seniority
        diff = p1.parentSeniority() - p2.parentSeniority();
        if (diff != 0) {
            return diff;
        }

        // ring system specific
        diff = p1.compareSeniority(p2);
        if (diff != 0) {
            return diff;
        }

        // criteria 2
        diff = compareCyclic2(m1, m2);
        if (diff != 0) {
            return diff;
        }

        // number of substituents
        diff = numSubstituents2 - numSubstituents1;
        if (diff != 0) {
            return diff;
        }

        return 0;
    }

    static int compareCyclic1(Molecule m1, Molecule m2, boolean fused) {
        int diff;

        int[] heteros1 = heteros(m1);
        int[] heteros2 = heteros(m2);

        // criteria 1
        diff = heteroCriteria1(heteros1, heteros2);
        if (diff != 0) {
            return diff;
        }

        // More SSSR rings wins, then more atoms, because m1 larger gives a negative difference.
        diff = m2.getSSSR().length - m1.getSSSR().length;
        if (diff != 0) {
            return diff;
        }
        diff = m2.getAtomCount() - m1.getAtomCount();
        if (diff != 0) {
            return diff;
        }

        if (fused) {
            // In fused mode, more nonzero slots wins. Slot 0, the total hetero count, is then set
            // to -1 on both sides so the point-to-point comparison skips it. The arrays are fresh,
            // so overwriting them is harmless.
            diff = Util.countNonZeroElements(heteros2) - Util.countNonZeroElements(heteros1);
            if (diff != 0) {
                return diff;
            }

                // pesky heteroatom positions
            heteros1[0] = -1;
            heteros2[0] = -1;
            diff = Util.pointToPointComparison(heteros2, heteros1);
        } else {
                // criteria 2
            diff = heteroCriteria2(heteros1, heteros2);
        }

        if (diff != 0) {
            return diff;
        }

        return 0;
    }

    static int compareCyclic2(Molecule m1, Molecule m2) {
        int diff;
        diff = bondCount(m2) - bondCount(m1);
        if (diff != 0) {
            return diff;
        }

        return 0;
    }

    /**
     * The result is -1 when only n1 is present, 1 when only n2 is, 0 when both are, and -2 when
     * neither is. -2 tells the caller to keep looking.
     */
    private static int comparePresence(int n1, int n2) {
        if (n1 > 0) {
            return n2 == 0 ? -1 : 0;
        }
        if (n2 > 0) {
            return 1;
        }
        return -2;
    }

    /**
     * This is the heteros slot that holds nitrogen atoms.
     */
    private static final int seniorityN = Chem.MAX_SENIORITY - Chem.seniority(7);
    
    static int heteroCriteria1(int[] heteros1, int[] heteros2) {
        int diff;
        // Nitrogen is checked first, then slots 1 through MAX_SENIORITY-1. The first slot that
        // either side occupies decides. If both sides occupy it, the result is 0 at once.
        diff = comparePresence(heteros1[ParentFinder.seniorityN], heteros2[ParentFinder.seniorityN]);
        if (diff != -2) {
            return diff;
        }

        int i = 1;
        for (; i < Chem.MAX_SENIORITY; ++i) {
            diff = comparePresence(heteros1[i], heteros2[i]);
            if (diff != -2) {
                return diff;
            }
        }

        return 0;
    }

    static int heteroCriteria2(int[] heteros1, int[] heteros2) {
        return Util.pointToPointComparison(heteros2, heteros1);
    }

    static int[] heteros(Molecule m) {
        // Slot 0 counts every non-carbon atom. Slot MAX_SENIORITY minus seniority counts the atoms
        // whose seniority is not negative, so a more senior element lands in a lower slot.
        int[] res = new int[Chem.MAX_SENIORITY + 1];
        int i = m.getAtomCount();
        while (--i >= 0) {
            int atno = m.getAtom(i).getAtno();
            if (atno != 6) {
                ++res[0];
                int seniority = Chem.seniority(atno);
                if (seniority >= 0) {
                    ++res[Chem.MAX_SENIORITY - seniority];
                }
            }
        }
        return res;
    }

    static int bondCount(Molecule m) {
        int res = 0;
        int i = m.getBondCount();
        while (--i >= 0) {
            switch (m.getBond(i).getType()) {
                case MolBond.DOUBLE:
                    // A double bond weighs 1<<19, and a triple or aromatic bond weighs 1<<17. So
                    // one double bond equals four triple or aromatic bonds, and the other bond
                    // types add nothing.
                    res += 1 << (4 * 4 + 3);
                    break;
                case MolBond.TRIPLE:
                case MolBond.AROMATIC:
                    res += 1 << (4 * 4 + 1);
                    break;
            }
        }
        return res;
    }

    private static final Logger logger = LoggingUtil.getLogger(ParentFinder.class);
}
