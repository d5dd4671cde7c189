package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Selection of the principal chain (P-44.1, P-44.3, P-44.4, P-45). A negative
 * result means that the first chain is senior.
 */
class ChainComparator {

    private ChainComparator() {
    }

    /**
     * Compares a candidate chain of an acyclic part with the current principal chain.
     * @param chain the candidate, its first len atoms
     * @param len the length of the candidate
     * @param principal the current principal chain
     * @param acyclic the acyclic part
     * @return &lt; 0 if the candidate is better, 0 if they are equivalent so far
     */
    static int compare(MolAtom[] chain, int len, MolAtom[] principal, Acyclic acyclic) {
        int[] seniority1 = null;
        int[] seniority2 = null;
        if (acyclic.radical == null) {
            // P-44.1.1: maximum number of principal characteristic groups
            seniority1 = suffixSeniority(chain, len, acyclic);
            seniority2 = suffixSeniority(principal, principal.length, acyclic);
            int diff = compareSuffixes(seniority1, seniority2);
            if (diff != 0) {
                return diff;
            }
        }
        MolAtom[] chain1 = withoutEatenEnds(chain, len, acyclic, seniority1);
        MolAtom[] chain2 = withoutEatenEnds(principal, principal.length, acyclic, seniority2);
        return compare(chain1, chain1.length, chain2, chain2.length);
    }

    /**
     * Returns the chain without the end carbons of groups that will not be
     * named with their carbon in the chain (see Chain#withoutEatenEnds).
     * @param seniority the suffix seniority of the chain, or null for a substituent
     */
    private static MolAtom[] withoutEatenEnds(MolAtom[] chain, int len, Acyclic acyclic, int[] seniority) {
        int start = 0;
        int end = len;
        if (len > 1 && isEatenEnd(chain[0], acyclic, seniority)) {
            start++;
        }
        if (end - start > 1 && isEatenEnd(chain[len - 1], acyclic, seniority)) {
            end--;
        }
        if (start == 0 && end == chain.length) {
            return chain;
        }
        return Arrays.copyOfRange(chain, start, end);
    }

    private static boolean isEatenEnd(MolAtom a, Acyclic acyclic, int[] seniority) {
        if (a == acyclic.radical) {
            return false;
        }
        int groupIndex = acyclic.groupStarts.indexOf(acyclic.m.indexOf(a));
        if (groupIndex < 0) {
            return false;
        }
        GroupDictionary.Structure group = acyclic.match(groupIndex).group;
        if (!group.eatCarbon) {
            return false;
        }
        if (seniority != null && group.suffixJuniority == seniority[0]) {
            return seniority[1] > 2;
        }
        return group.prefixName != null;
    }

    /**
     * Compares two chains by their atoms and bonds only.
     * @return &lt; 0 if the first one is senior
     */
    static int compare(MolAtom[] chain1, MolAtom[] chain2) {
        return compare(chain1, chain1.length, chain2, chain2.length);
    }

    /**
     * Compares two named chains: by their suffixes, their atoms and bonds,
     * their number of substituents, then by their locants.
     * @return &lt; 0 if the first one is senior
     */
    static int compare(Chain chain1, Chain chain2) {
        int diff = compareSuffixes(suffixSeniority(chain1.modifiers), suffixSeniority(chain2.modifiers));
        if (diff != 0) {
            return diff;
        }
        diff = compare(chain1.originalChain, chain2.originalChain);
        if (diff != 0) {
            return diff;
        }
        // P-45.2.1: maximum number of substituent prefixes
        diff = substituentCount(chain2) - substituentCount(chain1);
        if (diff != 0) {
            return diff;
        }
        return compareLocants(chain1, chain2);
    }

    private static int compare(MolAtom[] chain1, int len1, MolAtom[] chain2, int len2) {
        // P-44.3 (a): greater number of heteroatoms
        int[] heteros1 = heteroSeniorities(chain1, len1);
        int[] heteros2 = heteroSeniorities(chain2, len2);
        int diff = heteros2.length - heteros1.length;
        if (diff != 0) {
            return diff;
        }
        // P-44.3 (b): greater number of skeletal atoms
        diff = len2 - len1;
        if (diff != 0) {
            return diff;
        }
        // P-44.3 (c): greater number of the most senior heteroatoms
        for (int i = 0; i < heteros1.length; i++) {
            diff = heteros2[i] - heteros1[i];
            if (diff != 0) {
                return diff;
            }
        }
        // P-44.4.1.1: greater number of multiple bonds, then of double bonds
        int[] bonds1 = multipleBonds(chain1, len1);
        int[] bonds2 = multipleBonds(chain2, len2);
        diff = bonds2[0] + bonds2[1] - bonds1[0] - bonds1[1];
        if (diff != 0) {
            return diff;
        }
        return bonds2[0] - bonds1[0];
    }

