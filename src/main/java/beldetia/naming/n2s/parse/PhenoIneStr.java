/*
 * Builds a three-ring carbon skeleton from a labelled SMILES template and turns the atoms at
 * locants 5 and 10 into two heteroatoms in generate, before the superclass generate runs. create
 * takes one or two heteroatoms, and the private constructor decides which one goes to locant 5.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StructureToken;

/**
 * Pheno...ine ring system with heteroatoms at locants 5 and 10
 */
public class PhenoIneStr extends StructureToken {
    private HeteroAtomStr atom1;
    private HeteroAtomStr atom2;

    private static final String BASICSMILES = "c1c2ccccc2cc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|";

    public static PhenoIneStr create(HeteroAtomStr atom1, HeteroAtomStr atom2) {
        // With no second atom, both locants get the same element: create(N, null) puts nitrogen at
        // 5 and at 10.
        if (atom2 == null) {
            return new PhenoIneStr("PhenoIneStr(" + atom1 + ")",atom1, atom1);
        }
        return new PhenoIneStr("PhenoIneStr(" + atom1 + "," + atom2 + ")",
            atom1, atom2);
    }

    private PhenoIneStr(String name, HeteroAtomStr atom1, HeteroAtomStr atom2) {
        super(name, BASICSMILES);

        // Nitrogen (7) gets locant 5 ahead of phosphorus (15) or arsenic (33)
        if (atom2.getAtno() == 7 && (atom1.getAtno() == 15 || atom1.getAtno() == 33)) {
            // For example, create(P, N) stores N as atom1, so N lands at locant 5 and P at locant
            // 10.
            this.atom1 = atom2;
            this.atom2 = atom1;
        } else {
            this.atom1 = atom1;
            this.atom2 = atom2;
        }
    }


    public void generate() {
        changeAtom(getAtom(new SimpleLocant(5)), atom1.getAtno());
        changeAtom(getAtom(new SimpleLocant(10)), atom2.getAtno());
        super.generate();
    }
}
