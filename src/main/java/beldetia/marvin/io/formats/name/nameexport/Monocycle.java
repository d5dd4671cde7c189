package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A single ring. Its name is one of
 * <ul>
 * <li>benzene, or a cycloalkane whose double and triple bonds are "ene" and
 * "yne" endings (cyclohexa-1,3-diene);
 * <li>a Hantzsch-Widman name for heterocycles of at most ten members, the
 * mancude form with hydro prefixes (2,3-dihydro-1,3-oxazole) or the
 * saturated form (oxolane), with the retained names pyridine, furan,
 * pyran, piperidine ... in place of their Hantzsch-Widman names;
 * <li>a replacement name for larger heterocycles (1-oxacyclododecane) and
 * for rings of heteroatoms only (cyclohexasilane); the heteroatom prefixes
 * are then written by {@link HeteroAnalyser}.
 * </ul>
 * The atoms of the molecule are numbered around the ring; the choice among
 * the numberings is left to {@link SimplePart#bestNumberings(boolean)}.
 */
class Monocycle extends SimplePart {

    /** A ring of carbon atoms only. */
    private static final int CARBOCYCLE = 0;
    /** A heterocycle with a Hantzsch-Widman (or retained) name. */
    private static final int HANTZSCH_WIDMAN = 1;
    /** A heterocycle named by replacement prefixes, "cyclo" + alkane. */
    private static final int REPLACEMENT = 2;
    /** A ring of heteroatoms only. */
    private static final int HOMOGENEOUS = 3;

    Monocycle(Molecule m, int[] atomIndexMap) {
        super(m, atomIndexMap);
    }

    /**
     * Returns the name of a ring: a Hantzsch-Widman name (or the retained
     * name that replaces it) if the heteroatoms allow one, otherwise a
     * carbocycle name. Heteroatom locants are not part of the name.
     * @param m the molecule that holds the ring; all its heteroatoms must be
     *        ring atoms (other rings may be fused to it, such as benzo)
     * @param numbering the numbering of the atoms, may be null
     * @param saturated name the saturated parent (oxolane) instead of the
     *        mancude one (furan)
     * @param fused the name is that of a fusion component: mancude
     *        carbocycles of seven or more members are [n]annulenes
     * @param retained use the retained names (pyridine, furan, pyran, ...)
     * @param ringSize the number of ring members
     */
    static String getName(Molecule m, int[] numbering, boolean saturated, boolean fused,
            boolean retained, int ringSize) {
        int[] heteros = heteroAtoms(m);
        if (heteros.length == 0) {
            if (!saturated) {
                if (ringSize == 6)
                    return "benzene";
                if (fused && ringSize >= 7)
                    return ("[" + ringSize + "]annulene").intern();
            }
            return ("cyclo" + Chem.carbonChainName(ringSize)).intern();
        }
        if (retained) {
            String name = retainedName(m, heteros, saturated, ringSize);
            if (name != null)
                return name;
        }
        if (ringSize > 10 || !hantzschWidmanElements(m))
            return ("cyclo" + Chem.carbonChainName(ringSize)).intern();
        return hantzschWidmanName(m, heteros, saturated, ringSize).intern();
    }

    /**
     * The atom indexes of the heteroatoms, the most senior first.
     */
    private static int[] heteroAtoms(final Molecule m) {
        ArrayList<Integer> res = new ArrayList<Integer>();
        for (int i = 0; i < m.getAtomCount(); i++)
            if (m.getAtom(i).getAtno() != 6)
                res.add(i);
        Integer[] sorted = res.toArray(new Integer[res.size()]);
        Arrays.sort(sorted, (i1, i2) -> {
            int diff = Chem.seniority(m.getAtom(i2).getAtno()) - Chem.seniority(m.getAtom(i1).getAtno());
            if (diff != 0)
                return diff;
            return i1 - i2;
        });
        int[] array = new int[sorted.length];
        for (int i = 0; i < array.length; i++)
            array[i] = sorted[i];
        return array;
    }

    /**
     * Returns true if every atom of the molecule is carbon or an element of
     * the Hantzsch-Widman system.
     */
    private static boolean hantzschWidmanElements(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0; ) {
            int atno = m.getAtom(i).getAtno();
            if (atno != 6 && hantzschWidmanPrefix(atno) == null)
                return false;
        }
        return true;
    }

    private static String hantzschWidmanPrefix(int atno) {
        if (atno == 6)
            return null;
        return Chem.aPrefixForAtom(atno, true, false);
    }

    /**
     * The retained names that are used instead of Hantzsch-Widman names
     * (P-22.2.1): pyrrole, furan, thiophene, pyridine, pyran, the diazoles,
     * the diazines, morpholine and their saturated forms.
     */
    private static String retainedName(Molecule m, int[] heteros, boolean saturated, int ringSize) {
        if (heteros.length == 1) {
            int atno = m.getAtom(heteros[0]).getAtno();
            if (ringSize == 5) {
                switch (atno) {
                    case 7: return saturated ? "pyrrolidine" : "pyrrole";
                    case 8: return saturated ? null : "furan";
                    case 16: return saturated ? null : "thiophene";
                    case 34: return saturated ? null : "selenophene";
                    case 52: return saturated ? null : "tellurophene";
                    default: return null;
                }
            }
            if (ringSize == 6) {
                switch (atno) {
                    case 7: return saturated ? "piperidine" : "pyridine";
                    case 8: return saturated ? null : "pyran";
                    case 16: return saturated ? null : "thiopyran";
                    case 34: return saturated ? null : "selenopyran";
                    case 52: return saturated ? null : "telluropyran";
                    default: return null;
                }
            }
            return null;
        }
        if (heteros.length != 2)
            return null;
        int atno1 = m.getAtom(heteros[0]).getAtno();
        int atno2 = m.getAtom(heteros[1]).getAtno();
        int distance = distance(m, heteros[0], heteros[1]);
        if (atno2 != 7)
            return null;
        if (atno1 == 7) {
            if (ringSize == 5) {
                if (distance == 1)
                    return saturated ? "pyrazolidine" : "pyrazole";
                if (distance == 2)
                    return saturated ? "imidazolidine" : "imidazole";
            } else if (ringSize == 6) {
                if (distance == 1)
                    return saturated ? null : "pyridazine";
                if (distance == 2)
                    return saturated ? null : "pyrimidine";
                if (distance == 3)
                    return saturated ? "piperazine" : "pyrazine";
            }
            return null;
        }
        if (ringSize == 6 && distance == 3 && saturated) {
            switch (atno1) {
                case 8: return "morpholine";
                case 16: return "thiomorpholine";
                case 34: return "selenomorpholine";
                case 52: return "telluromorpholine";
                default: return null;
            }
        }
        return null;
    }

    /**
     * The number of bonds between two atoms.
     */
    private static int distance(Molecule m, int from, int to) {
        int n = m.getAtomCount();
        int[] dist = new int[n];
        Arrays.fill(dist, -1);
        int[] queue = new int[n];
        int head = 0, tail = 0;
        queue[tail++] = from;
        dist[from] = 0;
        while (head < tail) {
            int i = queue[head++];
            if (i == to)
                return dist[i];
            MolAtom a = m.getAtom(i);
            for (int b = a.getBondCount(); --b >= 0; ) {
                int j = m.indexOf(a.getLigand(b));
                if (j >= 0 && dist[j] < 0) {
                    dist[j] = dist[i] + 1;
                    queue[tail++] = j;
                }
            }
        }
        return -1;
    }

    /**
     * Builds a Hantzsch-Widman name (P-22.2.2.1): the prefixes of the
     * heteroatoms in decreasing seniority, each multiplied, and the stem
     * given by the ring size, the saturation, the presence of nitrogen and
     * (for six-membered rings) the last cited heteroatom.
     */
    private static String hantzschWidmanName(Molecule m, int[] heteros, boolean saturated, int ringSize) {
        StringBuilder res = new StringBuilder();
        boolean nitrogen = false;
        int last = 0;
        for (int i = 0; i < heteros.length; ) {
            int atno = m.getAtom(heteros[i]).getAtno();
            int count = 0;
            while (i < heteros.length && m.getAtom(heteros[i]).getAtno() == atno) {
                ++count;
                ++i;
            }
            if (atno == 7)
                nitrogen = true;
            last = atno;
            String prefix = hantzschWidmanPrefix(atno);
            if (count > 1) {
                String multiplier = multiplier(count);
                if (multiplier.endsWith("a") && Util.isVowel(prefix.charAt(0)))
                    multiplier = multiplier.substring(0, multiplier.length() - 1); // tetrazole
                prefix = multiplier + prefix;
            }
            append(prefix, res);
        }
        append(hantzschWidmanStem(ringSize, saturated, nitrogen, last), res);
        return res.toString();
    }

    /**
     * Appends a name part, eliding the final "a" of the preceding prefix
     * before a vowel (oxa + azole = oxazole).
     */
    private static void append(String part, StringBuilder to) {
        int len = to.length();
        if (len > 0 && to.charAt(len - 1) == 'a' && Util.isVowel(part.charAt(0)))
            to.setLength(len - 1);
        to.append(part);
    }

    private static String multiplier(int count) {
        switch (count) {
            case 2: return "di";
            case 3: return "tri";
            case 4: return "tetra";
            case 5: return "penta";
            case 6: return "hexa";
            case 7: return "hepta";
            case 8: return "octa";
            case 9: return "nona";
            case 10: return "deca";
            default: return Chem.diMultiplier(count);
        }
    }

    /**
     * The endings of Hantzsch-Widman names.
     * @param last the last cited heteroatom, which decides the ending of
     *        six-membered rings
     */
    private static String hantzschWidmanStem(int ringSize, boolean saturated, boolean nitrogen, int last) {
        switch (ringSize) {
            case 3:
                if (saturated)
                    return nitrogen ? "iridine" : "irane";
                return nitrogen ? "irine" : "irene";
            case 4:
                if (saturated)
                    return nitrogen ? "etidine" : "etane";
                return "ete";
            case 5:
                if (saturated)
                    return nitrogen ? "olidine" : "olane";
                return "ole";
            case 6:
                Chem.HantzschWidmanGroup group = Chem.getHantzschWidmanGroup(last);
                if (group == Chem.HantzschWidmanGroup.Group6A)
                    return saturated ? "ane" : "ine";
                if (group == Chem.HantzschWidmanGroup.Group6C)
                    return saturated ? "inane" : "inine";
                return saturated ? "inane" : "ine";
            case 7:
                return saturated ? "epane" : "epine";
            case 8:
                return saturated ? "ocane" : "ocine";
            case 9:
                return saturated ? "onane" : "onine";
            case 10:
                return saturated ? "ecane" : "ecine";
            default:
                throw new IUPACNamer.Failure("No Hantzsch-Widman name for ring size " + ringSize);
        }
    }

    /**
     * Returns true if the molecule is a benzene ring: six carbon atoms, each
     * with a ring double bond.
     */
    private static boolean isBenzene(Molecule m) {
        if (m == null || m.getAtomCount() != 6 || m.getBondCount() != 6)
            return false;
        for (int i = 0; i < 6; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() != 6)
                return false;
            int multiple = 0;
            for (int b = a.getBondCount(); --b >= 0; ) {
                MolBond bond = a.getBond(b);
                if (m.indexOf(bond) < 0)
                    continue;
                int type = bond.getType();
                if (type == MolBond.DOUBLE || type == MolBond.AROMATIC)
                    ++multiple;
                else if (type != MolBond.SINGLE)
                    return false;
            }
            if (multiple == 0)
                return false;
        }
        return true;
    }

    /**
     * How the ring is named: carbocycle, Hantzsch-Widman, replacement or
     * homogeneous heterocycle.
     */
    private static int kind(Molecule m) {
        int hetero = 0;
        int carbon = 0;
        boolean hantzschWidman = true;
        for (int i = m.getAtomCount(); --i >= 0; ) {
            int atno = m.getAtom(i).getAtno();
            if (atno == 6) {
                ++carbon;
            } else {
                ++hetero;
                if (hantzschWidmanPrefix(atno) == null)
                    hantzschWidman = false;
            }
        }
        if (hetero == 0)
            return CARBOCYCLE;
        if (carbon == 0)
            return HOMOGENEOUS;
        if (m.getAtomCount() > 10 || !hantzschWidman)
            return REPLACEMENT;
        return HANTZSCH_WIDMAN;
    }

    /**
     * The atoms in the order of the ring.
     */
    private static int[] ringOrder(Molecule m) {
        int n = m.getAtomCount();
        int[] res = new int[n];
        if (n == 0)
            return res;
        boolean[] visited = new boolean[n];
        int previous = -1;
        int current = 0;
        for (int k = 0; k < n; k++) {
            res[k] = current;
            visited[current] = true;
            MolAtom a = m.getAtom(current);
            int next = -1;
            for (int b = 0; b < a.getBondCount(); b++) {
                MolBond bond = a.getBond(b);
                if (m.indexOf(bond) < 0 || (bond.getFlags() & 2048) != 0)
                    continue;
                int j = m.indexOf(bond.getOtherAtom(a));
                if (j >= 0 && j != previous && !visited[j]) {
                    next = j;
                    break;
                }
            }
            if (next == -1 && k < n - 1)
                throw new IUPACNamer.Failure("Not a monocycle");
            previous = current;
            current = next;
        }
        return res;
    }

    // -------------------------------------------------------------------------

    private int kind() {
        return kind(originalMolecule);
    }

    /**
     * Set for the base component of a fusion name, whose numbering gives
     * the fusion letters even for a carbocycle.
     */
    boolean alwaysNumbered;

    /**
     * Returns all numberings that start at a heteroatom and run in either
     * direction around the ring. A carbocycle is not numbered (a single
     * result without numbering) unless its locants are needed: see the
     * addMissingNumbering methods.
     */
    @Override
    int[][][] recognize() {
        State state = State.getState();
        if (!HeteroAnalyser.hasHeteroAtoms(originalMolecule) && !alwaysNumbered
                && (state == null || !state.numberingOnly))
            return new int[][][] {{new int[0], null}};
        return allNumberings();
    }

    /**
     * Numbers an unnumbered carbocycle for a spiro name.
     */
    @Override
    int[][][] addMissingNumbering(int[][][] results, IntVector set, boolean atLocant) {
        if (set == null || !unnumbered(results))
            return results;
        return allNumberings();
    }

    /**
     * Numbers an unnumbered carbocycle if the modifiers need locants
     * (1,2-dimethylcyclohexane, but methylcyclohexane).
     */
    @Override
    int[][][] addMissingNumbering(int[][][] results, Modifiers modifiers) {
        if (!unnumbered(results) || !needsLocants())
            return results;
        return allNumberings();
    }

    static boolean unnumbered(int[][][] results) {
        return results != null && results.length == 1 && results[0][1] == null;
    }

    /**
     * All numberings that start at a heteroatom (at any atom of a
     * carbocycle) and run in either direction around the ring. A
     * Hantzsch-Widman ring is numbered from its most senior heteroatom
     * (1,3,4-oxadiazole). The descriptor of each numbering is the list of
     * its heteroatom locants.
     */
    private int[][][] allNumberings() {
        Molecule m = originalMolecule;
        int n = m.getAtomCount();
        int[] order = ringOrder(m);
        boolean hetero = HeteroAnalyser.hasHeteroAtoms(m);
        int senior = 0;
        if (kind() == HANTZSCH_WIDMAN)
            senior = Chem.seniority(m.getAtom(heteroAtoms(m)[0]).getAtno());
        ArrayList<int[][]> res = new ArrayList<int[][]>(2 * n);
        for (int start = 0; start < n; start++) {
            int atno = m.getAtom(order[start]).getAtno();
            if (hetero && (atno == 6 || Chem.seniority(atno) < senior))
                continue;
            for (int dir = -1; dir <= 1; dir += 2) {
                int[] numbering = new int[n];
                for (int k = 0; k < n; k++)
                    numbering[order[((start + dir * k) % n + n) % n]] = k + 1;
                res.add(new int[][] {heteroDescriptor(m, numbering), numbering});
            }
        }
        return Util.intArrayArrayArray(res);
    }

    /**
     * The locants of the heteroatoms in increasing order.
     */
    private static int[] heteroDescriptor(Molecule m, int[] numbering) {
        int count = 0;
        for (int i = m.getAtomCount(); --i >= 0; )
            if (m.getAtom(i).getAtno() != 6)
                ++count;
        int[] res = new int[count];
        for (int i = m.getAtomCount(); --i >= 0; )
            if (m.getAtom(i).getAtno() != 6)
                res[--count] = numbering[i];
        Arrays.sort(res);
        return res;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean expanding) {
        return name(numbering, saturatedBase, expanding, false);
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean expanding,
            boolean asFusedComponent) {
        return name(numbering, saturatedBase, expanding, asFusedComponent);
    }

    /**
     * @param expanding only the "cyclo" part of the name is needed, the
     *        rest is written by the caller (cyclohexasilane)
     */
    private String name(int[] numbering, boolean saturatedBase, boolean expanding, boolean fused) {
        int n = originalMolecule.getAtomCount();
        int kind = kind();
        if (expanding)
            return "cyclo";
        if (kind == REPLACEMENT || kind == HOMOGENEOUS)
            return ("cyclo" + Chem.carbonChainName(n)).intern();
        boolean saturated = saturatedBase && hasSaturatedBase();
        return getName(originalMolecule, numbering, saturated, fused, true, n);
    }

    /**
     * Writes the heteroatom locants of a Hantzsch-Widman ring used as a
     * component of a fused or spiro name, e.g. "[1,3]" in
     * [1,3]oxazolo[4,5-b]pyridine.
     */
    @Override
    void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global,
            boolean printHeteros, boolean printLambdas, StringBuffer to) {
        if (numbering == null || kind() != HANTZSCH_WIDMAN)
            return;
        HeteroAnalyser.HeteroAtom[] atoms = HeteroAnalyser.findSortedHeteroAtoms(originalMolecule, numbering, null);
        HeteroAnalyser ha = new HeteroAnalyser(this);
        int[] locations = ha.heteroAtomLocations(atoms, true, !printHeteroLocations(atoms));
        HeteroAnalyser.printHeteroAtomLocations(locations, bracket, to);
    }

    @Override
    boolean cyclic() {
        return true;
    }

    @Override
    boolean isBenzene() {
        return isBenzene(originalMolecule);
    }

    /**
     * The parent hydride is saturated for cycloalkanes (except benzene),
     * replacement names and saturated Hantzsch-Widman rings; it is mancude
     * for benzene and unsaturated Hantzsch-Widman rings.
     */
    @Override
    boolean hasSaturatedBase() {
        switch (kind()) {
            case CARBOCYCLE:
                return !isBenzene(originalMolecule);
            case HANTZSCH_WIDMAN:
                return SaturationAnalyser.isSaturated(originalMolecule);
            default:
                return true;
        }
    }

    /**
     * Hantzsch-Widman names include the heteroatoms; only their locants are
     * written by HeteroAnalyser.
     */
    @Override
    boolean ignoreHeteroAtoms() {
        return kind() == HANTZSCH_WIDMAN;
    }

    /**
     * Heteroatom locants are written if the ring has several heteroatoms, no
     * retained name and more than one possible arrangement of them
     * (1,3-oxazole, but pyrimidine and 1H-tetrazole).
     */
    @Override
    boolean printHeteroLocations(HeteroAnalyser.HeteroAtom[] heteroAtoms) {
        if (heteroAtoms.length <= 1 || kind() != HANTZSCH_WIDMAN)
            return false;
        Molecule m = originalMolecule;
        if (heteroAtoms.length == m.getAtomCount() - 1
                && heteroAtoms[0].atno == heteroAtoms[heteroAtoms.length - 1].atno)
            return false; // a single arrangement: 1H-tetrazole
        return retainedName(m, heteroAtoms(m), hasSaturatedBase(), m.getAtomCount()) == null;
    }

    /**
     * Locants are needed for rings with several heteroatoms, for rings with
     * one heteroatom (at locant 1) if anything else is to be located, and for
     * carbocycles with more than one locant to cite (cyclohexanol,
     * cyclohexene, oxacyclododecane, but cyclohex-2-en-1-ol, pyridin-2-ol).
     */
    @Override
    boolean needsLocants() {
        if (modifiers == null)
            return true;
        Molecule m = originalMolecule;
        int heteros = 0;
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 6)
                continue;
            ++heteros;
            if (HeteroAnalyser.lambdaValence(SubmoleculeBuilder.originalAtom(a)) > 0)
                return true;
        }
        if (heteros > 1)
            return true;
        return modifiers.getNumberOfLocants() > 1 - heteros;
    }

    /**
     * The bonds of a mancude ring are implied by its name.
     */
    @Override
    boolean ignoreBonds() {
        return !hasSaturatedBase();
    }

    /**
     * Double bonds of rings with less than eight members are cis.
     */
    @Override
    boolean isShortRing() {
        return originalMolecule.getAtomCount() < 8;
    }

    /**
     * Two rings form a ring assembly if they have the same parent hydride.
     */
    @Override
    boolean isSameRingSystem(Part other) {
        if (other == this || !(other instanceof Monocycle))
            return false;
        Monocycle that = (Monocycle)other;
        Molecule m1 = originalMolecule;
        Molecule m2 = that.originalMolecule;
        if (m1 == null || m2 == null || m1.getAtomCount() != m2.getAtomCount())
            return false;
        if (kind() != that.kind() || hasSaturatedBase() != that.hasSaturatedBase())
            return false;
        if (!Arrays.equals(atomicNumbers(m1), atomicNumbers(m2)))
            return false;
        String name1 = getName(m1, null, hasSaturatedBase(), false, true, m1.getAtomCount());
        String name2 = getName(m2, null, that.hasSaturatedBase(), false, true, m2.getAtomCount());
        return name1.equals(name2);
    }

    private static int[] atomicNumbers(Molecule m) {
        int[] res = new int[m.getAtomCount()];
        for (int i = res.length; --i >= 0; )
            res[i] = m.getAtom(i).getAtno();
        Arrays.sort(res);
        return res;
    }
}
