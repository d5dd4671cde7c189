/*
 * A heteroatom token that replaces each atom at its connection points on the parent with itself.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

/**
 * Representation of a parsed replacement heteroatom
 *
 */
public class ReplacementAtomStr extends HeteroAtomStr {

    public ReplacementAtomStr(String name, int atno, int charge) {
        super(name, atno, charge);
    }

    public void connectToParent(Str parent) {
        // A one-atom parent is rejected unless it is "meth", since there the replacement carries
        // no locant.
        if (parent.getNumParentAtoms() == 1 && !parent.is("meth")) {
            throw new RuntimeException("Replacement without locant: " + this);
        }
        MolAtom[] connectionPoints = parent.getConnectionPoints(this);
        for (MolAtom connectionPoint : connectionPoints) {
            changeAtom(connectionPoint, this);
        }
    }
}
