/*
 * A structure token for the word "substituted". Its parent molecule is a single R-group
 * placeholder atom, and it refuses to act as the parent of a name.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.N2S;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class SubstitutedStr extends Str {
    SubstitutedStr() {
        super("substituted");
    }

    public Molecule createParentMolecule() {
        if (getParent() == null) {
            throw new RuntimeException("'substituted' cannot be parent");
        }
        Molecule m = new Molecule();
        MolAtom rAtom = new MolAtom(134);
        // The shared counter is incremented before use, so each placeholder gets a new R-group
        // number.
        rAtom.setRgroup(++N2S.getState().substitutedGroupUID);
        m.add(rAtom);
        return m;
    }

    public void connectToParent(Str parent) {
        // In data-mining mode, a space-separated "substituted" with no locant is rejected instead
        // of being attached.
        if (isSpaceSeparated() && !hasLocant() && N2S.getOptions().dataMining) {
            throw new RuntimeException("'substituted' ignored when a separate word");
        }

        super.connectToParent(parent);
    }
}
