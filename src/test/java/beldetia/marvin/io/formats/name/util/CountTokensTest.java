package beldetia.marvin.io.formats.name.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

public class CountTokensTest {

    @Test
    void mainCountsTheTokensOfTheNamesOfAMoleculeFile(@TempDir Path dir) throws Exception {
        // The line with only C has no name and adds no tokens. The third line's two names, split
        // at the semicolon, count separately, so "an" and "ol" each reach 4.
        String file = write(dir, "names.smi",
                "CCO ethanol\nCC(O)C 2-propanol\nCCCO propan-1-ol;ethanol\nC\nCCCCCC xyzzy\n").toString();
        String out = output(() -> CountTokens.main(new String[] {file}));
        String[] lines = out.split("\r?\n");
        // Lines come highest count first. Equal counts have no fixed order, hence the comparison
        // as sets.
        assertEquals(new HashSet<>(Arrays.asList("4\tan", "4\tol")), new HashSet<>(Arrays.asList(lines).subList(0, 2)));
        assertEquals(new HashSet<>(Arrays.asList("2\teth", "2\tprop", "1\txyzzy")),
                new HashSet<>(Arrays.asList(lines).subList(2, lines.length)));
    }

    @Test
    void textTokensLeaveOutLocantsAndMultipliersAndFlattenBrackets() {
        assertEquals(Arrays.asList("meth", "yl", "oxy", "prop", "an", "ol"),
                CountTokens.listTextTokensNames("1-(methyloxy)propan-2-ol"));
        // The multipliers di and bis leave no token. "ethane" gives "ane", while "ethanol" gives
        // "an".
        assertEquals(Arrays.asList("eth", "ane", "yl", "oxy", "eth", "an", "ol"),
                CountTokens.listTextTokensNames("2,2'-[ethane-1,2-diylbis(oxy)]diethanol"));
        assertEquals(Arrays.asList("xyzzy"), CountTokens.listTextTokensNames("xyzzy"));
    }
}
