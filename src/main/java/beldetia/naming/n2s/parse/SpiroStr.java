package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

import java.util.ArrayList;

abstract class SpiroStr extends Str {
    /** The structures we merged. */
    protected ArrayList<Str> structures;

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
        if (l == null) {
            return null;
        }
        // The locant's parent value is a 0-based index into the merged structures, and must be
        // below their count.
        Str s = structures.get(l.getParent());
        // The lookup inside that structure uses the locant with parent 0.
        return s.getAtom(noPrimes(l), strictGreek, testing, forPart);
    }

    /**
     * Returns a new locant with zero parent value.
     */
    public static Locant noPrimes(Locant l) {
        Locant res = l.clone();
        res.setParent(0);
        return res;
    }

    /**
     * Merges two spiro atoms, then turns double and aromatic bonds of atom2
     * into single bonds if atom2 has a valence error.
     * @param atom1 the first atom to merge
     * @param atom2 the second atom to merge
     */
    void mergeSpiroAtoms(MolAtom atom1, MolAtom atom2) {
        mergeAtoms(atom1, atom2);
        // Only atom2's valence is checked; all its double and aromatic bonds are downgraded, not
        // just as many as needed.
        if (Util.hasValenceError(atom2)) {
            for (MolBond b : atom2.getBondArray()) {
                if (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.AROMATIC) {
                    b.setType(MolBond.SINGLE);
                }
            }
        }
    }
}
