package beldetia.naming.tools;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.SDF;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

class ToolsTest {

    @Test
    void cutPrintsTheFieldOfEachRecordAndBlankWhereItIsMissing(@TempDir Path dir) throws Exception {
        String file = write(dir, "in.sdf", SDF).toString();
        // The second record has no CAS field and no record has MW, yet every record still yields
        // one line.
        assertEquals("64-17-5\n\n75-05-8\n", output(() -> Cut.main(new String[] {"-f", "CAS", file})));
        assertEquals("\n\n\n", output(() -> Cut.main(new String[] {"-f", "MW", file})));
    }

    @Test
    void sortCopiesTheRecordsByNameLength(@TempDir Path dir) throws Exception {
        // The lookbehind splits after each "$$$$\n", so every record keeps its terminator and the
        // pieces concatenate back exactly.
        String[] records = SDF.split("(?<=\\$\\$\\$\\$\n)");
        int n = 40; // a file over the 8 KB that one buffered read gives
        // The input is the expected output reversed, so a pass shows the records were reordered
        // and none was lost or cut across reads.
        String in = write(dir, "in.sdf", records[2].repeat(n) + records[1] + records[0].repeat(n)).toString();
        Path out = dir.resolve("out.sdf");
        Sort.main(new String[] {in, out.toString()});
        String sorted = new String(Files.readAllBytes(out), StandardCharsets.UTF_8);
        assertEquals(records[0].repeat(n) + records[1] + records[2].repeat(n), sorted);
    }
}
