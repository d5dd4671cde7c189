// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats;

import java.io.IOException;
import java.io.InputStream;

/** Makes the document-to-structure importer; the toolkit implements it and the host finds it by name. */
public interface D2SFactory {
    /** @param opts the d2s options (the text after {@code d2s:}), or null */
    MoleculeImporterIface createImporter(InputStream in, String opts) throws IOException;
}
