// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import beldetia.struc.Molecule;

/** An export plug-in: opened once with its format string, then converts molecules one by one. */
public abstract class MolExportModule {
    /**
     * Prepares the module.
     * @param format the whole format string, e.g. {@code name:t,ascii}
     * @return a header to write before the molecules, or null
     */
    public abstract Object open(String format) throws MolExportException;

    /** @return the exported molecule, usually a String */
    public abstract Object convert(Molecule m) throws MolExportException;
}