    /**
     * Returns the seniorities of the heteroatoms of the chain in decreasing order.
     */
    private static int[] heteroSeniorities(MolAtom[] chain, int len) {
        int count = 0;
        int[] res = new int[len];
        for (int i = 0; i < len; i++) {
            int atno = chain[i].getAtno();
            if (atno != 6) {
                res[count++] = Chem.seniority(atno);
            }
        }
        res = Arrays.copyOf(res, count);
        Arrays.sort(res);
        for (int i = 0, j = count - 1; i < j; i++, j--) {
            int tmp = res[i];
            res[i] = res[j];
            res[j] = tmp;
        }
        return res;
    }

    /**
     * Returns the number of double and of triple bonds between consecutive atoms of the chain.
     */
    private static int[] multipleBonds(MolAtom[] chain, int len) {
        int[] res = new int[2];
        for (int i = 1; i < len; i++) {
            MolBond b = chain[i - 1].getBondTo(chain[i]);
            if (b == null) {
                b = SubmoleculeBuilder.originalAtom(chain[i - 1]).getBondTo(SubmoleculeBuilder.originalAtom(chain[i]));
            }
            if (b == null) {
                continue;
            }
            if (b.getType() == MolBond.DOUBLE) {
                res[0]++;
            } else if (b.getType() == MolBond.TRIPLE) {
                res[1]++;
            }
        }
        return res;
    }

    /**
     * The most senior suffix group on the chain: {juniority, count}.
     * One-atom groups (hydroxy, oxo, amino, ...) are not in the group
     * dictionary, so they are looked up on the neighbours of the chain.
     */
    private static int[] suffixSeniority(MolAtom[] chain, int len, Acyclic acyclic) {
        int[] res = acyclic.chainSeniority(chain, len);
        Molecule m = acyclic.m;
        // groups whose carbon is bonded to the chain: counted only if there are
        // more than two suffixes, which are then named with "carbo" suffixes
        int[] withNeighbours = res.clone();
        for (int i = 0; i < len; i++) {
            MolAtom a = chain[i];
            for (int n = a.getBondCount(); --n >= 0;) {
                MolAtom neighbour = a.getLigand(n);
                if (isInChain(neighbour, chain, len)) {
                    continue;
                }
                int groupIndex = acyclic.groupStarts.indexOf(m.indexOf(neighbour));
                if (groupIndex < 0 || !acyclic.match(groupIndex).group.eatCarbon) {
                    continue;
                }
                add(acyclic.match(groupIndex).group.suffixJuniority, withNeighbours);
            }
        }
        if (withNeighbours[1] > 2) {
            res = withNeighbours;
        }
        for (int i = 0; i < len; i++) {
            MolAtom a = chain[i];
            for (int n = a.getBondCount(); --n >= 0;) {
                MolAtom neighbour = a.getLigand(n);
                if (isInChain(neighbour, chain, len)) {
                    continue;
                }
                int index = m.indexOf(neighbour);
                if (index < 0 || acyclic.marker[index] < 0) {
                    continue; // the root or an atom of a group of the dictionary
                }
                int type = a.getBond(n).getType();
                if (!(type == MolBond.SINGLE && SimpleGroup.isGroup(neighbour)
                        || type == MolBond.DOUBLE && SimpleGroup.isGroup2(neighbour))) {
                    continue;
                }
                int juniority = SimpleGroup.create(a, neighbour).suffixJuniority();
                if (juniority <= 0) {
                    continue;
                }
                add(juniority / CharacteristicGroup.suffixJuniorityMultiplier, res);
            }
        }
        return res;
    }

    private static void add(int juniority, int[] seniority) {
        if (juniority <= 0) {
            return;
        }
        if (juniority < seniority[0]) {
            seniority[0] = juniority;
            seniority[1] = 1;
        } else if (juniority == seniority[0]) {
            seniority[1]++;
        }
    }

