package beldetia.naming;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The CSV annotator converts the name of each row through the "name" import format, which meets the refused name
 * to structure licence: each such row is reported and left out.
 */
public class CsvAnnotatorTest {

    /**
     * Runs the annotator with System.err captured. The old stream is put back even if main throws.
     */
    private static String errors(String... args) throws Exception {
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true, "UTF-8"));
        try {
            CsvAnnotator.main(args);
        } finally {
            System.setErr(saved);
        }
        return err.toString("UTF-8");
    }

    @Test
    void eachNameMeetsTheRefusedLicenceAndRowsWithoutNameAreReported(@TempDir Path dir) throws Exception {
        // Two rows carry a name and each gives one licence error. The two-field row is reported as
        // having no name.
        String in = write(dir, "names.csv", "1,2,3,4,5,6,7,phenol\n1,2,3,4,5,6,\"aspirin\"\nno,name\n").toString();
        Path out = dir.resolve("out.csv");
        String err = errors(in, out.toString());
        // Splitting on the message gives one piece more than it occurs: 2 errors make 3 pieces.
        assertEquals(2, err.split("LicenseException: No valid license for Name to Structure").length - 1, err);
        assertTrue(err.contains("java.lang.RuntimeException: No name on line: [no, name]"));
        // Failed rows are left out, so the output file exists but is empty.
        assertEquals(0, Files.size(out));

        // A missing input is reported on System.err, not thrown.
        assertTrue(errors(dir.resolve("none.csv").toString(), out.toString()).startsWith("I/O Error while processing "));
    }
}
