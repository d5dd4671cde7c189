package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An acyclic parent chain: an alkane (methane, ethane, ...), with ene/yne
 * endings for its multiple bonds, heteroatoms named by replacement ("a")
 * prefixes, or a single heteroatom named as its parent hydride (silane,
 * amine, ...). Its branches are its substituents and the characteristic
 * groups on it its suffixes.
 */
class Chain extends SimplePart {

    /** The atoms of the chain in the acyclic molecule, in chain order. */
    MolAtom[] originalChain;

    /** The atoms of the chain in {@link #originalMolecule}, in the same order. */
    MolAtom[] chain;

    /** The whole acyclic tree of the chain, rebuilt when the chain becomes a substituent. */
    Molecule completeMolecule;

    /** The indexes in the global molecule of the atoms of {@link #completeMolecule}, or null. */
    int[] completeAtomIndexMap;

    /** Whether the chain is a substituent of a characteristic group. */
    boolean groupSubstituent;

    private Chain(Molecule m, int[] atomIndexMap) {
        super(m, atomIndexMap);
    }

    /**
     * Creates a chain as a branch of a parent atom.
     * @param m the acyclic molecule
     * @param atomOwner the owners of the atoms (global atom to part), filled further
     * @param atomIndexMap the indexes in the global molecule of the atoms of m, or null
     * @param root the atom of the parent, or null
     * @param radical the atom of the chain bonded to the root or with a free valence, or null
     * @param principalChain the atoms of the chain, of m
     * @param branches the substituents of the chain, or null
     * @param groupSubstituent whether the chain is a substituent of a characteristic group
     */
    static Part create(Molecule m, HashMap atomOwner, int[] atomIndexMap, MolAtom root, MolAtom radical,
            MolAtom[] principalChain, Part[] branches, boolean groupSubstituent) {
        principalChain = withoutEatenEnds(principalChain, branches, radical);
        Chain res = build(m, atomOwner, atomIndexMap, principalChain);
        res.groupSubstituent = groupSubstituent;
        res.root = root;
        if (radical != null) {
            MolBond bond = null;
            if (root != null) {
                bond = SubmoleculeBuilder.originalAtom(root).getBondTo(SubmoleculeBuilder.originalAtom(radical));
            }
            res.attach(radical, bond);
        }
        res.addBranches(branches, null);
        return res;
    }

    /**
     * Creates a chain, either as a parent or as a substituent bonded by rootBond.
     * @param m the acyclic molecule
     * @param atomOwner the owners of the atoms (global atom to part), filled further
     * @param atomIndexMap the indexes in the global molecule of the atoms of m, or null
     * @param radical the atom of the chain bonded to the parent or with a free valence, or null
     * @param rootBond the bond to the parent (of the global molecule), or null
     * @param principalChain the atoms of the chain, of m
     * @param branches the substituents of the chain, or null
     * @param substituentRootGroupRoot for the atoms of m in a characteristic group,
     *        the index of the first atom of the group
     */
    static Part create(Molecule m, HashMap atomOwner, int[] atomIndexMap, MolAtom radical, MolBond rootBond,
            MolAtom[] principalChain, Part[] branches, int[] substituentRootGroupRoot) {
        principalChain = withoutEatenEnds(principalChain, branches, radical);
        Chain res = build(m, atomOwner, atomIndexMap, principalChain);
        if (radical != null) {
            MolAtom global = SubmoleculeBuilder.originalAtom(radical);
            MolBond bond = null;
            if (rootBond != null && (rootBond.getAtom1() == global || rootBond.getAtom2() == global)) {
                bond = rootBond;
                res.root = rootBond.getOtherAtom(global);
            }
            res.attach(radical, bond);
        }
        res.addBranches(branches, substituentRootGroupRoot);
        return res;
    }

