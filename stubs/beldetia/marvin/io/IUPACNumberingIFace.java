// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import beldetia.struc.Molecule;

/** Numbers the atoms of a molecule the IUPAC way. */
public interface IUPACNumberingIFace {
    /** Stores the locants on the atoms (as aliases when {@code asAlias}); false if the molecule cannot be numbered. */
    boolean numberMolecule(Molecule m, boolean asAlias);

    /** @return the locant of each atom, by atom index */
    String[] numberMolecule(Molecule m);
}
