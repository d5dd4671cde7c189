// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats;

import beldetia.struc.Molecule;

import java.io.IOException;

/** Reads molecules one by one. */
public interface MoleculeImporterIface {
    /** @return the next molecule, null at the end */
    Molecule read() throws IOException;

    void close() throws IOException;
}
