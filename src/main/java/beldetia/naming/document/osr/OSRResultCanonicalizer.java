package beldetia.naming.document.osr;

import beldetia.struc.Molecule;

/**
 * Brings the structures that the recognizers return to the form of the other
 * document hits: hydrogens implicit.
 */
class OSRResultCanonicalizer {

    static Molecule canonicalize(Molecule m) {
        m.implicitizeHydrogens(0);
        return m;
    }
}
