package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.tools.ToolsTest;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class PreLexerTest {

    @Test
    void mainPrintsTheOriginalAndThePreparsedName() throws Exception {
        String out = ToolsTest.output(() -> PreLexer.main(new String[] {" iso-propylsulphonylbenzoylamido "}));
        // The original is echoed with its spaces kept; the preparsed form drops the spaces and
        // hyphen and respells sulph and amido.
        assertTrue(out.contains("Original name :  iso-propylsulphonylbenzoylamido \n"));
        assertTrue(out.contains("Preparsed name: isopropylsulfonylbenzoylamino\n"));
    }
}
