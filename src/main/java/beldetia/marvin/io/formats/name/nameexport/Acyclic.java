/*
 * Turns an acyclic molecule fragment into a naming Part: a characteristic group, an ether, a
 * simple group, or a chain with its substituent branches. Each build runs make, which picks a
 * radical if none was given, marks the root as excluded, and runs findGroups to fill the parallel
 * match lists and the marker array. make then tries the group-on-radical, ether and parent-group
 * shortcuts before it enumerates principal chain candidates and names the best one. Side branches
 * are named recursively by new Acyclic instances rooted at the branch point, which share the same
 * molecule, atom index map and topology analyser.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameexport.GroupDictionary.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

class Acyclic {

    /**
     * Single-atom fragments become MonoNuclear; any larger fragment is named as a complete
     * fragment and as a parent.
     */
    static Part create(Molecule m) {
        if (m.getAtomCount() == 1) {
            return new MonoNuclear(m);
        }
        return new Acyclic(m).create(true, true);
    }

    /**
     * Sizes marker and substituentRootGroupRoot to the atom count, so both can be indexed directly
     * by m.indexOf results.
     */
    Acyclic(Molecule m) {
        this.m = m;
        marker = new int[m.getAtomCount()];
        substituentRootGroupRoot = new int[m.getAtomCount()];
    }

    /**
     * Used for recursive branches: root is the atom the branch hangs from, and radical is the
     * first atom of the branch. The bond between them is recovered later by getRootBond.
     */
    Acyclic(Molecule m, int[] atomIndexMap, MolAtom root, MolAtom radical, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.atomIndexMap = atomIndexMap;
        this.root = root;
        this.radical = radical;
        this.topologyAnalyser = topologyAnalyser;
    }

    /**
     * Variant for a fragment attached through an explicit bond; having parts set lets
     * createChainOrGroup collapse a one-atom chain into a complete characteristic group.
     */
    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.radical = radical;
        this.rootBond = rootBond;
        this.atomIndexMap = atomIndexMap;
        this.parts = parts;
        this.topologyAnalyser = topologyAnalyser;
    }

    /**
     * Converts the substituted indexes to an array, keeping null when none are given.
     */
    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts, IntVector substituted, TopologyAnalyser topologyAnalyser) {
        this(m, radical, rootBond, atomIndexMap, parts, topologyAnalyser);
        this.substituted = substituted == null ? null : substituted.toArray();
    }

    Molecule m;

    /**
     * Per-atom state indexed like m: 0 untouched, -1 excluded (root, claimed group atoms, chains
     * under groups without substituents), -2 consumed by a built part, positive for a group root
     * (see findGroups). findPrincipalChain stops only at -1, while findEnds and findEther stop at
     * any negative value.
     */
    int[] marker;

    /**
     * For a group atom that carries substituents, the index of its group's first matched atom;
     * filled by findSubstituents and passed to Chain.create.
     */
    int[] substituentRootGroupRoot;

    /**
     * All candidates tied as best under ChainComparator so far; addCandidate clears the list when
     * a strictly better chain appears.
     */
    ArrayList<MolAtom[]> principalChains = new ArrayList<MolAtom[]>();

    /**
     * Atom this part attaches to, or null for a top-level build; chain and end searches never step
     * onto it.
     */
    MolAtom root = null;

    /**
     * Attachment atom of this part, or null when naming a parent; make may fill it via
     * findRadical, and findGroups clears it for a turned group.
     */
    MolAtom radical;

    MolBond rootBond;

    int[] atomIndexMap;

    ArrayList parts;

    /**
     * Prefers the explicit rootBond; otherwise derives the bond between root and radical, and
     * gives null when there is no root.
     */
    MolBond getRootBond() {
        if (rootBond != null) {
            return rootBond;
        }
        if (root == null) {
            return null;
        }
        return root.getBondTo(radical);
    }

    /**
     * Indexes of group roots left with at most one free bond, used as extra starting points for
     * chain enumeration.
     */
    IntVector additionalEnds = new IntVector();

    int[] substituted;

    TopologyAnalyser topologyAnalyser;

    /**
     * Set when a match leaves an atom unmarked because its query atom has atomic number 131;
     * findSingleGroup then declines its shortcut.
     */
    boolean incompleteMatch = false;

    /**
     * Maps a submolecule atom to its atom in the original molecule; findGroups falls back to the
     * local atom when this gives null.
     */
    MolAtom global(MolAtom atom) {
        return SubmoleculeBuilder.originalAtom(atom);
    }

    /**
     * Scans from the highest index down and overwrites on each hit, so among several qualifying
     * atoms the lowest index is kept. An atom qualifies if its original atom is a radical or its
     * atomic number is 138.
     */
    private void findRadical() {
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (Chem.isRadical(SubmoleculeBuilder.originalAtom(a))) {
                radical = a;
            }
            if (a.getAtno() == 138) {
                radical = a;
            }
        }
    }

    /**
     * completeFragment lets findSingleGroup undo a whole-fragment match that lacks a suffix name;
     * asParent decides whether ethers and simple groups may stand as parent.
     */
    Part create(boolean completeFragment, boolean asParent) {
        return make(true, completeFragment, asParent, false, false);
    }

    Part branch() {
        return branch(false, false);
    }

    /**
     * ether nulls the radical handed to the chain builders, and groupSubstituent is forwarded to
     * Chain.create when there is no rootBond.
     */
    Part branch(boolean ether, boolean groupSubstituent) {
        return make(false, false, false, ether, groupSubstituent);
    }

    /**
     * Order matters: the root is marked -1 before findGroups, so no match can include it. A group
     * starting on the radical wins outright, and ethers come next. Only main builds try the
     * single-group and suffix-bearing parent shortcuts. When chain enumeration finds nothing, the
     * best-ranked group with or without a suffix becomes the parent.
     */
    private Part make(boolean main, boolean completeFragment, boolean asParent, boolean ether, boolean groupSubstituent) {
        if (radical == null) {
            findRadical();
        }
        if (root != null) {
            int rootIndex = m.indexOf(root);
            // root may lie outside m, in which case m.indexOf gives -1 and nothing is marked.
            if (rootIndex != -1) {
                marker[rootIndex] = -1;
            }
        }
        findGroups();
        Part res = findGroupOnRadical();
        if (res != null) {
            return res;
        }
        res = findEther(asParent);
        if (res != null) {
            if (main) {
                // Only main results get the whole fragment recorded as their originalMolecule
                // here.
                res.originalMolecule = m;
            }
            return res;
        }
        if (main) {
            res = findSingleGroup(completeFragment);
            if (res != null) {
                return res;
            }
            res = getParentGroup(true);
            if (res != null) {
                return res;
            }
        }
        // Returns a Part only for a turned group with no chain through its root; otherwise it just
        // fills principalChains.
        res = findPrincipalChainCandidates();
        if (res != null) {
            return res;
        }
        if (principalChains.isEmpty()) {
            return getParentGroup(false);
        }
        // Adjacent duplicate candidates are dropped, so the same chain is not built and compared
        // twice.
        Util.removeConsecutiveArrayDuplicates(principalChains);
        if (main) {
            return choosePrincipalChainAsMain(asParent);
        }
        return choosePrincipalChainAsBranch(ether, groupSubstituent);
    }

    /**
     * For a turned group, chains grow only from its root, and only when that root is a carbon the
     * group absorbs. During that search the root acts as radical, so every path must pass it, and
     * the radical is cleared afterwards. Otherwise every free end is a start, taken from findEnds
     * or from the radical's subtree away from root, and so is each additional end. If nothing was
     * found and a radical exists, the radical itself is the last start.
     */
    private Part findPrincipalChainCandidates() {
        if (turnedGroup >= 0) {
            int rootIndex = groupRoots.get(turnedGroup);
            if (rootIndex >= 0) {
                MolAtom a = m.getAtom(rootIndex);
                if (a.getAtno() == 6) {
                    if (match(turnedGroup).group.eatCarbon) {
                        radical = a;
                        findPrincipalChain(a);
                        radical = null;
                    }
                }
            }
            if (principalChains.isEmpty()) {
                // No chain passes through the root, so the turned group is the whole part, begun
                // at its recorded start atom.
                return group(turnedGroup, root, m.getAtom(groupStarts.get(turnedGroup)));
            }
        } else {
            MolAtom[] ends = root == null ? findEnds() : findEnds(root);
            for (int e = ends.length; --e >= 0;) {
                findPrincipalChain(ends[e]);
            }
            for (int i = additionalEnds.size(); --i >= 0;) {
                MolAtom end = m.getAtom(additionalEnds.get(i));
                findPrincipalChain(end);
            }
        }
        if (principalChains.isEmpty() && radical != null) {
            findPrincipalChain(radical);
        }
        return null;
    }

    /**
     * Each candidate is built on its own copy of the starting marker because building marks
     * consumed atoms -2; without the copy, later candidates would lose branches. bestChain then
     * picks one of the results.
     */
    private Part choosePrincipalChainAsMain(boolean asParent) {
        if (principalChains.size() == 1) {
            MolAtom[] principalChain = principalChains.get(0);
            return createChain(principalChain, asParent);
        }
        Part[] chains = new Part[principalChains.size()];
        int[] originalMarker = marker;
        for (int i = principalChains.size(); --i >= 0;) {
            MolAtom[] principalChain = principalChains.get(i);
            marker = originalMarker.clone();
            chains[i] = createChain(principalChain, asParent);
        }
        return bestChain(chains);
    }

    /**
     * Mirrors the main choice for substituents, with one shortcut: a one-atom chain that is itself
     * a simple group is returned as a SimpleGroup on rootBond or on root.
     */
    private Part choosePrincipalChainAsBranch(boolean ether, boolean groupSubstituent) {
        Part res;
        if (principalChains.size() == 1) {
            MolAtom[] principalChain = principalChains.get(0);
            if (principalChain.length == 1) {
                MolAtom a = SubmoleculeBuilder.originalAtom(principalChain[0]);
                if (SimpleGroup.isGroup(a) || SimpleGroup.isGroup2(a)) {
                    if (rootBond != null) {
                        return SimpleGroup.create(rootBond, a);
                    }
                    return SimpleGroup.create(root, principalChain[0]);
                }
            }
            if (rootBond != null) {
                res = createChainOrGroup(principalChain, ether);
            } else {
                // atomOwner is filled while the branches are built and then handed to Chain.create
                // with them.
                HashMap atomOwner = new HashMap();
                res = Chain.create(m, atomOwner, atomIndexMap, root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), groupSubstituent);
            }
        } else {
            Part[] chains = new Part[principalChains.size()];
            int[] originalMarker = marker;
            for (int i = principalChains.size(); --i >= 0;) {
                MolAtom[] principalChain = principalChains.get(i);
                marker = originalMarker.clone();
                Part res1;
                if (rootBond != null) {
                    res1 = createChainOrGroup(principalChain, ether);
                } else {
                    HashMap atomOwner = new HashMap();
                    res1 = Chain.create(m, atomOwner, atomIndexMap, root, ether ? null : radical, principalChain, branches(principalChain, atomOwner), groupSubstituent);
                }
                chains[i] = res1;
            }
            res = bestChain(chains);
        }
        // A Chain built over its own submolecule is made the owner of every atom in that
        // submolecule.
        if (res.originalMolecule != null && res instanceof Chain) {
            for (int i = res.originalMolecule.getAtomCount(); --i >= 0;) {
                res.makeOwner(res.originalMolecule.getAtom(i));
            }
        }
        return res;
    }

    /**
     * Tries an ether first, then forgets a rootBond that no chain atom touches. A one-atom carbon
     * chain that roots a carbon-absorbing group yields to a different preferred parent group. It
     * can also be renamed from a neighbouring single-atom group with a positive, lower suffix
     * juniority, using that neighbour as radical and no root.
     */
    private Part createChain(MolAtom[] principalChain, boolean asParent) {
        Part res = findEther(principalChain);
        if (res != null) {
            return res;
        }
        // bondTouchesChain compares against original atoms, so a bond of the original molecule is
        // matched correctly.
        if (!bondTouchesChain(rootBond, principalChain)) {
            rootBond = null;
        }
        if (asParent && m.getAtomCount() == 1 && (SimpleGroup.isGroup(principalChain[0]) || SimpleGroup.isGroup2(principalChain[0]))) {
            return SimpleGroup.create(rootBond, principalChain[0]);
        }
        if (principalChain.length == 1 && principalChain[0].getAtno() == 6) {
            Structure g = asGroup(principalChain);
            if (g != null) {
                int main = findParentGroup(false);
                if (main >= 0 && g != match(main).group) {
                    return getParentGroup(false);
                }
                MolAtom a = principalChain[0];
                for (int i = a.getBondCount(); --i >= 0;) {
                    MolAtom neighbour = a.getLigand(i);
                    // Neighbours already excluded or consumed cannot take over the naming.
                    if (marker[m.indexOf(neighbour)] < 0) {
                        continue;
                    }
                    if (isSingleAtomGroup(neighbour, a)) {
                        if (SimpleGroup.create(a, neighbour).suffixJuniority() > 0 && SimpleGroup.create(a, neighbour).suffixJuniority() < g.suffixJuniority) {
                            return new Acyclic(m, atomIndexMap, null, neighbour, topologyAnalyser).create(false, asParent);
                        }
                    }
                }
            }
        }
        return createChainOrGroup(principalChain, false);
    }

    /**
     * Branches keep only groups with a prefix name when there is a radical or the chain is a lone
     * amine nitrogen. When parts is set and a one-atom chain carries a single characteristic
     * group, that group stands for the whole part and is cleared of suffix use. Otherwise a Chain
     * is built with the substituentRootGroupRoot map.
     */
    private Part createChainOrGroup(MolAtom[] principalChain, boolean ether) {
        HashMap atomOwner = new HashMap();
        Part[] branches = branches(principalChain, atomOwner, false, radical != null || isAmine(principalChain));
        if (parts != null) {
            CharacteristicGroup g = asCompleteGroup(principalChain, branches);
            if (g != null) {
                g.clearAsSuffix();
                return g;
            }
        }
        return Chain.create(m, atomOwner, atomIndexMap, ether ? null : radical, rootBond, principalChain, branches, substituentRootGroupRoot);
    }

    /**
     * True only for a one-atom chain of nitrogen (atomic number 7) whose charge is at most +1.
     */
    static boolean isAmine(MolAtom[] chain) {
        if (chain.length != 1) {
            return false;
        }
        MolAtom a = chain[0];
        return a.getAtno() == 7 && a.getCharge() <= 1;
    }

    /**
     * A null bond touches nothing. Chain atoms are mapped to the original molecule before
     * comparing, since the bond is compared with original atoms.
     */
    private static boolean bondTouchesChain(MolBond bond, MolAtom[] chain) {
        if (bond == null) {
            return false;
        }
        for (int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            a = SubmoleculeBuilder.originalAtom(a);
            if (bond.getAtom1() == a || bond.getAtom2() == a) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies only to a fragment without a radical that has exactly one fully matched group. A
     * group covering every atom and not absorbing a carbon is either undone or returned via part.
     * It is undone when the fragment is complete and the group has no suffix name: the lists are
     * cleared and its atoms reset to 0, so the chain path names it. A group without a root is
     * returned with its substituents.
     */
    private Part findSingleGroup(boolean completeFragment) {
        if (radical != null || incompleteMatch || matches.size() != 1) {
            return null;
        }
        GroupMatch match = match(0);
        Structure group = match.group;
        if (group.query.getAtomCount() == m.getAtomCount() && !group.eatCarbon) {
            if (completeFragment && group.suffixName == null) {
                matches.clear();
                groupStarts.clear();
                groupRoots.clear();
                for (int i = match.map.length; --i >= 0;) {
                    marker[match.map[i]] = 0;
                }
            } else {
                MolAtom root = groupRoots.get(0) < 0 ? null : m.getAtom(groupRoots.get(0));
                MolAtom start = groupStarts.get(0) < 0 ? null : m.getAtom(groupStarts.get(0));
                CharacteristicGroup g = part(0, root, null, start, false);
                match(0).setSpecialLocants(this, g);
                return g;
            }
        } else if (groupRoots.get(0) == -1) {
            return group(0, null, m.getAtom(groupStarts.get(0)));
        }
        return null;
    }

    /**
     * Only a one-atom chain with exactly one branch qualifies, and that branch must be a
     * CharacteristicGroup rooted on the chain atom rather than on the radical. A carbon-absorbing
     * group already includes the atom. For a nitrogen chain atom with a dictionary group, an amino
     * SimpleGroup from the first recorded group start to the nitrogen is added as a substituent.
     */
    private CharacteristicGroup asCompleteGroup(MolAtom[] principalChain, Part[] branches) {
        if (principalChain.length == 1 && branches != null && branches.length == 1) {
            Part p = branches[0];
            if (p.root != radical && p.root == principalChain[0] && p instanceof CharacteristicGroup) {
                CharacteristicGroup g = ((CharacteristicGroup) p);
                if (g.eatCarbon) {
                    return g;
                }
                if (principalChain[0].getAtno() == 7 && g.group != null) {
                    Part amino = SimpleGroup.create(m.getAtom(groupStarts.get(0)), principalChain[0]);
                    g.addSubstituents(new Part[] { amino });
                    return g;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Marks matched atoms consumed (-2) first, skipping those matched by query atoms of atomic
     * number 131, so the substituent scan and later searches pass over them. Neighbours of start
     * become branches only when a start is given and the group is built as parent or does not
     * absorb a carbon. Each such neighbour is marked -2 before the recursion. For the turned
     * group, start and the usual radical become the last and first mapped atoms.
     */
    private CharacteristicGroup part(int groupIndex, MolAtom root, MolAtom alternateRoot, MolAtom start, boolean asParent) {
        GroupMatch match = match(groupIndex);
        for (int i = match.map.length; --i >= 0;) {
            if (match.group.query.getAtom(i).getAtno() != 131) {
                marker[match.map[i]] = -2;
            }
        }
        Structure group = match.group;
        ArrayList groupSubstituents = null;
        if (start != null && (asParent || !group.eatCarbon)) {
            for (int i = start.getBondCount(); --i >= 0;) {
                MolAtom neighbour = start.getLigand(i);
                int neighbourIndex = m.indexOf(neighbour);
                int mark = marker[neighbourIndex];
                if (mark < -1 || neighbour == root || neighbour == alternateRoot) {
                    continue;
                }
                marker[neighbourIndex] = -2;
                Part subst = new Acyclic(m, atomIndexMap, start, neighbour, topologyAnalyser).branch();
                if (groupSubstituents == null) {
                    groupSubstituents = new ArrayList();
                }
                groupSubstituents.add(subst);
            }
        }
        boolean turned = groupIndex == turnedGroup;
        MolAtom usualRadical = null;
        if (turned) {
            start = m.getAtom(match.map[match.map.length - 1]);
            usualRadical = m.getAtom(match.map[0]);
        }
        CharacteristicGroup res = CharacteristicGroup.create(root, alternateRoot, start, group, false, usualRadical);
        res.addSubstituents(groupSubstituents);
        res.originalMolecule = m;
        res.atoms = match.getAtoms(this);
        res.ezBond = match.getEZBond(this, res);
        return res;
    }

    CharacteristicGroup group(int groupIndex, MolAtom root, MolAtom start) {
        return group(groupIndex, root, null, start, false);
    }

    /**
     * Adds the substituents recorded by findSubstituents to part's result. substituentRoots holds
     * runs of a matched atom, its outside neighbours and a null, and each neighbour is named as a
     * group-substituent branch rooted at that matched atom. Example: [A, x, y, null] yields
     * branches A→x and A→y.
     */
    CharacteristicGroup group(int groupIndex, MolAtom root, MolAtom alternateRoot, MolAtom start, boolean asParent) {
        CharacteristicGroup g = part(groupIndex, root, alternateRoot, start, asParent);
        GroupMatch match = match(groupIndex);
        ArrayList groupSubstituentRoots = match.substituentRoots;
        if (groupSubstituentRoots.size() > 0) {
            ArrayList groupSubstituents = new ArrayList(groupSubstituentRoots.size());
            Iterator it = groupSubstituentRoots.iterator();
            while (it.hasNext()) {
                MolAtom root1 = (MolAtom) it.next();
                MolAtom start1;
                // The inner loop reads up to the null separator, leaving the iterator before the
                // next run's matched atom.
                while ((start1 = (MolAtom) it.next()) != null) {
                    groupSubstituents.add(new Acyclic(m, atomIndexMap, root1, start1, topologyAnalyser).branch(false, true));
                }
            }
            if (groupSubstituents != null) {
                g.addSubstituents(groupSubstituents);
            }
        }
        match.setSpecialLocants(this, g);
        return g;
    }

    /**
     * The path buffer is sized to the atom count, the longest possible simple path; with no
     * radical, every path counts as containing it.
     */
    void findPrincipalChain(MolAtom atom) {
        MolAtom[] chain = new MolAtom[m.getAtomCount()];
        findPrincipalChain(atom, null, chain, 0, radical == null);
    }

    /**
     * Depth-first enumeration of simple paths; in an acyclic fragment, skipping only the previous
     * atom prevents revisits. Sibling calls overwrite the shared buffer past len, which is
     * harmless because each call reads only its own prefix. Only maximal paths that contain the
     * radical become candidates.
     */
    void findPrincipalChain(MolAtom atom, MolAtom from, MolAtom[] chain, int len, boolean radicalFound) {
        chain[len++] = atom;
        radicalFound |= atom == radical;
        boolean couldExtend = false;
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolAtom neighbour = atom.getLigand(i);
            // The walk stops at the root and at atoms marked -1.
            if (neighbour == from || neighbour == root || marker[m.indexOf(neighbour)] == -1) {
                continue;
            }
            couldExtend = true;
            findPrincipalChain(neighbour, atom, chain, len, radicalFound);
        }
        if (couldExtend) {
            return;
        }
        if (!radicalFound) {
            return;
        }
        // Terminal atoms that form single-atom groups on their chain neighbour are trimmed from
        // the path.
        MolAtom[] newChain = removeGroups(chain, len);
        if (newChain != chain) {
            chain = newChain;
            len = chain.length;
        }
        if (len > 1) {
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            chain = seniorPart(c);
            // When no radical fixes the chain and seniorPart shortened it, the leading run of like
            // atoms is also offered. It is offered if it is not a lone carbon-absorbing group
            // root, or if the senior part is an ether-analog start of at most two atoms with an
            // outside connection.
            if (radical == null && chain != c && matches.size() > 0) {
                MolAtom[] fromStart = homogeneousPart(c);
                if (!isGroup(fromStart) || (Chem.isEtherAnalog(chain[0]) && chain.length <= 2 && hasExternalConnection(chain[0]))) {
                    addCandidate(fromStart, fromStart.length);
                }
            }
            len = chain.length;
        }
        addCandidate(chain, len);
    }

    private boolean isGroup(MolAtom[] chain) {
        return asGroup(chain) != null;
    }

    /**
     * Returns the first carbon-absorbing group among all matches rooted on a one-atom chain's
     * atom; longer chains never count.
     */
    private Structure asGroup(MolAtom[] chain) {
        if (chain.length > 1) {
            return null;
        }
        MolAtom a = chain[0];
        int index = m.indexOf(a);
        for (int i = groupRoots.indexOf(index); i != -1; i = groupRoots.indexOf(index, i + 1)) {
            Structure group = match(i).group;
            if (group.eatCarbon) {
                return group;
            }
        }
        return null;
    }

    /**
     * A negative comparison means the new chain is better and replaces every candidate, zero adds
     * a tie, and positive discards it. The path is copied because findPrincipalChain reuses its
     * buffer.
     */
    private void addCandidate(MolAtom[] chain, int len) {
        int diff = betterPrincipalChain(chain, len);
        if (diff <= 0) {
            if (diff < 0) {
                principalChains.clear();
            }
            MolAtom[] c = new MolAtom[len];
            System.arraycopy(chain, 0, c, 0, len);
            principalChains.add(c);
        }
    }

    /**
     * A charged atom first adds its ion seniority. Amino-acid and CoA atoms then add fixed class
     * seniorities and stop. Otherwise the group starting at the atom, or failing that rooted at
     * it, contributes its suffix juniority, and atoms in no group add nothing.
     */
    void addSeniority(MolAtom atom, int[] seniority) {
        if (atom.getCharge() != 0) {
            updateSeniority(SimpleGroup.ionSeniority(atom), seniority);
        }
        if (AminoAcid.isAminoAcid(atom)) {
            updateSeniority(Structure.seniority(7, 0, 0), seniority);
            return;
        }
        if (Canonicalizer.isCoA(atom)) {
            updateSeniority(Structure.seniority(1, 0, 0), seniority);
            return;
        }
        int idx = m.indexOf(atom);
        int groupIndex;
        groupIndex = groupStarts.indexOf(idx);
        if (groupIndex == -1) {
            groupIndex = groupRoots.indexOf(idx);
        }
        if (groupIndex == -1) {
            return;
        }
        Structure match = match(groupIndex).group;
        int juniority = match.suffixJuniority;
        updateSeniority(juniority, seniority);
    }

    /**
     * seniority[0] keeps the lowest juniority seen and seniority[1] how often it occurred; -1
     * means no suffix and is ignored. Example: from {MAX, 0}, juniorities 5, 3, 3 give {5,1},
     * {3,1}, {3,2}, and a later 7 changes nothing.
     */
    private static void updateSeniority(int juniority, int[] seniority) {
        if (juniority == -1) {
            return;
        }
        if (juniority > seniority[0]) {
            return;
        }
        if (juniority < seniority[0]) {
            seniority[0] = juniority;
            seniority[1] = 1;
        } else {
            seniority[1]++;
        }
    }

    /**
     * With no candidate yet any chain counts as better, so the first one found is kept.
     */
    int betterPrincipalChain(MolAtom[] chain, int len) {
        if (principalChains.isEmpty()) {
            return -1;
        }
        MolAtom[] principalChain = principalChains.get(0);
        return compareChains(chain, len, principalChain);
    }

    int compareChains(MolAtom[] chain, int len, MolAtom[] principalChain) {
        return ChainComparator.compare(chain, len, principalChain, this);
    }

    /**
     * A lone charged atom gets class 4 for negative charge or 6 for positive, combined with its
     * element seniority. Otherwise the juniority starts at Integer.MAX_VALUE, so the first
     * contribution replaces it.
     */
    int[] chainSeniority(MolAtom[] chain, int len) {
        int[] seniority = new int[2];
        if (len == 1 && chain[0].getCharge() != 0) {
            int seniorityClass;
            MolAtom a = chain[0];
            if (a.getCharge() < 0) {
                seniorityClass = 4;
            } else {
                seniorityClass = 6;
            }
            seniority[0] = Structure.seniority(seniorityClass, Chem.seniority(a.getAtno()), 0);
            return seniority;
        }
        seniority[0] = Integer.MAX_VALUE;
        for (int i = len; --i >= 0;) {
            addSeniority(chain[i], seniority);
        }
        return seniority;
    }

    Part[] branches(MolAtom[] principalChain, HashMap atomOwner) {
        return branches(principalChain, atomOwner, false, radical != null);
    }

    /**
     * Returns null when the chain covers every atom. A group starting on a chain atom is built
     * before that atom's neighbour scan, so its atoms are already -2 and skipped. Other neighbours
     * (off the chain, not root, not atomic number 138, not consumed) become a group when one
     * starts there and prefixesOnly allows it, else a recursive branch.
     */
    Part[] branches(MolAtom[] principalChain, HashMap atomOwner, boolean ether, boolean prefixesOnly) {
        if (principalChain.length == m.getAtomCount()) {
            return null;
        }
        int bestJuniority = radical != null ? 0 : getBestBranchJuniority(principalChain);
        ArrayList res = new ArrayList();
        for (int i = principalChain.length; --i >= 0;) {
            MolAtom cur = principalChain[i];
            int groupIndex = groupStarts.indexOf(m.indexOf(cur));
            if (groupIndex != -1) {
                Structure group = match(groupIndex).group;
                if (canUseGroup(group, bestJuniority, principalChain)) {
                    MolAtom alternateRoot = null;
                    // An end atom uses its chain neighbour as alternate root; a one-atom chain
                    // attached by rootBond uses the bond's far atom instead.
                    if (i == 0 && principalChain.length > 1) {
                        alternateRoot = principalChain[1];
                    } else if (i > 0 && i == principalChain.length - 1) {
                        alternateRoot = principalChain[i - 1];
                    }
                    if (principalChain.length == 1 && rootBond != null) {
                        alternateRoot = rootBond.getOtherAtom(SubmoleculeBuilder.originalAtom(cur));
                    }
                    CharacteristicGroup g = group(groupIndex, cur, alternateRoot, cur, false);
                    // The turned group must be named as a suffix.
                    if (groupIndex == turnedGroup) {
                        g.forceAsSuffix();
                    }
                    res.add(g);
                }
            }
            for (int n = cur.getBondCount(); --n >= 0;) {
                MolAtom neighbour = cur.getLigand(n);
                if (neighbour.getAtno() == 138 || neighbour == root ||
                        (i != 0 && neighbour == principalChain[i - 1]) || (i != principalChain.length - 1 && neighbour == principalChain[i + 1])) {
                    continue;
                }
                int neighbourIndex = m.indexOf(neighbour);
                if (marker[neighbourIndex] <= -2) {
                    continue;
                }
                groupIndex = groupStarts.indexOf(neighbourIndex);
                if (groupIndex != -1 && prefixesOnly && match(groupIndex).group.prefixName == null) {
                    groupIndex = -1;
                }
                Part branch;
                if (groupIndex != -1) {
                    CharacteristicGroup g = group(groupIndex, cur, neighbour);
                    if (atomOwner != null) {
                        match(groupIndex).setOwners(m, atomOwner, g);
                    }
                    // A group hanging off the chain as a branch is set not to absorb the chain
                    // carbon.
                    g.eatCarbon = false;
                    branch = g;
                } else {
                    branch = new Acyclic(m, atomIndexMap, cur, neighbour, topologyAnalyser).branch(ether, false);
                }
                // On an amino-acid chain with a radical, a hydroxy branch is dropped when
                // AminoAcid.findAtomConnectedTo gives a carbon for it.
                if (radical != null && AminoAcid.isAminoAcid(principalChain) && branch.isHydroxy()) {
                    MolAtom root = AminoAcid.findAtomConnectedTo(neighbour, principalChain[0]);
                    if (root.getAtno() == 6) {
                        continue;
                    }
                }
                res.add(branch);
            }
        }
        return (Part[]) res.toArray(new Part[res.size()]);
    }

    /**
     * Rejects a group without a prefix name unless there is no radical and its suffix juniority
     * equals the best. Rejects a carbon-absorbing group on a one-atom chain unless its juniority
     * is the best, and rejects any one-atom group on a one-atom chain.
     */
    private boolean canUseGroup(Structure group, int bestJuniority, MolAtom[] principalChain) {
        if (group.prefixName == null && (radical != null || group.suffixJuniority != bestJuniority)) {
            return false;
        }
        if (principalChain.length == 1 && group.eatCarbon && group.suffixJuniority != bestJuniority) {
            return false;
        }
        if (principalChain.length == 1 && group.query.getAtomCount() == 1) {
            return false;
        }
        return true;
    }

    /**
     * Lowest positive suffix juniority among groups starting on chain atoms, single-atom simple
     * groups next to the chain (halved, so 10 counts as 5) and groups starting at unconsumed
     * neighbours. Gives Integer.MAX_VALUE when there are none.
     */
    private int getBestBranchJuniority(MolAtom[] principalChain) {
        int bestJuniority = Integer.MAX_VALUE;
        for (int i = principalChain.length; --i >= 0;) {
            MolAtom cur = principalChain[i];
            int groupIndex = groupStarts.indexOf(m.indexOf(cur));
            if (groupIndex != -1) {
                int juniority = match(groupIndex).group.suffixJuniority;
                if (juniority > 0 && juniority < bestJuniority) {
                    bestJuniority = juniority;
                }
            }
            for (int n = cur.getBondCount(); --n >= 0;) {
                MolAtom neighbour = cur.getLigand(n);
                if ((i != 0 && neighbour == principalChain[i - 1]) || (i != principalChain.length - 1 && neighbour == principalChain[i + 1]) || neighbour == root) {
                    continue;
                }
                if (SimpleGroup.isGroup(neighbour) || SimpleGroup.isGroup2(neighbour)) {
                    int juniority = SimpleGroup.create(cur, neighbour).suffixJuniority() / 2;
                    if (juniority > 0 && juniority < bestJuniority) {
                        bestJuniority = juniority;
                    }
                }
                int neighbourIndex = m.indexOf(neighbour);
                groupIndex = groupStarts.indexOf(neighbourIndex);
                if (marker[neighbourIndex] <= -2 || groupIndex == -1) {
                    continue;
                }
                int juniority = match(groupIndex).group.suffixJuniority;
                if (juniority > 0 && juniority < bestJuniority) {
                    bestJuniority = juniority;
                }
            }
        }
        return bestJuniority;
    }

    /**
     * When a match starts exactly at the radical, that group rooted at root is the whole answer.
     */
    Part findGroupOnRadical() {
        if (radical == null || matches.isEmpty()) {
            return null;
        }
        int radicalIndex = m.indexOf(radical);
        int groupIndex = groupStarts.indexOf(radicalIndex);
        if (groupIndex != -1) {
            return group(groupIndex, root, radical);
        }
        return null;
    }

    /**
     * The group is built as parent, so the neighbours of its start atom are named as its
     * substituents.
     */
    CharacteristicGroup getParentGroup(boolean alwaysParent) {
        int parent = findParentGroup(alwaysParent);
        if (parent < 0) {
            return null;
        }
        return group(parent, root, null, m.getAtom(groupStarts.get(parent)), true);
    }

    /**
     * Returns -1 when there is a radical. Picks the lowest suffix juniority, treating no suffix
     * (-1) as Integer.MAX_VALUE - 1 so it still beats the initial bound. Ties go to
     * Util.randomBoolean on the two start atoms. With alwaysParent, groups lacking a suffix name
     * are skipped. If the current best is not marked alwaysParent, the result stays -1 unless a
     * match visited later in the loop beats it.
     */
    int findParentGroup(boolean alwaysParent) {
        if (radical != null) {
            return -1;
        }
        int bestJuniority = Integer.MAX_VALUE;
        int parent = -1;
        int bestMatch = -1;
        for (int i = matches.size(); --i >= 0;) {
            Structure match = match(i).group;
            if (alwaysParent && match.suffixName == null) {
                continue;
            }
            int suffixJuniority = match.suffixJuniority >= 0 ? match.suffixJuniority : Integer.MAX_VALUE - 1;
            if ((suffixJuniority < bestJuniority) || (suffixJuniority == bestJuniority && Util.randomBoolean(m.getAtom(groupStarts.get(i)), m.getAtom(groupStarts.get(bestMatch))))) {
                bestJuniority = suffixJuniority;
                bestMatch = i;
                if (alwaysParent && !match.alwaysParent) {
                    parent = -1;
                    continue;
                }
                parent = i;
            }
        }
        return parent;
    }

    /**
     * Applies only with no root bond or a single one. The candidate is the radical, or the sole
     * atom of a radical-free one-atom fragment. It must be unconsumed, an ether analog and have at
     * most two bonds. Its first neighbour other than root becomes the inner branch; without one,
     * the candidate is tried as an ether bridging to parts outside the fragment.
     */
    Part findEther(boolean asParent) {
        if (getRootBond() != null && getRootBond().getType() != 1) {
            return null;
        }
        MolAtom candidate;
        if (radical != null) {
            candidate = radical;
        } else {
            if (m.getAtomCount() != 1) {
                return null;
            }
            candidate = m.getAtom(0);
        }
        if (marker[m.indexOf(candidate)] < 0 || candidate.getBondCount() > 2) {
            return null;
        }
        if (!Chem.isEtherAnalog(candidate)) {
            return null;
        }
        for (int i = candidate.getBondCount(); --i >= 0;) {
            MolAtom neighbour = candidate.getLigand(i);
            if (neighbour == root) {
                continue;
            }
            Part inner = new Acyclic(m, atomIndexMap, candidate, neighbour, topologyAnalyser).branch();
            return new EtherSubstituent(root, candidate, inner);
        }
        return externalEther(candidate, asParent);
    }

    /**
     * True when the original atom has exactly two bonds and at least one more than it has in m, so
     * one bond reaches outside. Example: 2 original bonds and 1 local bond give true, while 2 and
     * 2 give false.
     */
    boolean hasExternalConnection(MolAtom candidate) {
        MolAtom globalAtom = global(candidate);
        if (globalAtom != null && globalAtom.getBondCount() == 2 && globalAtom.getBondCount() >= candidate.getBondCount() + 1) {
            return true;
        }
        return false;
    }

    /**
     * Asks topologyAnalyser which Part owns each original neighbour other than root's original
     * atom. A second owned neighbour yields an EtherParent joining both parts. A single owned
     * neighbour yields an EtherSubstituent unless asParent is set. Otherwise the result is null.
     */
    Part externalEther(MolAtom candidate, boolean asParent) {
        if (!hasExternalConnection(candidate)) {
            return null;
        }
        MolAtom globalAtom = global(candidate);
        Part etherPart = null;
        for (int i = globalAtom.getBondCount(); --i >= 0;) {
            MolAtom neighbour = globalAtom.getLigand(i);
            if (neighbour == SubmoleculeBuilder.originalAtom(root)) {
                continue;
            }
            Part neighbourPart = topologyAnalyser.getOwner(neighbour);
            if (neighbourPart != null) {
                if (etherPart != null) {
                    return new EtherParent(m, root, candidate.getAtno(), etherPart, neighbourPart, global(candidate));
                } else {
                    etherPart = neighbourPart;
                }
            }
        }
        if (etherPart != null && !asParent) {
            return new EtherSubstituent(root, candidate, etherPart);
        }
        return null;
    }

    /**
     * Handles a one-atom chain, or two like atoms, whose first atom is an ether analog and which
     * has exactly two branches. Branches are built twice, in ether form and as plain substituents,
     * each on a marker copy that is restored afterwards. Building marks atoms consumed, so without
     * the restore the second pass would miss them.
     */
    Part findEther(MolAtom[] principalChain) {
        if ((principalChain.length != 1) && (principalChain.length != 2 || principalChain[0].getAtno() != principalChain[1].getAtno())) {
            return null;
        }
        if (!Chem.isEtherAnalog(principalChain[0])) {
            return null;
        }
        int[] originalMarker = marker.clone();
        Part[] parentBranches = branches(principalChain, null, true, true);
        marker = originalMarker;
        if (parentBranches != null && parentBranches.length == 2) {
            originalMarker = marker.clone();
            Part[] substituentBranches = branches(principalChain, null, false, true);
            marker = originalMarker;
            Part parent;
            Part parentAsSubstituent, substituent;
            // ParentFinder.compare picks the parent: a positive value gives the second branch, a
            // negative value the first, and zero leaves it to Util.randomInt(2). Example: compare
            // 0 with random 1 picks the first branch.
            if (ParentFinder.compare(parentBranches[0], parentBranches[1]) >= Util.randomInt(2)) {
                parent = parentBranches[1];
                parentAsSubstituent = substituentBranches[1];
                substituent = substituentBranches[0];
            } else {
                parent = parentBranches[0];
                parentAsSubstituent = substituentBranches[0];
                substituent = substituentBranches[1];
            }
            if (!parent.canBeParent()) {
                return null;
            }
            Ether ether;
            if (principalChain.length == 2) {
                ether = new EtherSubstituent(parent.radical, principalChain[0], principalChain[1], substituent);
            } else {
                ether = new EtherSubstituent(parent.radical, principalChain[0], substituent);
            }
            // The ether is attached at the index of the substituent-form parent branch's radical
            // in its molecule, or at -1 when that branch has no molecule.
            int etherIndex = parentAsSubstituent.originalMolecule == null ? -1 : parentAsSubstituent.originalMolecule.indexOf(parentAsSubstituent.radical);
            parent.addSubstituent(ether, etherIndex);
            // Atoms of a substituent that is not a characteristic group are assigned to that
            // substituent within the parent.
            if (substituent.originalMolecule != null && !(substituent instanceof CharacteristicGroup)) {
                for (MolAtom a : substituent.originalMolecule.getAtomArray()) {
                    parent.makeOwner(a, substituent);
                }
            }
            return parent;
        }
        return null;
    }

    /**
     * With a descending loop and a strict comparison, ties in ParentFinder.atomSeniority go to the
     * highest index, and an empty chain gives -1.
     */
    static int seniorAtom(MolAtom[] chain) {
        long best = Long.MIN_VALUE;
        int res = -1;
        for (int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            long value = ParentFinder.atomSeniority(a);
            if (value > best) {
                best = value;
                res = i;
            }
        }
        return res;
    }

    /**
     * Centres on the radical, or on the senior atom when there is none, and throws if the radical
     * is missing from the chain. A chain mixing elements with fewer than four heteroatom units, or
     * holding an atom of atomic number 1 or above 109, is cut to the centre's like-element run,
     * reversed. Example: elements 6,6,8,6 with the radical at index 1 give [chain[1], chain[0]].
     */
    MolAtom[] seniorPart(MolAtom[] chain) {
        int centerIndex;
        if (radical == null) {
            centerIndex = seniorAtom(chain);
        } else {
            centerIndex = Util.indexOf(radical, chain);
        }
        if (centerIndex == -1) {
            throw new IUPACNamer.Failure("Radical not found in chain");
        }
        MolAtom center = chain[centerIndex];
        if (center.getAtno() == 135) {
            return new MolAtom[] { center };
        }
        boolean homogeneous = true;
        boolean cannotUseReplacement = false;
        int heteroUnits = 0;
        int lastAtom = -1;
        for (int i = chain.length; --i >= 0;) {
            MolAtom a = chain[i];
            int atno = a.getAtno();
            // Consecutive equal heteroatoms count as one unit, and each change of heteroatom
            // element starts a new unit.
            if (atno != 6 && atno != lastAtom) {
                heteroUnits++;
            }
            lastAtom = atno;
            homogeneous &= a.getAtno() == center.getAtno();
            if (atno == 1 || atno > 109) {
                cannotUseReplacement = true;
            }
        }
        if ((!homogeneous && heteroUnits < 4) || cannotUseReplacement) {
            int start;
            for (start = centerIndex; start > 0 && chain[start - 1].getAtno() == chain[centerIndex].getAtno(); start--) {
                ;
            }
            int end;
            for (end = centerIndex; end < chain.length - 1 && chain[end + 1].getAtno() == chain[centerIndex].getAtno(); end++) {
                ;
            }
            MolAtom[] res = new MolAtom[end - start + 1];
            for (int i = res.length; --i >= 0;) {
                res[i] = chain[end - i];
            }
            return res;
        }
        return chain;
    }

    /**
     * Leading run of atoms sharing the first atom's element, kept in order; an atom of atomic
     * number 135 stands alone. Example: elements 8,8,6 give the first two atoms.
     */
    MolAtom[] homogeneousPart(MolAtom[] chain) {
        if (chain[0].getAtno() == 135) {
            return new MolAtom[] { chain[0] };
        }
        int end;
        for (end = 0; end < chain.length - 1 && chain[end + 1].getAtno() == chain[0].getAtno(); end++) {
            ;
        }
        MolAtom[] res = new MolAtom[end + 1];
        for (int i = res.length; --i >= 0;) {
            res[i] = chain[i];
        }
        return res;
    }

    /**
     * Every atom not marked -1 that has at most one bond in m, which includes an isolated atom.
     */
    MolAtom[] findEnds() {
        ArrayList res = new ArrayList();
        for (int i = m.getAtomCount(); --i >= 0;) {
            if (marker[i] == -1) {
                continue;
            }
            MolAtom a = m.getAtom(i);
            if (a.getBondCount() <= 1) {
                res.add(a);
            }
        }
        return (MolAtom[]) res.toArray(new MolAtom[res.size()]);
    }

    /**
     * Leaves of the radical's subtree, walking away from from. Any negative marker blocks the
     * walk, and the radical itself is returned when it has no open neighbour.
     */
    MolAtom[] findEnds(MolAtom from) {
        ArrayList ends = new ArrayList();
        findEnds(radical, from, ends);
        return (MolAtom[]) ends.toArray(new MolAtom[ends.size()]);
    }

    void findEnds(MolAtom a, MolAtom from, ArrayList ends) {
        boolean couldContinue = false;
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom neighbour = a.getLigand(i);
            if (neighbour == from || marker[m.indexOf(neighbour)] < 0) {
                continue;
            }
            couldContinue = true;
            findEnds(neighbour, a, ends);
        }
        if (!couldContinue) {
            ends.add(a);
        }
    }

    /**
     * A candidate that did not become a Chain is returned as is, checking from the highest index
     * down. Otherwise the lowest under ChainComparator wins, with ties settled by
     * Util.randomBoolean.
     */
    Part bestChain(Part[] chains) {
        for (int i = chains.length; --i >= 0;) {
            if (!(chains[i] instanceof Chain)) {
                return chains[i];
            }
        }
        Chain best = (Chain) chains[0];
        for (int i = chains.length; --i >= 1;) {
            int diff = ChainComparator.compare((Chain) chains[i], best);
            if (diff < 0 || (diff == 0 && Util.randomBoolean())) {
                best = (Chain) chains[i];
            }
        }
        return best;
    }

    /**
     * atom can form a single-atom group on neighbour only if their elements differ. Single bonds
     * use SimpleGroup.isGroup, double bonds use isGroup2, and any other bond type gives false.
     */
    boolean isSingleAtomGroup(MolAtom atom, MolAtom neighbour) {
        int atno = atom.getAtno();
        if (atno == neighbour.getAtno()) {
            return false;
        }
        switch (atom.getBondTo(neighbour).getType()) {
            case 1:
                return SimpleGroup.isGroup(atom);
            case 2:
                return SimpleGroup.isGroup2(atom);
            case 3:
                return false;
        }
        return false;
    }

    /**
     * Drops the first atom, unless it is the radical, and the last atom when each forms a
     * single-atom group with its chain neighbour. A one-atom chain, or a two-atom chain where both
     * ends would go, is returned unchanged. Example: length 3 with both ends removable leaves the
     * middle atom.
     */
    MolAtom[] removeGroups(MolAtom[] chain, int len) {
        if (len == 1) {
            return chain;
        }
        int start = 0;
        int end = len;
        MolAtom atom = chain[0];
        if ((atom != radical) && canRemoveGroup(atom, chain[1])) {
            start++;
        }
        atom = chain[len - 1];
        if (canRemoveGroup(atom, chain[len - 2])) {
            end--;
        }
        if (start == 0 && end == len) {
            return chain;
        }
        if (start == end) {
            return chain;
        }
        MolAtom[] res = new MolAtom[end - start];
        System.arraycopy(chain, start, res, 0, end - start);
        return res;
    }

    private boolean canRemoveGroup(MolAtom atom, MolAtom neighbour) {
        if (atom == radical) {
            return false;
        }
        global(atom);
        if (isSingleAtomGroup(atom, neighbour)) {
            return true;
        }
        return false;
    }

    /**
     * matches, groupRoots and groupStarts are parallel, so entry i of each describes the same
     * match; a negative root means the match has none.
     */
    ArrayList matches = new ArrayList();

    IntVector groupRoots = new IntVector();

    IntVector groupStarts = new IntVector();

    GroupMatch match(int index) {
        return (GroupMatch) matches.get(index);
    }

    /**
     * Index of the match containing the radical nitrogen at a non-start position, or -1; that
     * match is named from its root with start and radical swapped.
     */
    int turnedGroup = -1;

    private static final boolean dbg = false;

    /**
     * The first pass runs from the last matched atom to the start (query index 0). It rejects a
     * match if any atom is already claimed or fails a dictionary check. The second pass claims
     * atoms by marking them -1 and records substituents, and the root and start are stored
     * alongside the match.
     */
    void findGroups() {
        GroupSearch s = new GroupSearch(m);
        l1: while (s.findNext()) {
            GroupDictionary.Structure match = s.getMatch().cloneIfNeeded(m);
            int root = s.getMatchRoot();
            int[] groupAtoms = s.getMatchedAtoms();
            Molecule query = s.getQuery();
            ArrayList groupSubstituentRoots = new ArrayList();
            boolean startMustBeBondedToCarbon = false;
            for (int i = groupAtoms.length; --i >= 0;) {
                int atom = groupAtoms[i];
                // An atom claimed by an earlier match, or excluded as root, cannot join another
                // match.
                if (marker[atom] == -1) {
                    continue l1;
                }
                MolAtom localMatched = m.getAtom(atom);
                MolAtom queryAtom = query.getAtom(i);
                MolAtom matched = global(localMatched);
                if (matched == null) {
                    matched = localMatched;
                }
                if (localMatched == radical && !match.checkRadical(matched, queryAtom)) {
                    continue l1;
                }
                if (!match.checkMatchedAtom(matched, queryAtom)) {
                    continue l1;
                }
                // Set earlier in this descending loop when the radical nitrogen is the last query
                // atom. The start atom must then be bonded to carbon unless it has no extra bonds,
                // and its remaining checks are skipped.
                if (i == 0 && startMustBeBondedToCarbon) {
                    if (!isBondedToCarbon(queryAtom, matched)) {
                        continue l1;
                    }
                    continue;
                } else if (i == 0 && radical != null && root >= 0) {
                    MolBond rootBond = m.getAtom(root).getBondTo(localMatched);
                    if (rootBond != null && match.rootBond > 0 && match.rootBond != rootBond.getType()) {
                        continue l1;
                    }
                }
                // Start atoms skip the substitution check unless the group requires all
                // substitutions to be checked.
                if (i == 0 && !match.checkAllSubstitutions()) {
                    continue;
                }
                // A radical nitrogen may only be the last query atom, must not match a query atom
                // of atomic number 131, and needs a single root bond.
                if (localMatched == radical && localMatched.getAtno() == 7) {
                    if (i != groupAtoms.length - 1 || queryAtom.getAtno() == 131) {
                        continue l1;
                    } else {
                        MolBond bondToRoot = getRootBond();
                        if (bondToRoot != null && bondToRoot.getType() != 1) {
                            continue l1;
                        } else {
                            startMustBeBondedToCarbon = true;
                        }
                    }
                }
                // Extra bonds on an atom matched by a concrete query atom must be allowed by
                // checkSubstitutedAtom.
                if (queryAtom.getAtno() != 131) {
                    if (matched.getBondCount() != queryAtom.getBondCount()) {
                        if (!match.checkSubstitutedAtom(matched, queryAtom, m, groupAtoms)) {
                            continue l1;
                        }
                    }
                }
            }
            if (!match.isAcceptable()) {
                continue;
            }
            for (int i = groupAtoms.length; --i >= 0;) {
                int atom = groupAtoms[i];
                boolean mark = true;
                // The start atom of a carbon-absorbing group stays unclaimed, so it can still lie
                // on a chain.
                if (i == 0) {
                    if (match.eatCarbon) {
                        mark = false;
                    }
                } else {
                    MolAtom localMatched = m.getAtom(atom);
                    MolAtom queryAtom = query.getAtom(i);
                    MolAtom matched = global(localMatched);
                    if (matched == null) {
                        matched = localMatched;
                    }
                    // The match becomes the turned group at the index it is about to take, and the
                    // fragment is treated as having no radical from here on.
                    if (localMatched == radical && localMatched.getAtno() == 7) {
                        turnedGroup = matches.size();
                        radical = null;
                    }
                    if (queryAtom.getAtno() == 131) {
                        incompleteMatch = true;
                        mark = false;
                    } else if (matched.getBondCount() != queryAtom.getBondCount()) {
                        findSubstituents(groupAtoms, groupSubstituentRoots, atom, localMatched, match.canHaveSubstituents());
                    }
                }
                if (mark) {
                    marker[atom] = -1;
                }
            }
            // The first group sets the root's marker to bond count + 1. Each group subtracts the
            // bonds it uses: the start query atom's bond count if it absorbs carbon, else 1. At 2
            // or below the root has at most one bond left and becomes a chain end. Example: a
            // 3-bond root with two groups goes 4, 3, 2 and is added on the second.
            if (root >= 0 && marker[root] >= 0) {
                if (marker[root] == 0) {
                    marker[root] = (m.getAtom(root).getBondCount() + 1);
                }
                int connections;
                if (match.eatCarbon) {
                    connections = query.getAtom(0).getBondCount();
                } else {
                    connections = 1;
                }
                marker[root] -= connections;
                if (marker[root] <= 2) {
                    additionalEnds.add(root);
                }
            }
            GroupMatch m = new GroupMatch(match, groupAtoms, groupSubstituentRoots);
            matches.add(m);
            groupRoots.add(root);
            groupStarts.add(s.getMatchStart());
        }
        // The limit is checked once all matches have been recorded.
        if (groupRoots.size() > 50) {
            throw new IUPACNamer.UnsupportedError("Structure is too large to be named");
        }
    }

    /**
     * True when the matched atom has no bonds beyond the query atom's, or when any of its
     * neighbours is carbon.
     */
    private boolean isBondedToCarbon(MolAtom queryAtom, MolAtom matched) {
        if (matched.getBondCount() == queryAtom.getBondCount()) {
            return true;
        }
        for (int j = matched.getBondCount(); --j >= 0;) {
            MolAtom a = matched.getLigand(j);
            if (a.getAtno() == 6) {
                return true;
            }
        }
        return false;
    }

    // Records the matched atom, its outside neighbours, then a null separator.
    private void findSubstituents(int[] groupAtoms, ArrayList groupSubstituentRoots, int atom, MolAtom localMatched, boolean canHaveSubstituents) {
        // Groups that accept substituents collect roots for naming in group; for others, the
        // matched atom and every chain hanging from it are excluded.
        if (canHaveSubstituents) {
            groupSubstituentRoots.add(localMatched);
        } else {
            marker[m.indexOf(localMatched)] = -1;
        }
        for (int n = localMatched.getBondCount(); --n >= 0;) {
            MolAtom neighbour = localMatched.getLigand(n);
            // The root and atoms inside the match are not substituents.
            if (neighbour == root || Util.indexOf(m.indexOf(neighbour), groupAtoms) != -1) {
                continue;
            }
            if (canHaveSubstituents) {
                groupSubstituentRoots.add(neighbour);
            } else {
                markChain(neighbour);
            }
        }
        if (!canHaveSubstituents) {
            return;
        }
        groupSubstituentRoots.add(null);
        // Links the substituted atom to the group's first matched atom for Chain.create.
        substituentRootGroupRoot[atom] = groupAtoms[0];
    }

    /**
     * Excludes the atom and everything reachable through atoms not yet negative; stopping at
     * negative markers ends the walk at the group and prevents revisiting.
     */
    private void markChain(MolAtom atom) {
        int idx = m.indexOf(atom);
        if (marker[idx] < 0) {
            return;
        }
        marker[idx] = -1;
        for (int i = atom.getBondCount(); --i >= 0;) {
            markChain(atom.getLigand(i));
        }
    }

    /**
     * Joins the chain's atom symbols with their SubmoleculeBuilder indexes using '-', and writes
     * null for empty slots.
     */
    private String debugPrintChainIndexes(MolAtom[] chain) {
        StringBuilder res = new StringBuilder();
        for (int j = 0; j < chain.length; j++) {
            MolAtom a = chain[j];
            if (j > 0) {
                res.append('-');
            }
            if (a == null) {
                res.append("null");
            } else {
                res.append(a.getSymbol());
                int index = SubmoleculeBuilder.indexOf(chain[j]);
                res.append("(").append(index).append(")");
            }
        }
        return res.toString();
    }
}
