package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.MoleculeImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

class MolconvertProcessImporter {

    /**
     * Runs molconvert as an external process on the document and imports its mrv output.
     *
     * @throws IOException if there was a failure to open input file, a failure of molconvert, or failure to create output file
     */
    static MoleculeImporterIface run(File molconvert, DocumentToStructureOptions d2sOptions, InputStream fullDocument) throws IOException {
        File in = File.createTempFile("BeldeTia", "in");
        IO.writeBytes(IO.readBytes(fullDocument), in);

        File out = File.createTempFile("BeldeTia", "out");
        
        String structureFormat="mrv";
        System.err.println("WARNING: d2s options are ignored in this mode!"); // so cannot get more than mrv right now
        Process p = new ProcessBuilder(
            molconvert.getPath(), 
            "mrv", 
            in.getPath()+"{d2s}",
            "-o", out.getPath()
        ).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            String errors = new String(IO.readBytes(p.getErrorStream()));
            int exitCode = p.waitFor();
            if (exitCode != 0) {
                throw new IOException("molconvert failed: "+errors);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }

        return new MoleculeImporter(out, structureFormat);
    }
}
