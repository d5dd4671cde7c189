// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.io.IOException;

/**
 * An import plug-in. The host calls {@link #setOptions}, then one of the {@code initMolImport} methods, then
 * {@link #readMol} on a {@link #createMol()} result until it returns false.
 */
public abstract class MolImportModule {
    /** @param opts the text after {@code format:}, or null */
    public void setOptions(String opts) {
    }

    /** Starts a line- or byte-based import from the stream. */
    public void initMolImport(MolInputStream is) throws IOException {
    }

    /** Starts an import of one record split off by a record reader. */
    public void initMolImport(MRecord record, String fileName) throws IOException {
    }

    /** @return true if {@link #readDocument} gives the molecules with their documents */
    public boolean isDocumentImporter() {
        return false;
    }

    /** @return the next document, null at the end */
    public MDocument readDocument(MDocument doc) throws IOException {
        return null;
    }

    /** Fills {@code m}, a {@link #createMol()} result; false at the end. */
    public abstract boolean readMol(Molecule m) throws MolFormatException, IOException;

    /** @return a new molecule for {@link #readMol} to fill */
    public Molecule createMol() {
        return new Molecule();
    }
}
