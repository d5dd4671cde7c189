/*
 * Builds an unbranched carbon chain from a SMILES string with locant labels, and lets a lone
 * one-atom suffix bridge both ends of the chain.
 */
package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Polymethylene
 *
 */

public class PolyMethylene extends StructureToken {

    /**
     * For num 3 this yields "CCC |$loc2,3;2;1,loc1$|", so the first atom carries loc2 and the
     * highest number, and the last atom carries 1 and loc1.
     */
    public static Str create(String name, int num) {
        String struc = "";
        String locs = " |$loc2," + num;
        while (num-- > 0) {
            struc += "C";
            if (num > 0) {
                locs += ";" + num;
            }
        }
        locs += ",loc1$|";
        return new PolyMethylene(name, struc + locs);
    }

    private PolyMethylene(String name, String value) {
        super(name, value);
    }

    /**
     * Only a single suffix with no locant and multiplicity 1 qualifies; every other case goes
     * straight to super.connect.
     */
    public boolean connect(Suffix s) {
        if (suffixes.size() == 1 &&
            !s.hasLocant() &&
            s.getMultiplicity() == 1) {
            Molecule m = s.getCompleteStructure();
            if (m.getAtomCount() == 1) {
                MolAtom suffixAtom = m.getAtom(0);
                if (Chem.standardValence(suffixAtom.getAtno()) != 1) {
                    // Alkane-like connection
                    Molecule me = getParentMol();
                    MolAtom root1 = me.getAtom(0);
                    MolAtom root2 = me.getAtom(me.getAtomCount() - 1);
                    // Both chain ends bond to the one suffix atom, which closes a ring through it.
                    fuseCleared(me, m);
                    addBond(root1, suffixAtom, 1, s);
                    addBond(root2, suffixAtom, 1, s);
                    return false;
                } else {
                    s.setMultiplicity(2); // this will be an alkene
                }
            }
        }
        return super.connect(s);
    }
}
