package beldetia.naming;

import beldetia.marvin.io.formats.name.tools.ToolsTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

public class NameToStructTest {

    @Test
    void eachNameEndsInTheLicenceRefusal(@TempDir Path dir) throws Exception {
        Path in = ToolsTest.write(dir, "in.txt", "propan-2-ol\n\nmethylxyzane\n");
        Path out = dir.resolve("out.txt");
        NameToStruct.main(new String[] {"-smiles", in.toString(), out.toString()});
        List<String> lines = Files.readAllLines(out, StandardCharsets.UTF_8);
        assertEquals(3, lines.size());
        assertEquals("propan-2-ol\tbeldetia.license.LicenseException: No valid license for Name to Structure", lines.get(0));
        assertEquals("\t", lines.get(1));
        assertTrue(lines.get(2).startsWith("methylxyzane\tbeldetia.license.LicenseException"));
    }
}
