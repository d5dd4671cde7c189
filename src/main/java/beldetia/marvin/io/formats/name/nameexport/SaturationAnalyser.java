package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Compares the bonds of a part with those of its parent hydride.
 * <ul>
 * <li>If the parent hydride is saturated (chains, cycloalkanes, von Baeyer
 * and spiro systems, saturated Hantzsch-Widman rings), every double and
 * triple bond is given to the modifiers: they become "ene" and "yne"
 * endings.
 * <li>If the parent hydride is mancude (maximum number of non-cumulative
 * double bonds: benzene, retained and fused ring systems, unsaturated
 * Hantzsch-Widman rings), the ring atoms that could take part in a double
 * bond but do not are given to the modifiers as saturated atoms: they
 * become "hydro" prefixes and indicated hydrogen (2,3-dihydro-1H-indene).
 * </ul>
 */
class SaturationAnalyser {

    /**
     * The flag of the bond that joins the two rings of a ring assembly
     * (set by RingAssembly). It is not part of either ring.
     */
    private static final int ASSEMBLY_BOND = 2048;

    private SaturationAnalyser() {
    }

    /**
     * Gives the unsaturation of the part to its modifiers, in the atom
     * indexes of the part.
     */
    static void analyse(SimplePart part, Modifiers modifiers) {
        analyse(part, null, null, modifiers);
    }

    /**
     * Gives the unsaturation of the part to the modifiers.
     * @param atomIndexMap maps the atom indexes of the part to the atom
     *        indexes used by the modifiers, or null for the same indexes
     * @param localSpiroAtoms spiro atoms of the part (atom indexes of the
     *        part), or null. They are saturated by construction, so they
     *        belong neither to the mancude form nor to the hydro prefixes.
     */
    static void analyse(SimplePart part, int[] atomIndexMap,
            IntVector localSpiroAtoms, Modifiers modifiers) {
        Molecule m = part.originalMolecule;
        if (m == null || modifiers == null)
            return;
        if (part.hasSaturatedBase()) {
            for (int b = 0; b < m.getBondCount(); b++) {
                MolBond bond = m.getBond(b);
                if (isAssemblyBond(bond))
                    continue;
                int type = bond.getType();
                if (type != MolBond.DOUBLE && type != MolBond.TRIPLE && type != MolBond.AROMATIC)
                    continue;
                int i = map(m.indexOf(bond.getAtom1()), atomIndexMap);
                int j = map(m.indexOf(bond.getAtom2()), atomIndexMap);
                modifiers.addBond(type, i, j);
            }
        } else {
            boolean[] spiro = spiroAtoms(m, localSpiroAtoms);
            int[] saturated = saturatedAtoms(m, spiro);
            if (saturated.length == 0)
                return;
            for (int i = saturated.length; --i >= 0; )
                saturated[i] = map(saturated[i], atomIndexMap);
            modifiers.addSaturatedAtoms(saturated);
        }
    }

    /**
     * Returns true if the molecule has no double, triple or aromatic bond.
     */
    static boolean isSaturated(Molecule m) {
        for (int b = m.getBondCount(); --b >= 0; ) {
            MolBond bond = m.getBond(b);
            if (isAssemblyBond(bond))
                continue;
            if (isMultiple(bond))
                return false;
        }
        return true;
    }

    /**
     * Returns the atoms that are saturated compared to the mancude form of
     * the molecule: those that can take part in a double bond of the
     * parent hydride, but have no multiple bond in the molecule.
     * @param spiro atoms excluded from the analysis, or null
     */
    private static int[] saturatedAtoms(Molecule m, boolean[] spiro) {
        boolean[] eligible = eligibleAtoms(m, spiro);
        IntVector res = new IntVector();
        for (int i = 0; i < m.getAtomCount(); i++) {
            if (!eligible[i])
                continue;
            MolAtom a = m.getAtom(i);
            boolean multiple = false;
            for (int b = a.getBondCount(); --b >= 0; ) {
                MolBond bond = a.getBond(b);
                if (!isAssemblyBond(bond) && isMultiple(bond) && m.indexOf(bond) >= 0)
                    multiple = true;
            }
            if (!multiple)
                res.add(i);
        }
        return res.toArray();
    }

    /**
     * Turns the bonds of the molecule into a mancude arrangement: every bond
     * becomes single, then a maximum set of non-cumulative double bonds is
     * placed. Only for molecules made for naming (ring components).
     */
    static void makeMancude(Molecule m) {
        for (int b = m.getBondCount(); --b >= 0; ) {
            MolBond bond = m.getBond(b);
            if (!isAssemblyBond(bond))
                bond.setFlags(MolBond.SINGLE, 15);
        }
        boolean[] eligible = eligibleAtoms(m, null);
        int[] match = mancudeMatching(m, eligible);
        for (int i = 0; i < match.length; i++) {
            int j = match[i];
            if (j > i) {
                MolBond bond = m.getAtom(i).getBondTo(m.getAtom(j));
                bond.setFlags(MolBond.DOUBLE, 15);
            }
        }
    }

