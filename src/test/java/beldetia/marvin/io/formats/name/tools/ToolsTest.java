package beldetia.marvin.io.formats.name.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import static org.junit.jupiter.api.Assertions.*;

public class ToolsTest {
    /** Three SD records, the second one without a CAS field. */
    public static final String SDF = record("ethanol", "C", "O", "CAS", "64-17-5")
            + record("methanol", "C", "O", "NOTE", "wood alcohol")
            + record("acetonitrile", "C", "N", "CAS", "75-05-8");

    /**
     * Builds one SD record: a two-atom molfile whose counts line says 2 atoms and 1 bond, matching
     * the two atom lines and the single bond below. One data field follows, and $$$$ ends the
     * record.
     */
    static String record(String name, String a1, String a2, String field, String value) {
        return name + "\n  test\n\n"
                + "  2  1  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.0000 " + a1 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.5000    0.0000    0.0000 " + a2 + "   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\nM  END\n> <" + field + ">\n" + value + "\n\n$$$$\n";
    }

    public interface Job {
        void run() throws Exception;
    }

    /**
     * Runs the job with System.out swapped for a UTF-8 buffer and returns what it printed. The old
     * stream is put back in finally, so a failing job does not leave later tests printing into the
     * buffer. System.out is shared by the whole process, so tests that run at the same time would
     * see each other's output.
     */
    public static String output(Job job) throws Exception {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            job.run();
        } finally {
            System.setOut(saved);
        }
        return out.toString("UTF-8");
    }

    public static Path write(Path dir, String name, String text) throws IOException {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void grepSdfPrintsTheMatchingRecordsOrRecordN(@TempDir Path dir) throws Exception {
        String file = write(dir, "in.sdf", SDF).toString();
        String hits = output(() -> GrepSDF.main(new String[] {"75-.*", file}));
        assertTrue(hits.contains("acetonitrile\n"));
        assertFalse(hits.contains("ethanol"));
        // Splitting on the M  END line gives one more piece than there are records, so one record
        // gives 2 pieces.
        assertEquals(1, hits.split("M  END").length - 1);

        // -n picks the record by its position, counting from 1: 2 is methanol.
        String second = output(() -> GrepSDF.main(new String[] {"-n", "2", file}));
        assertTrue(second.contains("methanol\n") && second.contains("wood alcohol"));
        assertFalse(second.contains("acetonitrile"));
    }

    @Test
    void grepSdfReadsGzippedFilesAndFailsOnAMissingOne(@TempDir Path dir) throws Exception {
        Path gz = dir.resolve("in.sdf.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz.toFile()))) {
            out.write(SDF.getBytes(StandardCharsets.UTF_8));
        }
        String hits = output(() -> GrepSDF.main(new String[] {"wood.*", gz.toString()}));
        // The record may or may not be the first thing printed; either way it is methanol's.
        assertTrue(hits.startsWith("methanol\n") || hits.contains("\nmethanol\n"));
        // A missing file throws IOException instead of printing nothing.
        assertThrows(IOException.class, () -> GrepSDF.main(new String[] {"x", dir.resolve("none.sdf").toString()}));
    }

    @Test
    void getFieldReadsColumnsOfSmiFiles(@TempDir Path dir) throws Exception {
        // A header line names the columns. The methanol row is quoted and separated by spaces, not
        // tabs, and the last row has an empty name.
        String file = write(dir, "in.smi", "smiles\tname\tcas\nCCO\tethanol\t64-17-5\n\"C O\" \"methanol\"\nCC#N\t\t75-05-8\n").toString();
        // The empty name of the last row prints no line.
        assertEquals("ethanol\nmethanol\n", output(() -> GetField.main(new String[] {"-f", "name", file})));
        // -0 prints the first column, header included, with its quotes removed.
        assertEquals("smiles\nCCO\nC O\nCC#N\n", output(() -> GetField.main(new String[] {"-0", file})));
        // A column name that the header does not have throws.
        assertThrows(RuntimeException.class, () -> GetField.main(new String[] {"-f", "weight", file}));
    }

    @Test
    void getFieldReadsNamesAndPropertiesOfMoleculeFiles(@TempDir Path dir) throws Exception {
        String file = write(dir, "in.sdf", SDF).toString();
        // Without -f, the record name from the first molfile line is printed.
        assertEquals("ethanol\nmethanol\nacetonitrile\n", output(() -> GetField.main(new String[] {file})));
        // Records without the field print nothing, so methanol gives no line.
        assertEquals("64-17-5\n75-05-8\n", output(() -> GetField.main(new String[] {"-f", "CAS", file})));
        assertThrows(IOException.class, () -> GetField.main(new String[] {dir.resolve("none.sdf").toString()}));
    }
}
