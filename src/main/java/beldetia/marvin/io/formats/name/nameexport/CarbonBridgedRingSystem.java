/*
 * Builds the bridged ring descriptor and name for a carbon ring system by search. recognize tries
 * each main ring from FindAllRings, then each longest main bridge, then the two or four ways of
 * numbering the ring and bridge. For each combination it adds secondary bridges as (length, lower
 * locant, higher locant) triples. The working molecule m, the border set and the lastAtom counter
 * are shared state: numbered paths are removed from m and added to border. Backup snapshots this
 * state before each trial and backtrack restores it afterwards. addResult keeps only the results
 * tied for best under compareResults, and nameDescriptor renders a descriptor as text.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.core.calculations.FindAllRings;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

/**
 * In this kind of ring system, there exists a main ring system and a main
 * bridge, everything else is decided by that.  The main ring system is
 * recognized by FindAllRings, the purpose of this class however is to find
 * and number the main bridge and generate the name.
 */
class CarbonBridgedRingSystem extends SimplePart
{
    /**
     * Currently processed molecule.  Ring systems are deleted as they are
     * identified.
     */
    private Molecule m;

    /**
     * Creator.
     */
    CarbonBridgedRingSystem(Molecule ring, int[] orig)
    {
        super(ring, orig);
    }

    /**
     * Head atoms of the main bridge.  Relevant during numbering.
     */
    private int head1 = -1;
    /**
     * After the swap in recognize, head1 is the end with the longer ring distance to head2, so
     * ring numbering starts from it.
     */
    private int head2 = -1;

    /**
     * The last assigned atom index.
     */
    private int lastAtom;

    /**
     * Border of numbered portion.
     */
    BitSet border = new BitSet();

    private GraphUtil graphUtil = new GraphUtil(60_000_000);

    private static final boolean debug = false;

    /**
     * The field initializers read the current outer state, so new Backup() is a snapshot. m and
     * border are taken through clone(), so later path removals and set bits do not reach the
     * snapshot.
     */
    private class Backup
    {
        Molecule m = CarbonBridgedRingSystem.this.m.clone();
        int lastAtom = CarbonBridgedRingSystem.this.lastAtom;
        BitSet border = (BitSet) CarbonBridgedRingSystem.this.border.clone();
    }

    /**
     * head1 and head2 are not restored, because each recognize(mainRing, mainBridge) call sets
     * them again.
     */
    private void backtrack(Backup b)
    {
        m = b.m;
        lastAtom = b.lastAtom;
        border = b.border;
    }

    /**
     * Get number of fundamental rings of the cycle.
     */
    int getRingCount()
    {
        // The ring count is that of the whole original molecule; for example, a two-ring system
        // gives Chem.multiplier(2) in front of "cyclo".
        int[][] sssr = originalMolecule.getSSSR();
        return sssr.length;
    }

    /**
     * @see Part#nameDescriptor(int[],int[],boolean,boolean)
     */
    @Override
    String nameDescriptor(int[] descriptor, int[] numbering,
                          boolean saturatedBase, boolean omitSuffix)
    {
        StringBuffer res = new StringBuffer();
        res.append(Chem.multiplier(getRingCount()));
        res.append("cyclo[");
        res.append(descriptor[0]).append('.').append(descriptor[1]).append('.').append(descriptor[2]);
        for (int i = 3; i < descriptor.length; i += 3)
        {
            res.append('.').append(descriptor[i]);
            if (State.getOptions().unicode)
                res.append(TextUtils.unicodeSuperscriptNumber(descriptor[i + 1])).append(',').append(TextUtils.unicodeSuperscriptNumber(descriptor[i + 2]));
            else
                res.append("^{").append(descriptor[i + 1]).append(',').append(descriptor[i + 2]).append('}');
        }
        res.append(']');
        if (!omitSuffix)
            res.append(Chem.carbonChainName(originalMolecule.getAtomCount()));
        return res.toString();
    }

