// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;

/** Finds the export module of a format. */
public final class MFileFormatUtil {
    private static final String NAME_EXPORT_MODULE = "beldetia.marvin.io.formats.name.nameexport.NameExportModule";

    private MFileFormatUtil() {
    }

    /**
     * @param fmt a format string, e.g. {@code name:t} or {@code cxsmiles:u}
     * @return a new module for the format; {@code name} is the toolkit's NameExportModule, the other formats
     *         are written by {@link MolExporter}. Call {@link MolExportModule#open} before converting.
     */
    public static MolExportModule createExportModule(String fmt) throws MolExportException {
        if (MolExporter.baseFormat(fmt).equals("name")) {
            try {
                return (MolExportModule) Class.forName(NAME_EXPORT_MODULE).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | LinkageError | ClassCastException e) {
                throw new MolExportException("The name export needs " + NAME_EXPORT_MODULE
                        + " (a MolExportModule), which cannot be loaded: " + e, e);
            }
        }
        return new HostedModule(fmt);
    }

    /** Exports through {@link MolExporter#exportToFormat}. */
    private static final class HostedModule extends MolExportModule {
        private String format;

        HostedModule(String fmt) {
            format = fmt;
        }

        @Override
        public Object open(String fmt) {
            if (fmt != null) {
                format = fmt;
            }
            return null;
        }

        @Override
        public Object convert(Molecule m) throws MolExportException {
            try {
                return MolExporter.exportToFormat(m, format);
            } catch (IOException e) {
                throw new MolExportException(e.getMessage(), e);
            }
        }
    }
}