    /**
     * Removes from the ends of the chain the carbons of the groups that are
     * not named with their carbon in the chain: the groups expressed as
     * prefixes (carboxy, cyano, carbamoyl), and the suffixes if there are
     * more than two of them (propane-1,2,3-tricarboxylic acid, see
     * Modifiers#findSuffixGroup). These groups are then located on the
     * neighbouring chain atom.
     */
    private static MolAtom[] withoutEatenEnds(MolAtom[] principalChain, Part[] branches, MolAtom radical) {
        if (branches == null || principalChain.length < 2) {
            return principalChain;
        }
        int mostSenior = Integer.MAX_VALUE;
        int count = 0;
        if (radical == null) { // a substituent has no suffix
            for (Part branch : branches) {
                if (branch == null) {
                    continue;
                }
                int juniority = branch.suffixJuniority();
                if (juniority <= 0 || juniority > mostSenior) {
                    continue;
                }
                if (juniority < mostSenior) {
                    mostSenior = juniority;
                    count = 0;
                }
                count++;
            }
        }
        MolAtom first = SubmoleculeBuilder.originalAtom(principalChain[0]);
        MolAtom last = SubmoleculeBuilder.originalAtom(principalChain[principalChain.length - 1]);
        MolAtom globalRadical = radical == null ? null : SubmoleculeBuilder.originalAtom(radical);
        int start = 0;
        int end = principalChain.length;
        for (Part branch : branches) {
            if (!(branch instanceof CharacteristicGroup)) {
                continue;
            }
            CharacteristicGroup g = (CharacteristicGroup) branch;
            if (!g.eatCarbon || g.alternateRoot == null || g.root == null) {
                continue;
            }
            boolean suffix = g.suffixJuniority() == mostSenior;
            if (suffix ? count <= 2 : g.prefixName == null) {
                continue;
            }
            MolAtom root = SubmoleculeBuilder.originalAtom(g.root);
            if (root == globalRadical) {
                continue;
            }
            if (root == first && end - start > 1) {
                start = 1;
            } else if (root == last && end - start > 1) {
                end = principalChain.length - 1;
            }
        }
        if (start == 0 && end == principalChain.length) {
            return principalChain;
        }
        MolAtom[] res = new MolAtom[end - start];
        System.arraycopy(principalChain, start, res, 0, res.length);
        return res;
    }

    private static Chain build(Molecule m, HashMap atomOwner, int[] atomIndexMap, MolAtom[] principalChain) {
        SubmoleculeBuilder builder = new SubmoleculeBuilder(m);
        builder.add(principalChain[0]);
        for (int i = 1; i < principalChain.length; i++) {
            builder.addBond(principalChain[i - 1], principalChain[i]);
        }
        Molecule sub = builder.getMolecule();
        int[] globalIndexes = new int[sub.getAtomCount()];
        for (int i = globalIndexes.length; --i >= 0;) {
            globalIndexes[i] = SubmoleculeBuilder.indexOf(sub.getAtom(i));
        }
        Chain res = new Chain(sub, globalIndexes);
        res.originalChain = principalChain.clone();
        res.chain = sub.getAtomArray();
        res.completeMolecule = m;
        res.completeAtomIndexMap = atomIndexMap;
        res.owners = atomOwner == null ? new HashMap<MolAtom, Part>() : atomOwner;
        for (int i = res.chain.length; --i >= 0;) {
            res.makeOwner(res.chain[i]);
        }
        return res;
    }

    /**
     * Sets the free valence ending ("yl", "ylidene", ...) on the radical.
     */
    private void attach(MolAtom radical, MolBond bond) {
        int index = indexInChain(radical);
        if (index < 0) {
            return;
        }
        setRadical(chain[index], bond == null ? 0 : bond.getType());
        if (bond != null && this.radical != null) {
            modifiers.setRootBond(bond, false);
        }
    }

    /**
     * Adds the branches as substituents, choosing the suffix among them.
     */
    private void addBranches(Part[] branches, int[] substituentRootGroupRoot) {
        if (branches == null || branches.length == 0) {
            return;
        }
        ArrayList<Part> subs = new ArrayList<Part>(branches.length);
        IntVector roots = new IntVector(branches.length);
        for (int i = 0; i < branches.length; i++) {
            Part branch = branches[i];
            if (branch == null) {
                continue;
            }
            subs.add(branch);
            roots.add(rootIndex(branch, substituentRootGroupRoot));
        }
        if (subs.isEmpty()) {
            return;
        }
        modifiers.findSuffixGroup(originalMolecule, roots, subs);
        modifiers.addSubstituents(roots.toArray(), subs.toArray(new Part[subs.size()]));
    }

    /**
     * Returns the index in the chain of the atom bearing the branch, or -899
     * if it is not found.
     */
    private int rootIndex(Part branch, int[] substituentRootGroupRoot) {
        MolAtom r = branch.root;
        if (r == null) {
            return -899;
        }
        int index = indexInChain(r);
        if (index >= 0) {
            return index;
        }
        if (branch instanceof CharacteristicGroup && ((CharacteristicGroup) branch).alternateRoot != null) {
            // a group whose carbon was removed from the chain
            index = indexInChain(((CharacteristicGroup) branch).alternateRoot);
            if (index >= 0) {
                return index;
            }
        }
        if (substituentRootGroupRoot != null && completeMolecule != null) {
            int i = SubmoleculeBuilder.indexOf(completeMolecule, SubmoleculeBuilder.originalAtom(r));
            if (i >= 0 && i < substituentRootGroupRoot.length && substituentRootGroupRoot[i] != 0) {
                index = indexInChain(completeMolecule.getAtom(substituentRootGroupRoot[i]));
                if (index >= 0) {
                    return index;
                }
            }
        }
        return -899;
    }