    /**
     * Atoms that can take part in a double bond of the parent hydride: the
     * standard bonding number of the element leaves room for one more bond
     * beside the bonds of the part.
     */
    private static boolean[] eligibleAtoms(Molecule m, boolean[] spiro) {
        int n = m.getAtomCount();
        boolean[] res = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (spiro != null && spiro[i])
                continue;
            MolAtom a = m.getAtom(i);
            int sigma = 0;
            for (int b = a.getBondCount(); --b >= 0; ) {
                MolBond bond = a.getBond(b);
                if (m.indexOf(bond) >= 0 && bond.getType() != 9)
                    ++sigma;
            }
            res[i] = bondingNumber(a.getAtno()) - sigma >= 1;
        }
        return res;
    }

    /**
     * The standard bonding number of the neutral element in a parent
     * hydride; 0 if the element takes no double bond.
     */
    private static int bondingNumber(int atno) {
        switch (atno) {
            case 6: case 14: case 32: case 50: case 82:
                return 4;
            case 5: case 7: case 13: case 15: case 31: case 33: case 49: case 51: case 81: case 83:
                return 3;
            case 8: case 16: case 34: case 52: case 84:
                return 2;
            default:
                return 0;
        }
    }

    /**
     * A maximum matching of the eligible atoms along the bonds of the
     * molecule (Edmonds' blossom algorithm).
     * @return for each atom the index of its partner, -1 if unmatched
     */
    private static int[] mancudeMatching(Molecule m, boolean[] eligible) {
        int n = m.getAtomCount();
        int[][] adjacency = new int[n][];
        for (int i = 0; i < n; i++) {
            IntVector neighbours = new IntVector();
            if (eligible[i]) {
                MolAtom a = m.getAtom(i);
                for (int b = 0; b < a.getBondCount(); b++) {
                    MolBond bond = a.getBond(b);
                    if (m.indexOf(bond) < 0 || isAssemblyBond(bond) || bond.getType() == 9)
                        continue;
                    int j = m.indexOf(bond.getOtherAtom(a));
                    if (j >= 0 && j != i && eligible[j] && neighbours.indexOf(j) < 0)
                        neighbours.add(j);
                }
            }
            adjacency[i] = neighbours.toArray();
        }
        return new Blossom(adjacency).maximumMatching();
    }

    private static boolean[] spiroAtoms(Molecule m, IntVector localSpiroAtoms) {
        if (localSpiroAtoms == null || localSpiroAtoms.size() == 0)
            return null;
        boolean[] res = new boolean[m.getAtomCount()];
        for (int i = localSpiroAtoms.size(); --i >= 0; ) {
            int atom = localSpiroAtoms.get(i);
            if (atom >= 0 && atom < res.length)
                res[atom] = true;
        }
        return res;
    }

    private static int map(int index, int[] atomIndexMap) {
        return atomIndexMap == null ? index : atomIndexMap[index];
    }

    private static boolean isAssemblyBond(MolBond bond) {
        return (bond.getFlags() & ASSEMBLY_BOND) != 0;
    }

    private static boolean isMultiple(MolBond bond) {
        int type = bond.getType();
        return type == MolBond.DOUBLE || type == MolBond.TRIPLE || type == MolBond.AROMATIC;
    }

    /**
     * Maximum matching in a general graph.
     */
    private static class Blossom {
        private final int[][] adjacency;
        private final int n;
        private final int[] match;
        private final int[] parent;
        private final int[] base;
        private final boolean[] used;
        private final boolean[] blossom;
        private final int[] queue;

        Blossom(int[][] adjacency) {
            this.adjacency = adjacency;
            n = adjacency.length;
            match = new int[n];
            parent = new int[n];
            base = new int[n];
            used = new boolean[n];
            blossom = new boolean[n];
            queue = new int[n];
            Arrays.fill(match, -1);
        }

        int[] maximumMatching() {
            // a greedy start keeps the search short
            for (int v = 0; v < n; v++) {
                if (match[v] != -1)
                    continue;
                for (int to : adjacency[v]) {
                    if (match[to] == -1) {
                        match[to] = v;
                        match[v] = to;
                        break;
                    }
                }
            }
            for (int v = 0; v < n; v++) {
                if (match[v] != -1 || adjacency[v].length == 0)
                    continue;
                int u = findPath(v);
                while (u != -1) {
                    int pv = parent[u];
                    int ppv = match[pv];
                    match[u] = pv;
                    match[pv] = u;
                    u = ppv;
                }
            }
            return match;
        }

        private int lowestCommonAncestor(int a, int b) {
            boolean[] seen = new boolean[n];
            for (;;) {
                a = base[a];
                seen[a] = true;
                if (match[a] == -1)
                    break;
                a = parent[match[a]];
            }
            for (;;) {
                b = base[b];
                if (seen[b])
                    return b;
                b = parent[match[b]];
            }
        }

        private void markPath(int v, int b, int child) {
            while (base[v] != b) {
                blossom[base[v]] = true;
                blossom[base[match[v]]] = true;
                parent[v] = child;
                child = match[v];
                v = parent[match[v]];
            }
        }

        private int findPath(int root) {
            Arrays.fill(used, false);
            Arrays.fill(parent, -1);
            for (int i = 0; i < n; i++)
                base[i] = i;
            used[root] = true;
            int head = 0, tail = 0;
            queue[tail++] = root;
            while (head < tail) {
                int v = queue[head++];
                for (int to : adjacency[v]) {
                    if (base[v] == base[to] || match[v] == to)
                        continue;
                    if (to == root || match[to] != -1 && parent[match[to]] != -1) {
                        int current = lowestCommonAncestor(v, to);
                        Arrays.fill(blossom, false);
                        markPath(v, current, to);
                        markPath(to, current, v);
                        for (int i = 0; i < n; i++) {
                            if (blossom[base[i]]) {
                                base[i] = current;
                                if (!used[i]) {
                                    used[i] = true;
                                    queue[tail++] = i;
                                }
                            }
                        }
                    } else if (parent[to] == -1) {
                        parent[to] = v;
                        if (match[to] == -1)
                            return to;
                        used[match[to]] = true;
                        queue[tail++] = match[to];
                    }
                }
            }
            return -1;
        }
    }
}
