/*
 * Stands in for optical structure recognition by returning fixed results chosen by
 * options.enableMockOSR: null for Null, and for One a list holding one molecule parsed from an
 * embedded SDF record. The input file, options other than the mock setting, and dpi are not read,
 * so callers can run the recognition path without external tools.
 */
package beldetia.naming.document.osr;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.struc.Molecule;

import java.io.File;
import java.util.Arrays;
import java.util.List;

// Mock OSR returning fixed results instead of real structure recognition.
public class MockOSR {
    static final String dummyStructureSmiles = "C1C2CC3CC1C23";
    /**
     * An SDF record with 7 carbon atoms, 9 bonds, and data fields IMAGE.WIDTH, IMAGE.HEIGHT,
     * WIDTH, HEIGHT, X and Y; the coordinates are two-dimensional.
     */
    private static final String dummyStructureSDF =
            "\n" +
                    "  Mrv0541 08021416582D          \n" +
                    "\n" +
                    "  7  9  0  0  0  0            999 V2000\n" +
                    "    3.2042   -2.9980    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    2.4898   -3.4105    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    2.4898   -4.2355    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    3.2042   -4.6480    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    3.9187   -4.2355    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    3.9187   -3.4105    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "    3.2042   -3.8230    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n" +
                    "  1  2  1  0  0  0  0\n" +
                    "  1  6  1  0  0  0  0\n" +
                    "  2  3  1  0  0  0  0\n" +
                    "  3  4  1  0  0  0  0\n" +
                    "  4  5  1  0  0  0  0\n" +
                    "  5  6  1  0  0  0  0\n" +
                    "  1  7  1  0  0  0  0\n" +
                    "  3  7  1  0  0  0  0\n" +
                    "  7  5  1  0  0  0  0\n" +
                    "M  END\n" +
                    ">  <IMAGE.WIDTH>\n" +
                    "100\n" +
                    ">  <IMAGE.HEIGHT>\n" +
                    "100\n" +
                    ">  <WIDTH>\n" +
                    "50\n" +
                    ">  <HEIGHT>\n" +
                    "50\n" +
                    ">  <X>\n" +
                    "0\n" +
                    ">  <Y>\n" +
                    "0\n";
    /**
     * Parsed once in the static initialiser, and every One call returns this same list instance to
     * every caller.
     */
    static final List<Molecule> dummyStructures;
    static {
        try {
            dummyStructures = Arrays.asList(MolImporter.importMol(dummyStructureSDF, "sdf"));
        } catch (MolFormatException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Null makes process return null, and One makes it return the one-molecule list.
     */
    public static enum DesiredResult {
        Null, One
    }

    static List<Molecule> process(File imageFile, DocumentToStructureOptions options, int dpi) {
        switch (options.enableMockOSR) {
            case Null:return null;
            case One:return dummyStructures;
            // Reached only by a DesiredResult constant not handled above, which is reported with
            // its name.
            default:throw new RuntimeException("Unhandled case: "+options.enableMockOSR);
        }
    }
}
