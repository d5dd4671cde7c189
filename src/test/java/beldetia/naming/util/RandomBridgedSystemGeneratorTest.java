package beldetia.naming.util;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static org.junit.jupiter.api.Assertions.*;

class RandomBridgedSystemGeneratorTest {

    @Test
    void mainPrintsNRandomRingSystemsOfAtMostTheSize() throws Exception {
        // The arguments are 5 systems of at most 12 atoms; each output line is one SMILES.
        String[] lines = output(() -> RandomBridgedSystemGenerator.main(new String[] {"5", "12"})).split("\n");
        assertEquals(5, lines.length);
        for (String smiles : lines) {
            Molecule m = MolImporter.importMol(smiles, "smiles");
            assertTrue(m.getAtomCount() >= 3 && m.getAtomCount() <= 12, smiles);
            // A non-empty smallest set of smallest rings shows each result is cyclic.
            assertTrue(m.getSSSR().length >= 1, smiles);
            assertFalse(m.hasValenceError(), smiles);
        }
    }
}
