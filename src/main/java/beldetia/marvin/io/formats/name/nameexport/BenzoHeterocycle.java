/*
 * Names a two-ring system made of a benzene ring fused to one heteroring of five or more members,
 * as "benzo" plus the heteroring's monocycle name. `create` checks the shape from the smallest set
 * of smallest rings. `recognize` then builds two candidate numberings, one starting from each side
 * of the fusion bond, and keeps whichever gives the lower heteroatom locants, or both if they tie.
 * `namePrefix` and `nameDescriptor` turn the chosen numbering into the name.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * A ring of at least five members, made of atoms that have a replacement prefix, fused to a
 * benzene ring.
 */
class BenzoHeterocycle extends SpecialFusedRingSystem {
    // the benzene ring members, ordered along the ring
    private int[] benzo;
    // the heteroring members, ordered along the ring
    private int[] hetero;

    static SimplePart create(Molecule m, int[] atomIndexMap) {
        int[][] sssr = m.getSSSR();
        // Exactly two rings are needed. One must be an all-carbon six-ring, and every member of
        // the other must have a replacement prefix; otherwise null is returned.
        if (sssr.length == 2) {
            int benzo = findBenzo(m, sssr);
            if (benzo == -1) return null;
            int[] other = sssr[1 - benzo];
            for (int i = other.length; --i >= 0;) {
                String hetero = Chem.aPrefixForAtom(m.getAtom(other[i]).getAtno(), true, false);
                if (hetero == null) return null;

            }
            if (other.length >= 5) {
                return new BenzoHeterocycle(m, atomIndexMap, sssr[benzo], other);
            }
        }
        return null;
    }

    /**
     * Returns the index of the first six-membered ring whose atoms are all carbon (atomic number
     * 6), or -1.
     */
    private static int findBenzo(Molecule m, int[][] rings) {
        for (int i = 0; i < rings.length; i++) {
            int[] ring = rings[i];
            if (ring.length == 6) {
                for (int a = 0; a < 6; a++) {
                    if (m.getAtom(ring[a]).getAtno() != 6) {
                        break;
                    } else if (a == 5) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    private BenzoHeterocycle(Molecule m, int[] atomIndexMap, int[] benzo, int[] hetero) {
        super(m, atomIndexMap, null);
        this.benzo = benzo;
        this.hetero = hetero;
    }

    @Override
    int[][][] recognize() {
        // `fusion1` becomes the heteroring index of the first benzene atom that both rings share.
        int fusion1 = -1;
        int len = hetero.length;
        for (int i = 0; i < 6; i++) {
            fusion1 = Util.indexOf(benzo[i], hetero);
            if (fusion1 != -1) {
                break;
            }
        }
        if (fusion1 == -1) {
            throw new IUPACNamer.Failure("Could not find fusion indexes");
        }
        // If the next heteroring atom is not shared, the shared pair must be the previous atom and
        // `fusion1`. Shifting back leaves `fusion1` and `fusion2` as consecutive heteroring
        // indices of the two fusion atoms.
        int fusion2 = (fusion1 + 1) % len;
        if (Util.indexOf(hetero[fusion2], benzo) == -1) {
            fusion2 = fusion1;
            fusion1 = (fusion2 + len - 1) % len;
        }

        int[] numbering1 = numbering(fusion1, false, false);
        int[] numbering2 = numbering(fusion2, true, false);
        HeteroAnalyser ha = new HeteroAnalyser(this);
        int[] descriptor1 = ha.heteroAtomLocations(numbering1, null);
        int[] descriptor2 = ha.heteroAtomLocations(numbering2, null);

        // The numbering is chosen by lower heteroatom locants, compared as sets first and then
        // point by point.
        int diff = compare(descriptor1, descriptor2);
        if (diff < 0) return new int[][][] {{descriptor1, numbering1}};
        else if (diff > 0) return new int[][][] {{descriptor2, numbering2}};

        // If neither numbering has heteroatom locants, the tie is kept and both are renumbered
        // with `startOnBenzene`.
        if (descriptor1.length == 0) {
            numbering1 = numbering(fusion1, false, true);
            numbering2 = numbering(fusion2, true, true);
        }
        return new int[][][] {
            {descriptor1, numbering1},
            {descriptor2, numbering2},
        };
    }

    /**
     * The walk leaves the fusion atom away from the other fusion atom and numbers the len-2
     * non-fusion heteroring atoms 1, 2 and so on. It then goes round the benzene ring starting at
     * the far fusion atom, away from the near one. For a five-membered heteroring this gives 1, 2,
     * 3, 3a, 4, 5, 6, 7, 7a.
     */
    private int[] numbering(int fusion, boolean right, boolean startOnBenzene) {
        int[] res = new int[originalMolecule.getAtomCount()];
        int len = hetero.length;
        int inc = right ? 1 : -1;
        int start = (fusion + len + inc) % len;
        int max = originalMolecule.getAtomCount() - 1;
        int n = 0, atom = -1;
        for (int i = 0;;i++) {
            atom = hetero[(start + i * inc + len) % len];
            // At i == len-2 the walk has reached the other fusion atom. That atom is left
            // unnumbered here and becomes the first 'a' position on the benzene ring.
            if (i == len - 2) break;
            res[atom] = startOnBenzene ? (max - ++n) : ++n;
        }
        int end = Util.indexOf(hetero[(start - inc + len) % len], benzo);
        start = Util.indexOf(atom, benzo);
        inc = ((start + 1) % 6 == end) ? -1 : 1;
        for (int i = 0; i < 6; i++) {
            char letter = 0;
            if (i == 0 || i == 5) {
                letter = 'a';
            } else {
                ++n;
            }

            // With `startOnBenzene` the stored value is `max` minus the counter, and 'a' positions
            // are moved down by one further step. Otherwise the counter is stored as is.
            int num = startOnBenzene ? (max - n) : n;
            if (startOnBenzene && letter == 'a') {
                num = (num == 1) ? (max - 1) : (num - 1);
            }
            res[benzo[(start + i * inc + 6) % 6]] = Util.locant(num, 0, letter, 0);
        }
        return res;
    }

    private int compare(int[] d1, int[] d2) {
        int diff = Util.setComparison(d1, d2);
        if (diff != 0) return diff;
        return Util.pointToPointComparison(d1, d2);
    }

    @Override
    void namePrefix(int[] descriptor, int[] numbering, boolean bracket, boolean global,
                    boolean printHeteros, boolean printLambdas, StringBuffer to) {
        // The descriptor passed in is ignored and recomputed from the numbering with `primes`.
        descriptor = new HeteroAnalyser(this).heteroAtomLocations(numbering, primes);
        HeteroAnalyser.printHeteroAtomLocations(descriptor, bracket, to);
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase,
                          boolean omitSuffix) {
        if (omitSuffix)
            throw new IUPACNamer.Failure("Unsupported");
        StringBuffer res = new StringBuffer("benzo");
        Util.appendRemovingVowel(Monocycle.getName(originalMolecule, numbering, false, true, true,
                                                   hetero.length),
                                 res);
        return res.toString();
    }

    @Override
    boolean ignoreHeteroAtoms() {
        return true;
    }
}
