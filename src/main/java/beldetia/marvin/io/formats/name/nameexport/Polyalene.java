/*
 * Recognizes exactly two fused rings of equal size other than six, rejecting five-membered pairs
 * when the molecule has hetero atoms, and names the system from that ring size with an alene
 * ending.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

class Polyalene extends SpecialFusedRingSystem {

    int size;

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        if (rings.length!=2)
            return null;
        if (rings[0].length!=rings[1].length)
            return null;
        int len = rings[0].length;
        if (len==6)
            return null;
        if (len==5 && HeteroAnalyser.hasHeteroAtoms(m))
            return null;
        return new Polyalene(m, atomIndexMap, rs, len);
    }

    private Polyalene(Molecule m, int[] atomIndexMap, RingSystem rs, int size) {
        super(m, atomIndexMap, rs);
        this.size = size;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        res.append(Chem.greek(size));
        Util.appendRemovingVowel("alene", res);
        return res.toString();
    }

    @Override
    int[][][] recognize() {
        // Both rings are numbered as a linear chain in index order 0 then 1. Up to four candidate
        // numberings fill the result, each as a pair whose first entry is null.
        int[][] numberings = rs.linearFusedNumberings(new int[] { 0, 1 }, originalMolecule.getAtomCount());
        int[][][] res = new int[4][][];
        for (int i=numberings.length; --i>=0; )
            res[i] = new int[][] { null, numberings[i] };
        return res;
    }

}
