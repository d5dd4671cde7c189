package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import com.beldetia.search.sss.SssSearchOptions;
import com.beldetia.search.sss.SubstructureSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds ring systems with retained names (pyridazine, naphthalene, indole,
 * ...) by substructure search over the structures of {@link Dictionary}.
 * The atoms are numbered from the locants stored as aliases of the query
 * atoms.
 */
class Search {

    private static Dictionary dictionary;
    private static boolean dictionaryFailed;

    /** Copies of the queries in which every bond matches any bond. */
    private static final Map<Dictionary.Structure, Molecule> anyBondQueries =
        new IdentityHashMap<Dictionary.Structure, Molecule>();

    private Search() {
    }

    /**
     * Returns the part of a ring system that has a retained name, or null.
     * The whole ring system must be matched by a single dictionary structure.
     * @param m the ring system
     * @param atomIndexMap the indexes of its atoms in the original molecule
     */
    static SimplePart cyclic(Molecule m, int[] atomIndexMap) {
        State state = State.getState();
        // fused names are numbered by the fusion rules only
        if (state != null && state.fusedNumberingOnly && m.getSSSR().length > 1)
            return null;
        return find(m, atomIndexMap, false);
    }

    /**
     * Splits an ortho-fused ring system into two components that have names
     * of their own and share one bond: the base component and the attached
     * one of a fusion name (furo[3,2-b]pyridine).
     * @param m the ring system
     * @param atomIndexMap the indexes of its atoms in the original molecule
     * @param onlyMancude the components are named as mancude rings,
     *        whatever their bonds are in the ring system
     * @return two components, each with the indexes of its atoms in
     *         <code>m</code> as its atomIndexMap; null if there is no such
     *         pair. No component is computed if only the numbering is needed.
     */
    static SimplePart[] getCyclicComponents(Molecule m, int[] atomIndexMap, boolean onlyMancude) {
        State state = State.getState();
        if (state != null && state.numberingOnly)
            return new SimplePart[0];
        int[][] rings = m.getSSSR();
        int count = rings.length;
        if (count < 2 || count > 12)
            return null;
        boolean[][] fused = new boolean[count][count];
        for (int i = 0; i < count; i++)
            for (int j = i + 1; j < count; j++)
                fused[i][j] = fused[j][i] = commonAtoms(rings[i], rings[j]) >= 2;
        HashMap<Integer, SimplePart> named = new HashMap<Integer, SimplePart>();
        SimplePart[] best = null;
        int full = (1 << count) - 1;
        for (int mask = 1; mask < full; mask += 2) { // ring 0 always in the first component
            int other = full & ~mask;
            if (!connected(mask, fused, count) || !connected(other, fused, count))
                continue;
            boolean[] atoms1 = atoms(m, rings, mask);
            boolean[] atoms2 = atoms(m, rings, other);
            int shared1 = -1, shared2 = -1, shared = 0;
            for (int i = 0; i < atoms1.length; i++) {
                if (atoms1[i] && atoms2[i]) {
                    ++shared;
                    if (shared1 == -1)
                        shared1 = i;
                    else
                        shared2 = i;
                }
            }
            if (shared != 2 || m.getAtom(shared1).getBondTo(m.getAtom(shared2)) == null)
                continue;
            SimplePart part1 = component(m, rings, mask, named, onlyMancude);
            if (part1 == null)
                continue;
            SimplePart part2 = component(m, rings, other, named, onlyMancude);
            if (part2 == null)
                continue;
            SimplePart[] candidate = {part1, part2};
            if (best == null || compareSplits(candidate, best) < 0)
                best = candidate;
        }
        if (best != null) {
            // the fusion letters come from the numbering of the base component
            SimplePart base = sortedComponents(best)[0];
            if (base instanceof Monocycle)
                ((Monocycle)base).alwaysNumbered = true;
            else
                ((RetainedRing)base).alwaysNumbered = true;
        }
        return best;
    }