    /**
     * As the ring system is recognized, the "local principal molecule" changes.
     */
    @Override
    int[][][] recognize()
    {
        int[][] mainRingCandidates = getMainRings();

        ArrayList<int[][]> results = new ArrayList<int[][]>();

        // Each candidate main ring adds its results to the same list, so only the results tied for
        // best across all main rings are kept.
        for (int i = mainRingCandidates.length; --i >= 0;)
        {
            int[] mainRing = mainRingCandidates[i];
            recognize(mainRing, results);
        }

        return Util.intArrayArrayArray(results);
    }

    int[][] getMainRings()
    {
        // The molecule for main-ring-system search.
        FindAllRings finder = new FindAllRings(originalMolecule);

        finder.startRingSearch(0, false, 600, 5, true);
        int[][] longestRings = finder.getRings();

        return longestRings;
    }

    /**
     * A negative result means d1 ranks ahead. A null descriptor ranks last. Otherwise the smaller
     * main-ring difference d[0]-d[1] wins, then fewer dependent bridges, then the two Util
     * comparisons; for example, {2,2,1} beats {3,1,1} because its difference is 0 against 2.
     */
    int compareResults(int[] d1, int[] d2)
    {
        if (d1 == null) return 1;
        if (d2 == null) return -1;

        int balance1 = d1[0] - d1[1];
        int balance2 = d2[0] - d2[1];
        if (balance1 < balance2) return -1;
        if (balance2 < balance1) return 1;

        int deps1 = numberOfDependentBridges(d1);
        int deps2 = numberOfDependentBridges(d2);
        if (deps1 < deps2) return -1;
        if (deps2 < deps1) return 1;

        int diff = Util.orderedComparison(d1, d2);
        if (diff != 0) return diff;
        diff = Util.pointToPointComparison(d1, d2);
        if (diff != 0) return diff;

        return 0;
    }

    /**
     * Bridges which depend on other bridges: those whose higher locant lies
     * outside the main ring and the main bridge.
     */
    int numberOfDependentBridges(int[] descriptor)
    {
        // Main ring plus main bridge atoms: the three lengths plus the two head atoms. For
        // {2,2,1}, that gives 7, so a bridge whose higher locant is 8 counts as dependent.
        int mainAtoms = descriptor[0] + descriptor[1] + descriptor[2] + 2;
        int res = 0;
        for (int i = 3; i < descriptor.length; i += 3)
        {
            if (descriptor[i + 2] > mainAtoms)
                ++res;
        }
        return res;
    }

    void addResult(int[][] newResult, ArrayList<int[][]> results)
    {
        if (results.size() == 0)
            results.add(newResult);
        else
        {
            int[][] best = results.get(0);
            // Only the first descriptor of the current best is compared. A worse new result is
            // dropped, a tie is added, and a better one replaces the whole list.
            final int diff = compareResults(best[0], newResult[0]);
            if (diff == 0)
                results.add(newResult);
            else if (diff > 0)
            {
                results.clear();
                results.add(newResult);
            }
        }
    }

    void recognize(int[] mainRing, ArrayList<int[][]> results)
    {
        // Each main ring starts from a fresh clone and an empty border, since earlier trials
        // removed atoms from m.
        m = originalMolecule.clone();
        border = new BitSet();

        // Passing true also removes the bond closing the ring, so no path between main ring atoms
        // stays in m.
        extendBorder(mainRing, true);

        int[][] mainBridgeCandidates = getMainBridgeCandidates(mainRing);

        // Bridge-less simple cycloalkanes should not be sent here.
        if (mainBridgeCandidates == null)
        {
            // A null candidate list means there is no bridge; the bare ring length is added
            // directly, with a null numbering and without going through addResult.
            results.add(new int[][]{{mainRing.length}, null});
            return;
        }

        for (int i = 0; i < mainBridgeCandidates.length; i++)
        {
            // The inner call removes the bridge path and numbers atoms, so the state is restored
            // before the next candidate.
            Backup bk = new Backup();
            recognize(mainRing, mainBridgeCandidates[i], results);
            backtrack(bk);
        }
    }

