package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.tools.ToolsTest;
import beldetia.naming.n2s.lex.data.Dearomatizer;
import beldetia.naming.n2s.parse.RevolutionParser;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class NameImportDebuggerTest {

    @Test
    void mainPrintsTheTokensTheParserStepsAndTheStructure() throws Exception {
        String out;
        try {
            // main switches on the debug flags of the parser and the dearomatizer; they are reset
            // in finally so other tests print nothing.
            out = ToolsTest.output(() -> NameImportDebugger.main(new String[] {"Propan-2-ol"}));
        } finally {
            RevolutionParser.debug = false;
            Dearomatizer.dbg = false;
        }
        assertTrue(out.contains("Std:        propan-2-ol\n"));
        // (?s) lets ".*" span line breaks in the printed output.
        assertTrue(out.matches("(?s).*\nprop\\s+StructureToken\\s+CCC .*"));
        assertTrue(out.matches("(?s).*\nol\\s+EndingToken\\s+O\\s.*"));
        assertTrue(out.contains("<- EndingWithLocant"));
        assertTrue(out.endsWith("\nCC(C)O\n"));
    }
}