    /**
     * Compares two ways of splitting a ring system: the one with the more
     * senior base component is better, then the one with the more senior
     * attached component.
     * @return negative if the first one is better
     */
    private static int compareSplits(SimplePart[] split1, SimplePart[] split2) {
        SimplePart[] sorted1 = sortedComponents(split1);
        SimplePart[] sorted2 = sortedComponents(split2);
        for (int i = 0; i < 2; i++) {
            int diff = Dictionary.dictionaryOrder(sorted1[i].originalMolecule, sorted2[i].originalMolecule);
            if (diff != 0)
                return diff;
            diff = rank(sorted1[i]) - rank(sorted2[i]);
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static SimplePart[] sortedComponents(SimplePart[] split) {
        if (Dictionary.dictionaryOrder(split[1].originalMolecule, split[0].originalMolecule) < 0)
            return new SimplePart[] {split[1], split[0]};
        return split;
    }

    /**
     * The position of a component in the dictionary; monocycles come last.
     */
    private static int rank(SimplePart part) {
        if (!(part instanceof RetainedRing))
            return Integer.MAX_VALUE;
        Dictionary.Structure[] structures = structures();
        for (int i = 0; i < structures.length; i++)
            if (structures[i] == ((RetainedRing)part).structure)
                return i;
        return Integer.MAX_VALUE - 1;
    }

    /**
     * Names the component made of the given rings, or returns null.
     */
    private static SimplePart component(Molecule m, int[][] rings, int mask,
            HashMap<Integer, SimplePart> named, boolean onlyMancude) {
        Integer key = Integer.valueOf(mask);
        if (named.containsKey(key))
            return named.get(key);
        SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
        int ringCount = 0;
        for (int r = 0; r < rings.length; r++) {
            if ((mask & (1 << r)) != 0) {
                builder.addRing(rings[r]);
                ++ringCount;
            }
        }
        Molecule sub = builder.getMolecule();
        int[] map = builder.atomIndexMap.toArray();
        if (onlyMancude)
            SaturationAnalyser.makeMancude(sub);
        SimplePart res = find(sub, map, onlyMancude);
        if (res == null && ringCount == 1 && fusionComponent(sub)) {
            // a monocyclic component is named as mancude whatever its bonds;
            // left saturated, it has no modifiers that call for locants
            for (int b = sub.getBondCount(); --b >= 0; )
                sub.getBond(b).setFlags(MolBond.SINGLE, 15);
            res = new Monocycle(sub, map);
        }
        named.put(key, res);
        return res;
    }

    /**
     * Returns true if a single ring has a name usable in fusion names:
     * carbocycles and Hantzsch-Widman rings.
     */
    private static boolean fusionComponent(Molecule ring) {
        boolean carbon = false;
        for (int i = ring.getAtomCount(); --i >= 0; ) {
            int atno = ring.getAtom(i).getAtno();
            if (atno == 6)
                carbon = true;
            else if (Chem.aPrefixForAtom(atno, true, false) == null)
                return false;
        }
        return carbon && (ring.getAtomCount() <= 10 || !HeteroAnalyser.hasHeteroAtoms(ring));
    }

    private static int commonAtoms(int[] ring1, int[] ring2) {
        int res = 0;
        for (int a : ring1)
            for (int b : ring2)
                if (a == b)
                    ++res;
        return res;
    }

    private static boolean connected(int mask, boolean[][] fused, int count) {
        int first = Integer.numberOfTrailingZeros(mask);
        int reached = 1 << first;
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int i = 0; i < count; i++) {
                if ((reached & (1 << i)) == 0 || (mask & (1 << i)) == 0)
                    continue;
                for (int j = 0; j < count; j++) {
                    if (fused[i][j] && (mask & (1 << j)) != 0 && (reached & (1 << j)) == 0) {
                        reached |= 1 << j;
                        changed = true;
                    }
                }
            }
        }
        return reached == mask;
    }