    void recognize(int[] mainRing, int[] mainBridge, ArrayList<int[][]> results)
    {
        // Set ends of principal bridge.
        head1 = mainBridge[0];
        head2 = mainBridge[mainBridge.length - 1];

        // Get ring-distance between bridge ends.  Put larger distance value first.
        int l1 = Util.distance(head1, head2, mainRing);
        int l2 = Util.distance(head2, head1, mainRing);
        // Both argument orders of Util.distance are computed; the larger value becomes l1 and its
        // starting head becomes head1.
        if (l2 > l1)
        {
            int tmp = l1;
            l1 = l2;
            l2 = tmp;
            tmp = head1;
            head1 = head2;
            head2 = tmp;
        }

        // Remove from molecule the atoms and bonds of the main bridge.
        extendBorder(mainBridge, false);

        int[][] numbering =
            generateMainNumberings(mainRing, mainBridge, m.getAtomCount(), l1, l2);

        for (int n = 0; n < numbering.length; n++)
        {
            Backup bk = new Backup();
            IntVector candidate = new IntVector();
            candidate.add(l1);
            candidate.add(l2);
            // The main bridge length excludes its two head atoms, which lie on the main ring.
            candidate.add(mainBridge.length - 2);

            // Get secondary bridges and numbering
            // of vertices for multiple sorting passes.
            findSecondaryBridges(candidate, numbering[n]);
            addResult(new int[][]{candidate.toArray(), numbering[n]}, results);
            // Each numbering is tried from the same state, since findSecondaryBridges removes
            // paths and raises lastAtom.
            backtrack(bk);
        }
    }

    /**
     * Find the secondary bridges, add them to the descriptor and number
     * their atoms.
     */
    private void findSecondaryBridges(IntVector res, int[] numbering)
    {
        //--------------------------- Numbering ---------------------------

        final boolean[] independent = {true};
        // During the first phase, longer bridges come first and ties go to the lower locant pair.
        // Once independent[0] is false, only the locants decide.
        Comparator<int[]> secondaryBridgeComparator = new Comparator<int[]>()
        {
            @Override
            public int compare(int[] bridge1, int[] bridge2)
            {
                // Longer bridges first.
                if (independent[0])
                {
                    long diff = bridge2.length - bridge1.length;
                    if (diff != 0)
                        return (int) diff;
                }
                // Lower set of locants.
                long locants1 = locantsLowHigh(bridge1, numbering);
                long locants2 = locantsLowHigh(bridge2, numbering);
                long diff = locants1 - locants2;
                if (diff < 0) return -1;
                if (diff > 0) return 1;
                return 0;
            }
        };

        // Copy here.
        BitSet mainBorder = (BitSet) border.clone();

        ArrayList<int[]> secondaryBridges = new ArrayList<int[]>();
        int[][] bridges;
        // addBridge removes each chosen bridge from m and extends border, so each pass finds a new
        // bridge and the loop ends when none is left.
        while ((bridges = graphUtil.longestBridges(m, mainBorder, border)).length != 0)
        {
            int[] bridge = Util.best(bridges, secondaryBridgeComparator);
            secondaryBridges.add(bridge);
            addBridge(bridge, res, numbering);
        }

        // The first phase's bridge atoms must be numbered before the second loop runs. Its bridges
        // may end on those atoms, and addBridge reads their locants from numbering.
        performNumberingOfSecondaryBridges(secondaryBridges, numbering);
        independent[0] = false;
        secondaryBridges.clear();

        // Second phase: bridges with ends anywhere on the grown border, including atoms of the
        // first phase's bridges.
        while ((bridges = graphUtil.longestBridges(m, border, null)).length != 0)
        {
            int[] bridge = Util.best(bridges, secondaryBridgeComparator);
            secondaryBridges.add(bridge);
            addBridge(bridge, res, numbering);
        }

        performNumberingOfSecondaryBridges(secondaryBridges, numbering);
    }

