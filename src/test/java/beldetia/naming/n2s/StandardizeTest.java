package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.tools.ToolsTest;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

public class StandardizeTest {

    /**
     * Swaps System.in for the UTF-8 bytes of the input and always puts the old stream back.
     */
    static String withInput(String input, ToolsTest.Job job) throws Exception {
        InputStream saved = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        try {
            return ToolsTest.output(job);
        } finally {
            System.setIn(saved);
        }
    }

    @Test
    void mainStandardizesEachLine() throws Exception {
        String out = withInput("2-Methyl-Propan-1-ol\nCHLOROBENZENE\n", () -> Standardize.main(new String[0]));
        // Line endings are normalised so the test also passes on Windows.
        assertEquals("2-methyl-propan-1-ol\nchlorobenzene\n", out.replace("\r\n", "\n"));
    }

    @Test
    void capitalsThatCarryMeaningAreKept() {
        // Capitals that are locants, stereodescriptors, indicated hydrogen, D/L prefixes or part
        // of "B12" stay; only the word's leading capital is lowered.
        assertEquals("N,N-dimethylethanamine", Standardize.get("N,N-Dimethylethanamine"));
        assertEquals("(2R)-butan-2-ol", Standardize.get("(2R)-Butan-2-ol"));
        assertEquals("1H-indole", Standardize.get("1H-Indole"));
        assertEquals("D-glucose", Standardize.get("D-Glucose"));
        assertEquals("vitamin B12", Standardize.get("Vitamin B12"));
    }

    @Test
    void greekLettersAndEntitiesAreDecoded() {
        // Spelled-out and entity forms both become the Greek letter; "&amp;" becomes "&".
        assertEquals("\u03b1-pinene", Standardize.get("alpha-pinene"));
        assertEquals("\u03b1-pinene", Standardize.get("&alpha;-pinene"));
        assertEquals("foo&bar", Standardize.get("foo&amp;bar"));
    }
}
