/*
 * Names a halogen substituent from its element prefix with each 'a' replaced by 'o', adds isotope
 * marking, and reports maximum parent seniority.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

class Halogen extends Part {
    MolAtom atom;

    Halogen(MolAtom root, MolAtom atom) {
        super(root);
        this.atom = atom;
    }

    String getName() {
        return SimpleGroup.printIsotope(atom, Chem.aPrefixForAtom(atom.getAtno()).replace('a', 'o'));
    }

    int parentSeniority() {
        return Integer.MAX_VALUE;
    }
}