    private int[][] generateMainNumberings(int[] mainRing,
                                           int[] mainBridge,
                                           int numberOfAtoms,
                                           int l1,
                                           int l2)
    {
        // Two numberings are made, or four when l1 equals l2, because then starting at either head
        // in either direction gives the same first distance.
        int[][] res = new int[l1 == l2 ? 4 : 2][numberOfAtoms];

        // Blank fill.
        for (int i = 0; i < res.length; i++)
            for (int j = 0; j < numberOfAtoms; j++)
                res[i][j] = 0;

        // Ring system numbering.
        int idxHead1 = Util.indexOf(head1, mainRing);
        int idxHead2 = Util.indexOf(head2, mainRing);
        final int len = mainRing.length;
        lastAtom = 0;
        // res[0] numbers the ring forward from head1 and res[1] backward from head2. For a
        // six-membered ring with head1 at index 0, mainRing[0..5] get 1..6 in res[0].
        for (int i = 0; i < mainRing.length; i++)
            res[0][mainRing[(idxHead1 + i) % len]] = ++lastAtom;
        lastAtom = 0;
        for (int i = 0; i < mainRing.length; i++)
            res[1][mainRing[(idxHead2 + len - i) % len]] = ++lastAtom;
        if (l1 == l2)
        {
            lastAtom = 0;
            for (int i = 0; i < mainRing.length; i++)
                res[2][mainRing[(idxHead1 + len - i) % len]] = ++lastAtom;
            lastAtom = 0;
            for (int i = 0; i < mainRing.length; i++)
                res[3][mainRing[(idxHead2 + i) % len]] = ++lastAtom;
        }

        // Main bridge numbering.
        int lastAtom = this.lastAtom;
        for (int n = 0; n < res.length; n++)
        {
            lastAtom = this.lastAtom;
            // Interior bridge atoms are numbered starting from whichever end got locant 1.
            boolean startsWithFirst = res[n][mainBridge[0]] == 1;
            if (startsWithFirst)
                for (int i = 1; i < mainBridge.length - 1; i++)
                    res[n][mainBridge[i]] = ++lastAtom;
            else
                for (int i = mainBridge.length - 1; --i >= 1;)
                    res[n][mainBridge[i]] = ++lastAtom;
        }
        this.lastAtom = lastAtom;

        return res;
    }

    /**
     * @param ring If the atom-bond list described a ring (yielding an extra bond)
     *             or a bridge.
     */
    private void extendBorder(int[] path, boolean ring)
    {
        // The path's atoms are marked on border and its path is removed from m, so later bridge
        // searches do not find it again.
        Util.addAll(path, border);
        Util.removePath(m, path);
        if (ring)
            Util.removeBond(m, path[0], path[path.length - 1]);
    }

    /**
     * Set atom numberings according to the order of bridges in the collection.
     */
    private void performNumberingOfSecondaryBridges(ArrayList<int[]> secondaryBridges, int[] numbering)
    {
        int[][] bridges = secondaryBridges.toArray(new int[secondaryBridges.size()][]);
        // The sort puts higher locant pairs first and then longer bridges; exact ties are ordered
        // by Util.randomBoolean.
        Comparator<int[]> numberingComparator = new Comparator<int[]>()
        {
            @Override
            public int compare(int[] bridge1, int[] bridge2)
            {
                {
                    // Higher set of locants first.
                    long diff = locantsHighLow(bridge2, numbering) - locantsHighLow(bridge1, numbering);
                    if (diff != 0)
                        return diff < 0 ? -1 : 1;
                }
                // Longer bridges first.
                {
                    long diff = bridge2.length - bridge1.length;
                    if (diff != 0)
                        return (int) diff;
                }
                // At equality, decide randomly.
                return Util.randomBoolean() ? -1 : 1;
            }
        };

        Arrays.sort(bridges, numberingComparator);
        for (int b = 0; b < bridges.length; b++)
        {
            int[] bridge = bridges[b];
            // Interior atoms are numbered starting next to the end with the higher locant.
            boolean startsWithFirst = numbering[bridge[0]] > numbering[bridge[bridge.length - 1]];
            if (startsWithFirst)
                for (int i = 1; i < bridge.length - 1; i++)
                    addNumber(bridge[i], numbering);
            else
                for (int i = bridge.length - 1; --i >= 1;)
                    addNumber(bridge[i], numbering);
        }
    }

    private void addNumber(int index, int[] numbering)
    {
        numbering[index] = ++lastAtom;
    }

