/*
 * Recognizes a central ring fused to every other ring, where each outer ring is six-membered with
 * only that one fusion and the central ring has two atoms per fusion. The name is a multiplier for
 * the outer ring count with a phenylene ending. recognize yields two numberings per outer ring.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

class Polyphenylene extends SpecialFusedRingSystem {

    int size;
    int center;

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        if (rings.length<3)
            return null;
        int center = 0;
        int[] centerRing = rings[center];
        int[][] fusions = rs.getFusions(center);
        // Ring 0 with a single fusion is treated as an outer ring, so the ring at fusions[0][0] is
        // tried as the center instead.
        if (fusions.length==1) {
            center = fusions[0][0];
            centerRing = rings[center];
            fusions = rs.getFusions(center);
        }
        if (fusions.length!=rings.length-1)
            return null;
        // For example, two outer rings require a four-membered center: 2 fusions times 2 = 4
        // atoms.
        if (fusions.length*2!=centerRing.length)
            return null;
        for (int r=rings.length; --r>=0; ) {
            if (r==center)
                continue;
            if (rings[r].length!=6)
                return null;
            if (rs.getFusions(r).length!=1)
                return null;
        }
        return new Polyphenylene(m, atomIndexMap, rs, fusions.length, center);
    }

    private Polyphenylene(Molecule m, int[] atomIndexMap, RingSystem rs, int size, int center) {
        super(m, atomIndexMap, rs);
        this.size = size;
        this.center = center;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        res.append(Chem.multiplier(size));
        Util.appendRemovingVowel("phenylene", res);
        return res.toString();
    }

    @Override
    int[][][] recognize() {
        int[][][] res = new int[2*size][2][originalMolecule.getAtomCount()];
        int n = 0;
        // Ring indexes run from size down to 0 because there are size+1 rings. Each outer ring
        // gets one numbering per direction, filling all 2*size slots.
        for (int i=size+1; --i>=0; ) {
            if (i==center)
                continue;
            rs.fusedNumberingFromNextFusionNeighbourAtom(i, 0, 1, res[n++][1]);
            rs.fusedNumberingFromNextFusionNeighbourAtom(i, -1, -1, res[n++][1]);
        }
        return res;
    }

}