    private static boolean[] atoms(Molecule m, int[][] rings, int mask) {
        boolean[] res = new boolean[m.getAtomCount()];
        for (int r = 0; r < rings.length; r++)
            if ((mask & (1 << r)) != 0)
                for (int a : rings[r])
                    res[a] = true;
        return res;
    }

    /**
     * Searches the dictionary for a structure that matches the whole ring
     * system.
     * @param mancude the ring system is named as a mancude fusion
     *        component: bond types are ignored and saturated parents are not
     *        accepted
     */
    private static RetainedRing find(Molecule m, int[] atomIndexMap, boolean mancude) {
        Dictionary.Structure[] structures = structures();
        if (structures.length == 0)
            return null;
        boolean saturated = SaturationAnalyser.isSaturated(m);
        SssSearchOptions options = new SssSearchOptions.Builder()
                .orderSensitive(true)
                .chargeMatching(false)
                .queryPropertyMatching(false).build();
        for (Dictionary.Structure s : structures) {
            Molecule query = s.query;
            if (query.getAtomCount() != m.getAtomCount() || query.getBondCount() != m.getBondCount())
                continue;
            boolean saturatedParent = SaturationAnalyser.isSaturated(query);
            if (mancude && saturatedParent)
                continue;
            if (!mancude && s.notSaturated && saturated)
                continue;
            SubstructureSearch sss = new SubstructureSearch(options);
            sss.setQuery(mancude || s.ignoreBondType ? anyBondQuery(s) : s.getStaticQuery());
            sss.setTarget(m);
            String name = null;
            ArrayList<int[]> numberings = new ArrayList<int[]>();
            while (sss.hasNextHit()) {
                int[] hit = sss.nextHit();
                String hitName;
                try {
                    hitName = s.getName(m, hit);
                } catch (IUPACNamer.Failure e) {
                    hitName = null;
                }
                if (hitName == null || name != null && !name.equals(hitName))
                    continue;
                name = hitName;
                int[] numbering = numbering(query, hit, m.getAtomCount());
                if (numbering != null && !contains(numberings, numbering))
                    numberings.add(numbering);
            }
            if (name != null && numberings.size() > 0) {
                int[][] array = numberings.toArray(new int[numberings.size()][]);
                return new RetainedRing(m, atomIndexMap, s, name, array, saturatedParent);
            }
        }
        return null;
    }

    /**
     * The numbering given by a hit: the locant of each target atom is the
     * alias of the query atom mapped on it; query atoms without alias are
     * numbered in their order.
     */
    private static int[] numbering(Molecule query, int[] hit, int atomCount) {
        int[] res = new int[atomCount];
        for (int q = 0; q < hit.length; q++) {
            int t = hit[q];
            if (t < 0 || t >= atomCount)
                return null;
            String alias = query.getAtom(q).getAliasstr();
            int locant = alias == null || alias.length() == 0 ? q + 1 : Util.locant(alias);
            if (locant == 0)
                return null;
            res[t] = locant;
        }
        return res;
    }

    private static boolean contains(ArrayList<int[]> numberings, int[] numbering) {
        for (int[] n : numberings)
            if (Arrays.equals(n, numbering))
                return true;
        return false;
    }

    private static synchronized Molecule anyBondQuery(Dictionary.Structure s) {
        Molecule res = anyBondQueries.get(s);
        if (res == null) {
            res = s.getStaticQuery().clone();
            for (int b = res.getBondCount(); --b >= 0; )
                res.getBond(b).setFlags(0, 15);
            anyBondQueries.put(s, res);
        }
        return res;
    }

