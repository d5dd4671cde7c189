/*
 * Builds an acid anhydride from exactly one acid substituent and adopts that acid's molecule as
 * its own. Atoms tagged "ester" mark the acid oxygens. With two of them, the two oxygens are
 * merged into one bridge. With one, the molecule is doubled by fusing in a copy of itself, and the
 * copy's oxygen is merged with the original.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhyride extends Str {

    public Anhyride() {
        name = "anhydride";
    }

    @Override
    public Molecule createParentMolecule() {
        return Util.newMolecule();
    }

    @Override
    public void generate() {
        if (substituents.size() != 1) {
            throw new RuntimeException();
        }
        if (suffixCount() != 0) {
            throw new RuntimeException("Suffix to anhydride");
        }
        Str acid = substituents.get(0);
        // The acid is absorbed into this token, so the substituent list is dropped once it has
        // been read.
        substituents = null;
        Molecule acidM = acid.getMol();
        setMol(acidM);
        acid.getLocantMap();
        MolAtom o1 = null;
        MolAtom o2 = null;
        for (MolAtom a : acidM.getAtomArray()) {
            if (hasKeyword(a, "ester")) {
                if (o1 == null) {
                    o1 = a;
                } else if (o2 == null) {
                    o2 = a;
                } else {
                    throw new RuntimeException("Too many acids in anhydride");
                }
            }
        }
        if (o2 != null) {
            mergeAtoms(o1, o2);
        } else { //one acid (cyclic dianhydride)
            // The pivot tag lets the copy's oxygen be found after fusing; the original is skipped
            // by identity.
            String key = "anhydride pivot";
            addLocant(o1, key);
            acidM.fuse(acidM.cloneMolecule());
            for (MolAtom a : acidM.getAtomArray()) {
                if (hasKeyword(a, key) && a != o1) {
                    mergeAtoms(a, o1);
                    break;
                }
            }
        }
    }


}
