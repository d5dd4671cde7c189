/*
 * Bridge prefix (epi) that links pairs of parent atoms through a bridge group. The bridge molecule
 * comes from its single substituent, which is removed from the list when used. On connection the
 * locants are turned into atom pairs. For each pair, a fresh copy of the bridge is fused into the
 * parent and its first atom is bonded to both atoms of the pair.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class BridgeStr extends Str {

    /**
     * Number of bridges; -1 means none was given and is treated as 1.
     */
    public int multiplier;

    public BridgeStr() {
        name = "epi";
    }

    @Override
    public Molecule getCompleteStructureClear() {
        throw new RuntimeException("Bridge cannot be the parent");
    }

    @Override
    public Molecule createParentMolecule() {
        if (substituents != null && substituents.size() == 1) {
            return substituents.remove(0).createParentMolecule();
        } else {
            return null;
        }
    }

    @Override
    public void connectToParent(Str parent) {
        MolAtom[] roots = getRoots(parent);
        if (multiplier == -1) {
            multiplier = 1;
        }
        // Each bridge needs two roots, so multiplier 2 requires 4 roots, used as pairs 0-1 and
        // 2-3.
        if (roots.length != multiplier * 2) {
            throw new RuntimeException("Epi: " + roots.length + " locants for " + multiplier + " multiplicity");
        }
        Molecule bridgeMbase = getMol();
        for (int i = 0; i < roots.length; i += 2) {
            // A new clone for each pair keeps the bridge atoms of separate bridges distinct.
            Molecule bridgeM = bridgeMbase.cloneMolecule();
            fuseCleared(parent.getMol(), bridgeM);
            // Atom 0 of the fused copy is bonded to both roots; a radical value of 6 on it is
            // cleared first.
            MolAtom radical = bridgeM.getAtom(0);
            if (radical.getRadical() == 6) {
                radical.setRadical(0);
            }
            MolAtom root1 = roots[i];
            MolAtom root2 = roots[i + 1];
            if (root1 == root2) {
                throw new RuntimeException("Bridge targets same atom twice");
            }
            parent.addBond(root1, radical, 1, this);
            parent.addBond(root2, radical, 1, this);
            //epoxy: reducing the double bond; episulphide similar
            if (roots.length == 2) {
                MolBond b = root1.getBondTo(root2);
                if (b != null && b.getType() == 2) {
                    b.setType(1);
                }
            }
        }
    }

    private MolAtom[] getRoots(Str parent) {
        // Type 3 lists hold complex locants, each supplying one pair. Any other list goes to
        // getAllAtoms with a count of 2.
        if (locantsBefore != null && locantsBefore.getLocantListType() == 3) {
            MolAtom[] res = new MolAtom[locantsBefore.size() * 2];
            int n = 0;
            for (Locant loc : locantsBefore.getLocantsList()) {
                ComplexLocant l = (ComplexLocant) loc;
                res[n++] = parent.getAtom(l.getFirstLocant());
                res[n++] = parent.getAtom(l.getSecondLocant());
            }
            return res;
        }
        return parent.getAllAtoms(locantsBefore, 2);
    }

    @Override
    public boolean hasLocant(Locant l, boolean strictGreek) {
        return false;
    }

}
