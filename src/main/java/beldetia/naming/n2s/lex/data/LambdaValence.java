/*
 * A lambda-convention locant that sets the valence of one atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class LambdaValence extends Locant {
    private final int valence;

    public LambdaValence(int valence) {
        this.valence = valence;
    }

    public MolAtom getAtom(Str s) {
        // This is always atom 0 of the parent molecule, not a locant-map lookup.
        return s.getParentMol().getAtom(0);
    }

    public boolean applyToParent(Str parent) {
        MolAtom a = parent.getAtom(this);
        applyTo(a);
        return true;
    }

    public void applyTo(MolAtom a) {
        applyTo(valence, a);
    }

    static void applyTo(int valence, MolAtom a) {
        // The charge is subtracted first: λ5 on an atom with charge +1 stores 4.
        a.setValenceProp(valence - a.getCharge());
    }

    public String toString() {
        return "λ" + valence;
    }
}