    private static int[] suffixSeniority(Modifiers modifiers) {
        if (modifiers.suffixGroups == null || modifiers.suffixGroups.isEmpty()) {
            return new int[] {Integer.MAX_VALUE, 0};
        }
        return new int[] {modifiers.suffixGroupsJuniority(), modifiers.suffixGroups.size()};
    }

    private static int compareSuffixes(int[] seniority1, int[] seniority2) {
        if (seniority1[0] != seniority2[0]) {
            return seniority1[0] < seniority2[0] ? -1 : 1;
        }
        return seniority2[1] - seniority1[1];
    }

    private static boolean isInChain(MolAtom a, MolAtom[] chain, int len) {
        for (int i = len; --i >= 0;) {
            if (chain[i] == a) {
                return true;
            }
        }
        return false;
    }

    private static int substituentCount(Chain c) {
        return c.modifiers.substituents == null ? 0 : c.modifiers.substituents.size();
    }

    /**
     * P-31.1.4: lowest locants for the free valence, the suffixes, the
     * multiple bonds, the double bonds, the prefixes, then for the prefix
     * cited first in alphanumerical order.
     */
    private static int compareLocants(Chain chain1, Chain chain2) {
        int[][] locants1 = locants(chain1);
        int[][] locants2 = locants(chain2);
        if (locants1 == null || locants2 == null) {
            return 0;
        }
        for (int i = 0; i < locants1.length; i++) {
            int diff = compareLocants(locants1[i], locants2[i]);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    private static int compareLocants(int[] locants1, int[] locants2) {
        int len = Math.min(locants1.length, locants2.length);
        for (int i = 0; i < len; i++) {
            int diff = locants1[i] - locants2[i];
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /**
     * Returns the sets of locants of the chain in its best numbering.
     */
    private static int[][] locants(Chain c) {
        int[][][] results = c.bestNumberings(true);
        if (results == null || results.length == 0 || results[0][1] == null) {
            return null;
        }
        int[] numbering = results[0][1];
        Modifiers mod = c.modifiers;

        int[] radical = new int[0];
        String ending = mod.getEnding();
        if (ending != null && ending.startsWith("yl") && mod.endingLocant >= 0 && mod.endingLocant < numbering.length) {
            radical = new int[] {numbering[mod.endingLocant]};
        }

        int[] suffixes = new int[0];
        if (mod.suffixLocants != null) {
            suffixes = sortedLocants(numbering, mod.suffixLocants);
        }

        int[] allBonds = bondLocants(numbering, mod, true);
        int[] doubleBonds = bondLocants(numbering, mod, false);

        int[] prefixes = new int[0];
        int[] cited = new int[0];
        if (mod.substituents != null) {
            ArrayList<Substituent> subs = new ArrayList<Substituent>(mod.substituents);
            int[] roots = Substituent.getSortedRoots(subs);
            cited = locatedRoots(numbering, roots);
            prefixes = cited.clone();
            Arrays.sort(prefixes);
        }
        return new int[][] {radical, suffixes, allBonds, doubleBonds, prefixes, cited};
    }

    private static int[] locatedRoots(int[] numbering, int[] roots) {
        int count = 0;
        int[] res = new int[roots.length];
        for (int i = 0; i < roots.length; i++) {
            int root = roots[i];
            if (root >= 0 && root < numbering.length) {
                res[count++] = numbering[root];
            }
        }
        return Arrays.copyOf(res, count);
    }

    private static int[] sortedLocants(int[] numbering, int[] atoms) {
        int[] res = locatedRoots(numbering, atoms);
        Arrays.sort(res);
        return res;
    }

    private static int[] bondLocants(int[] numbering, Modifiers mod, boolean triple) {
        int size = mod.bonds2.size() / 2 + (triple ? mod.bonds3.size() / 2 : 0);
        int[] res = new int[size];
        int n = 0;
        for (int i = 0; i + 1 < mod.bonds2.size(); i += 2) {
            res[n++] = Math.min(numbering[mod.bonds2.get(i)], numbering[mod.bonds2.get(i + 1)]);
        }
        if (triple) {
            for (int i = 0; i + 1 < mod.bonds3.size(); i += 2) {
                res[n++] = Math.min(numbering[mod.bonds3.get(i)], numbering[mod.bonds3.get(i + 1)]);
            }
        }
        Arrays.sort(res);
        return res;
    }
}
