// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes molecules one after the other in a format of {@link MolExporter}: one a line for SMILES and names,
 * SD records for {@code mol}/{@code sdf}, one MRV document holding all molecules for {@code mrv}.
 */
public class MoleculeWriter implements CloseableWriter<Molecule> {
    private final Writer out;
    private final String format;
    private final String base;
    private MolExportModule module;
    private boolean started;

    public MoleculeWriter(Writer out, String fmt) throws IOException {
        this.out = out;
        this.format = fmt;
        this.base = MolExporter.baseFormat(fmt);
        if (base.equals("name")) {
            try {
                module = MFileFormatUtil.createExportModule(fmt);
                module.open(fmt);
            } catch (MolExportException e) {
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    @Override
    public void write(Molecule m) throws IOException {
        switch (base) {
            case "mrv": case "cml":
                out.write(started ? "" : Mrv.HEADER);
                out.write(Mrv.write(m));
                break;
            case "mol": case "sdf": case "sd":
                out.write(Sdf.write(MolExporter.plain(m), true));
                break;
            default:
                out.write(MolExporter.export(m, format, module));
                out.write('\n');
        }
        started = true;
    }

    @Override
    public void close() throws IOException {
        if (base.equals("mrv") || base.equals("cml")) {
            out.write((started ? "" : Mrv.HEADER) + Mrv.FOOTER);
        }
        out.close();
    }
}
