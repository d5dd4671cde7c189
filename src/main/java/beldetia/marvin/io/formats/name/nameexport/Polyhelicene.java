/*
 * Recognizes a linearly fused chain of at least six six-membered rings whose fusion bonds are
 * linked bond by bond along one rim, and names it from the ring count with a helicene ending.
 * create follows that rim from the first fusion to the last and records a start position and
 * direction for each terminal ring. recognize uses these to build two candidate numberings, one
 * from each end.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class Polyhelicene extends SpecialFusedRingSystem {

    int[] ringOrder;

    int numberingStart1, numberingStart2;
    int numberingDir1, numberingDir2;

    static SpecialFusedRingSystem create(Molecule m, int[] atomIndexMap, RingSystem rs) {
        int[] ringOrder = rs.getLinearFusedRings();
        if (ringOrder==null)
            return null;
        int nrings = ringOrder.length;
        if (nrings<6)
            return null;
        for (int r=ringOrder.length; --r>=0; )
            if (rs.getRing(r).length!=6)
                return null;
        int[] fusion0 = rs.getFusion(ringOrder[0], ringOrder[1]);
        int[] fusion = rs.getFusion(ringOrder[1], ringOrder[2]);
        // Tries either atom of the first fusion bond as the rim start; the chain fails if neither
        // is bonded to an atom of the next fusion.
        int firstAtom = fusion0[0];
        int atom = hasBond(m, firstAtom, fusion);
        if (atom==-1) {
            firstAtom = fusion0[1];
            atom = hasBond(m, firstAtom, fusion);
        }
        if (atom==-1)
            return null;
        // Each step requires an atom of the next fusion that is bonded to the previous rim atom.
        // After the loop, atom and fusion therefore belong to the last fusion bond, which the
        // end-ring lines below rely on.
        for (int i=2; i<ringOrder.length-1; i++) {
            fusion = rs.getFusion(ringOrder[i], ringOrder[i+1]);
            atom = hasBond(m, atom, fusion);
            if (atom==-1)
                return null;
        }
        int firstDir = getStartDir(rs.getRing(ringOrder[0]), firstAtom, fusion0);
        int lastDir = getStartDir(rs.getRing(ringOrder[nrings-1]), atom, fusion);
        int lastAtom = Util.indexOf(atom, rs.getRing(ringOrder[nrings-1]));
        firstAtom = Util.indexOf(firstAtom, rs.getRing(ringOrder[0]));
        // Steps one ring position away from the partner fusion atom, and adding 6 keeps the index
        // non-negative. For example, an atom at index 0 with its partner at 1 gives direction -1
        // and start (0-1+6)%6 = 5.
        firstAtom = ((firstAtom+firstDir)+6)%6;
        lastAtom = ((lastAtom+lastDir)+6)%6;
        return new Polyhelicene(m, atomIndexMap, rs, ringOrder, firstAtom, firstDir, lastAtom, lastDir);
    }

    /**
     * Returns the first atom of atoms2, scanning from the end, that shares a bond with atom1, or
     * -1 if none does.
     */
    static int hasBond(Molecule m, int atom1, int[] atoms2) {
        MolAtom a1 = m.getAtom(atom1);
        for (int i=atoms2.length; --i>=0; ) {
            int atom2 = atoms2[i];
            if (a1.getBondTo(m.getAtom(atom2))!=null)
                return atom2;
        }
        return -1;
    }

    static int getStartDir(int[] ring, int atom, int[] fusion) {
        int other = atom==fusion[0] ? fusion[1] : fusion[0];
        atom = Util.indexOf(atom, ring);
        other = Util.indexOf(other, ring);
        return atom-other;
    }

    private Polyhelicene(Molecule m, int[] atomIndexMap, RingSystem rs, int[] ringOrder, int numberingStart1, int numberingDir1, int numberingStart2, int numberingDir2) {
        super(m, atomIndexMap, rs);
        this.ringOrder = ringOrder;
        this.numberingStart1 = numberingStart1;
        this.numberingDir1 = numberingDir1;
        this.numberingStart2 = numberingStart2;
        this.numberingDir2 = numberingDir2;
    }

    @Override
    String nameDescriptor(int[] descriptor, int[] numbering, boolean saturatedBase, boolean omitSuffix) {
        return Chem.greek(ringOrder.length)+"helicene";
    }

    @Override
    int[][][] recognize() {
        int[][][] res = new int[2][2][originalMolecule.getAtomCount()];
        rs.fusedNumbering(ringOrder[0], numberingStart1, numberingDir1, res[0][1]);
        rs.fusedNumbering(ringOrder[ringOrder.length-1], numberingStart2, numberingDir2, res[1][1]);
        return res;
    }

}
