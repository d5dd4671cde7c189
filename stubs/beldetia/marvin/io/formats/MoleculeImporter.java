// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/** Reads molecules from a file or stream; a facade over {@link MolImporter}. */
public class MoleculeImporter implements MoleculeImporterIface {
    private final MolImporter importer;

    public MoleculeImporter(File file) throws IOException {
        this(file, null);
    }

    /** @param fmt the format, null to detect it */
    public MoleculeImporter(File file, String fmt) throws IOException {
        importer = new MolImporter(file, fmt);
    }

    /** @param fmt the format, null to detect it; @param encoding the charset name, null for UTF-8 */
    public MoleculeImporter(InputStream in, String fmt, String encoding) throws IOException {
        importer = new MolImporter(in, fmt, encoding);
    }

    @Override
    public Molecule read() throws IOException {
        return importer.read();
    }

    @Override
    public void close() throws IOException {
        importer.close();
    }
}
