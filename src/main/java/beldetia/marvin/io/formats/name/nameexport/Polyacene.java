/*
 * Recognizes a linear chain of at least four six-membered rings, optionally with one central bend,
 * and names it by ring count with an acene or aphene ending. create returns null when the ring
 * system does not fit. Otherwise it keeps the linear ring order, which recognize later passes back
 * to the ring system to get candidate numberings.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

class Polyacene extends SpecialFusedRingSystem {

    int[] ringOrder;

    boolean polyaphene;

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[][] rings = rs.getRings();
        int nrings = rings.length;
        if (nrings<4)
            return null;
        for (int i=rings.length; --i>=0; )
            if (rings[i].length!=6)
                return null;
        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder==null)
            return null;
        boolean polyaphene = false;
        // a single bend is allowed only in the middle of the chain (polyaphene)
        for (int index=nrings; --index>=2; ) {
            if (!rs.straight(ringOrder[index-2], ringOrder[index-1], ringOrder[index])) {
                if (polyaphene)
                    return null;
                if (index==1+nrings/2 || index==1+(nrings-1)/2)
                    polyaphene = true;
                else
                    return null;
            }
        }
        return new Polyacene(m, atomIndexMap, rs, ringOrder, polyaphene);
    }

    private Polyacene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, boolean polyaphene) {
        super(m, atomIndexMap, rs);
        this.ringOrder = ringOrder;
        this.polyaphene = polyaphene;
    }

    @Override
    boolean maximizeFusions() {
        return polyaphene;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        StringBuffer res = new StringBuffer();
        res.append(Chem.greek(originalMolecule.getSSSR().length));
        Util.appendRemovingVowel(polyaphene ? "aphene" : "acene", res);
        return res.toString();
    }

    @Override
    int[][][] recognize() {
        int[][] numberings = rs.linearFusedNumberings(ringOrder, originalMolecule.getAtomCount());
        // Holds at most four candidates. Slots beyond the numberings returned stay null, and each
        // pair leaves its first entry null.
        int[][][] res = new int[4][][];
        for (int i=numberings.length; --i>=0; )
            res[i] = new int[][] { null, numberings[i] };
        return res;
    }

}
