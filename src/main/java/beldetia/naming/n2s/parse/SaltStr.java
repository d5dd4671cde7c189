/*
 * Models a salt anion as a structure: a single atom named with "ide", charged -1 unless hydro,
 * that is never treated as a separate fragment.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

public class SaltStr extends Str {
    private String atom;
    private boolean hydro;

    public SaltStr(Str atom, boolean hydro) {
        // The name gets "ide" appended, and the given Str's value is kept as the element symbol.
        super(atom.getName() + "ide");
        this.atom = atom.getValue();
        this.hydro = hydro;
    }

    @Override
    public Str clone() {
        // No copy is made, so every clone shares this instance's state.
        return this;
    }
    String getAtom() {
        return atom;
    }

    public MolAtom getMolAtom() {
        return Util.newMolAtom(PeriodicSystem.findAtomicNumber(atom));
    }

    @Override
    public Molecule createParentMolecule() {
        Molecule m = Util.newMolecule();
        MolAtom a = getMolAtom();
        if (!hydro) {
            // The -1 charge is set before valenceCheck, so the check sees the charged atom.
            a.setCharge(-1);
        }
        m.add(a);
        a.valenceCheck();
        return m;
    }

    @Override
    public void connectToParent(Str parent) {
        // sulfide connects with a double bond and no charge
        if (is("sulfide")) {
            setRadicalBond(2);
            getParentMol().getAtom(0).setCharge(0);
        }
        super.connectToParent(parent);
    }

    @Override
    public boolean isSalt() {
        return true;
    }

    @Override
    public boolean isSeparateFragment() {
        return false;
    }

    public boolean hasHydro() {
        return this.hydro;
    }
}