    private int indexInChain(MolAtom a) {
        MolAtom global = SubmoleculeBuilder.originalAtom(a);
        for (int i = originalChain.length; --i >= 0;) {
            if (originalChain[i] == a || SubmoleculeBuilder.originalAtom(originalChain[i]) == global) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The number of atoms in the chain.
     */
    int length() {
        return chain.length;
    }

    /**
     * The multiple bonds of the chain give the "ene" and "yne" endings.
     */
    @Override
    void analyseSaturation() {
        Molecule m = originalMolecule;
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            int type = b.getType();
            if (type == MolBond.DOUBLE || type == MolBond.TRIPLE) {
                int a1 = m.indexOf(b.getAtom1());
                int a2 = m.indexOf(b.getAtom2());
                modifiers.addBond(type, Math.min(a1, a2), Math.max(a1, a2));
            }
        }
    }

    /**
     * The two directions of numbering (one for a single atom). The
     * descriptor is the numbering itself.
     */
    @Override
    int[][][] recognize() {
        int n = originalMolecule.getAtomCount();
        int[] forward = new int[n];
        int[] backward = new int[n];
        for (int i = 0; i < n; i++) {
            forward[i] = i + 1;
            backward[i] = n - i;
        }
        if (n == 1) {
            return new int[][][] {{forward, forward}};
        }
        return new int[][][] {{forward, forward}, {backward, backward}};
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean expanding) {
        if (isMononuclear()) {
            MolAtom a = SubmoleculeBuilder.originalAtom(originalMolecule.getAtom(0));
            if (a.getAtno() == 7 && a.getCharge() != 0) {
                return "azane"; // tetramethylazanium
            }
            return MonoNuclear.baseName(a, modifiers, false, true, false);
        }
        if (expanding) {
            return "";
        }
        return Chem.carbonChainName(originalMolecule.getAtomCount());
    }

    /**
     * The unsubstituted 2-methylpropan-2-yl and phenylmethyl substituents
     * keep their retained names tert-butyl (written without enclosing marks)
     * and benzyl.
     */
    @Override
    String computePrefixName() {
        String name = getName();
        if (name.equals("2-methylpropan-2-yl")) {
            notComplex = true;
            modifiers.noBrackets = true;
            return "tert-butyl";
        }
        if (name.equals("phenylmethyl")) {
            notComplex = true;
            return "benzyl";
        }
        return name;
    }

    /**
     * Whether the chain is a single atom other than carbon, named as a parent
     * hydride (silane, amine, ...).
     */
    private boolean isMononuclear() {
        if (originalMolecule.getAtomCount() != 1) {
            return false;
        }
        int atno = originalMolecule.getAtom(0).getAtno();
        return atno != 6 && (atno <= 109 || atno == 135);
    }

    @Override
    boolean ignoreHeteroAtoms() {
        return isMononuclear();
    }

    /**
     * Locants are not needed on a single atom, nor on two identical atoms
     * with a single substituent, suffix or free valence (ethanol, chloroethene).
     */
    @Override
    boolean needsLocants() {
        int n = originalMolecule.getAtomCount();
        if (n == 1) {
            return false;
        }
        if (n == 2 && chain[0].getAtno() == chain[1].getAtno()) {
            if (hasTerminalSuffix()) {
                return false; // the prefixes can only be on the other atom: chloroacetic acid
            }
            int locants = modifiers.getNumberOfLocants() - modifiers.bonds2.size() / 2 - modifiers.bonds3.size() / 2;
            return locants > 1;
        }
        return true;
    }

    /**
     * Whether the chain has a single suffix group that needs no locant
     * (oic acid, al, nitrile, amide): its atom has no substitutable hydrogen.
     */
    private boolean hasTerminalSuffix() {
        if (modifiers.suffixGroups == null || modifiers.suffixGroups.size() != 1 || modifiers.getEnding() == null
                || modifiers.getEnding().startsWith("yl")) {
            return false;
        }
        CharacteristicGroup g = modifiers.suffixGroup(0);
        return g.group != null && !g.group.needLocant && modifiers.suffixes.isEmpty();
    }

    @Override
    boolean isMethane() {
        return chain.length == 1 && chain[0].getAtno() == 6 && modifiers.substituents == null
                && modifiers.suffixGroups == null && modifiers.suffixes.isEmpty();
    }

    @Override
    boolean isAmine() {
        return chain.length == 1 && chain[0].getAtno() == 7;
    }

    @Override
    boolean isAminoAcid() {
        return chain.length == 1 && AminoAcid.isAminoAcid(SubmoleculeBuilder.originalAtom(chain[0]));
    }

    /**
     * An amine (a single nitrogen) takes no suffix.
     */
    @Override
    boolean canHaveSuffix() {
        return !isAmine();
    }
}