    /**
     * The dictionary structures, the most senior first.
     */
    private static synchronized Dictionary.Structure[] structures() {
        if (dictionary == null && !dictionaryFailed) {
            try {
                dictionary = new Dictionary();
            } catch (RuntimeException e) {
                dictionaryFailed = true;
                logger.log(Level.WARNING, "The dictionary of retained ring names could not be read", e);
            }
        }
        if (dictionary == null)
            return new Dictionary.Structure[0];
        return dictionary.getStructures();
    }

    private static final Logger logger = LoggingUtil.getLogger(Search.class);

    /**
     * A ring system with a retained name from {@link Dictionary}: benzene,
     * naphthalene, quinoline, piperazine, adamantane, ...
     */
    static class RetainedRing extends SimplePart {

        /** The dictionary structure that matched. */
        Dictionary.Structure structure;

        /** The retained name. */
        private String name;

        /** The numberings given by the hits of the search. */
        private int[][] numberings;

        /** Whether the parent hydride is saturated (piperazine, adamantane). */
        private boolean saturatedParent;

        /** Set for the base component of a fusion name. */
        boolean alwaysNumbered;

        RetainedRing(Molecule m, int[] atomIndexMap, Dictionary.Structure structure, String name,
                int[][] numberings, boolean saturatedParent) {
            super(m, atomIndexMap);
            this.structure = structure;
            this.name = name.intern();
            this.numberings = numberings;
            this.saturatedParent = saturatedParent;
            analyseSaturation();
        }

        /**
         * The saturation is analysed once the parent hydride is known.
         */
        @Override
        void analyseSaturation() {
            if (name != null)
                super.analyseSaturation();
        }

        /**
         * The numberings of the hits; benzene is not numbered (a single
         * result without numbering) unless its locants are needed, see the
         * addMissingNumbering methods.
         */
        @Override
        int[][][] recognize() {
            State state = State.getState();
            if (isBenzene() && !alwaysNumbered && (state == null || !state.numberingOnly))
                return new int[][][] {{new int[0], null}};
            return allNumberings();
        }

        private int[][][] allNumberings() {
            int[][][] res = new int[numberings.length][][];
            for (int i = 0; i < numberings.length; i++)
                res[i] = new int[][] {new int[0], numberings[i].clone()};
            return res;
        }

        @Override
        int[][][] addMissingNumbering(int[][][] results, IntVector set, boolean atLocant) {
            if (set == null || !Monocycle.unnumbered(results))
                return results;
            return allNumberings();
        }

        @Override
        int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
            if (!Monocycle.unnumbered(results) || !needsLocants())
                return results;
            return allNumberings();
        }

        @Override
        String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean expanding) {
            return name;
        }

        @Override
        boolean cyclic() {
            return true;
        }

        @Override
        boolean hasRetainedName() {
            return true;
        }

        @Override
        boolean hasSaturatedBase() {
            return saturatedParent;
        }

        @Override
        boolean isBenzene() {
            return name == "benzene";
        }

        /**
         * The heteroatoms are part of the retained name.
         */
        @Override
        boolean ignoreHeteroAtoms() {
            return true;
        }

        /**
         * Locants are needed except for benzene with a single locant to cite
         * (chlorobenzene, benzoic acid).
         */
        @Override
        boolean needsLocants() {
            if (!isBenzene() || modifiers == null)
                return true;
            return modifiers.getNumberOfLocants() > 1;
        }

        @Override
        boolean ignoreBonds() {
            return !saturatedParent;
        }

        /**
         * No E/Z descriptors for the double bonds of these small rings.
         */
        @Override
        boolean isShortRing() {
            return true;
        }

        /**
         * Two ring systems with the same retained name form a ring assembly
         * (1,1'-biphenyl, 2,2'-bipyridine).
         */
        @Override
        boolean isSameRingSystem(Part other) {
            if (other == this || !(other instanceof RetainedRing))
                return false;
            RetainedRing that = (RetainedRing)other;
            return name == that.name && getAtomCount() == that.getAtomCount()
                && saturatedParent == that.saturatedParent;
        }
    }
}