    private void addBridge(int[] bridge, IntVector res, int[] numbering)
    {
        // The bridge is added as a triple of interior atom count, lower locant and higher locant.
        // For example, a two-atom bridge whose ends are numbered 5 and 1 adds 0, 1, 5; then its
        // path is removed.
        int locant1 = numbering[bridge[0]];
        int locant2 = numbering[bridge[bridge.length - 1]];
        if (locant2 < locant1)
        {
            int tmp = locant1;
            locant1 = locant2;
            locant2 = tmp;
        }

        int len = bridge.length - 2;
        res.add(len);
        res.add(locant1);
        res.add(locant2);

        extendBorder(bridge, false);
    }

    private int[][] getMainBridgeCandidates(int[] mainRing)
    {
        // Only the longest candidates are kept, then those with the smallest balance.
        // smallestMembers returns every member tied for smallest, so more than one main bridge may
        // be tried.
        int[][] bridgeCandidates = graphUtil.longestBridges(m, border, null);

        Comparator<int[]> mainBridgeComparator = new Comparator<int[]>()
        {
            @Override
            public int compare(int[] bridge1, int[] bridge2)
            {
                // Size.
                int lenDiff = bridge2.length - bridge1.length;
                if (lenDiff != 0) return lenDiff;
                // Balance.
                int balanceDiff = balance(bridge1) - balance(bridge2);
                if (balanceDiff != 0) return balanceDiff;
                return 0;
            }


            private int balance(int[] bridge)
            {
                // Distances between head atoms of the main bridge.
                int head1 = bridge[0];
                int head2 = bridge[bridge.length - 1];
                int l1 = Util.distance(head1, head2, mainRing);
                int l2 = Util.distance(head2, head1, mainRing);
                // The balance is the difference between the two ring distances between the bridge
                // ends, so 0 means the bridge splits the ring evenly.
                return Math.abs(l2 - l1);
            }
        };

        return
            Util.smallestMembers(bridgeCandidates, mainBridgeComparator);
    }

    /**
     * @return The lower locant shifted by 32 plus the higher locant.
     */
    private long locantsLowHigh(int[] bridge, int[] numbering)
    {
        long head1 = numbering[bridge[0]];
        long head2 = numbering[bridge[bridge.length - 1]];
        if (head2 < head1)
        {
            long tmp = head2;
            head2 = head1;
            head1 = tmp;
        }
        // The lower locant fills the upper 32 bits, so comparing the longs orders by lower locant
        // first and then by higher locant; for example, (1,5) sorts before (2,3). Locants are
        // non-negative, so the OR equals the sum.
        return (head1 << 32) | head2;
    }

    /**
     * @return The higher locant shifted by 32 plus the lower locant.
     */
    private long locantsHighLow(int[] bridge, int[] numbering)
    {
        long head1 = numbering[bridge[0]];
        long head2 = numbering[bridge[bridge.length - 1]];
        if (head2 > head1)
        {
            long tmp = head2;
            head2 = head1;
            head1 = tmp;
        }
        // The higher locant fills the upper 32 bits here, so pairs order by higher locant first.
        return (head1 << 32) | head2;
    }

    String printBridge(int[] bridge, int[] numbering)
    {
        // The locants are printed in bridge order and are not sorted.
        return "" + numbering[bridge[0]] + "-" + numbering[bridge[bridge.length - 1]];
    }

    /**
     * @see Part#parentSeniority()
     */
    @Override
    int parentSeniority()
    {
        // A constant rank of 5 × 2^28, the same for every instance.
        return (1 << 28) * 5;
    }

    /**
     * @see Part#cyclic()
     */
    @Override
    boolean cyclic()
    {
        return true;
    }

    @Override
    int compareSeniority(Part other)
    {
        // Both systems are recognized in full on every call, and only the first best descriptor of
        // each is compared; other must be a CarbonBridgedRingSystem or the cast fails.
        int[] d1 = recognize()[0][0];
        int[] d2 = ((CarbonBridgedRingSystem) other).recognize()[0][0];
        return Util.pointToPointComparison(d1, d2);
    }
}
