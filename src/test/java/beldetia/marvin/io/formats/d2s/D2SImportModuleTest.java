package beldetia.marvin.io.formats.d2s;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "d2s" import format: the record reader starts D2S, which meets the refused licence; behind it, the import
 * module hands on the molecules of the records, and the recognizer tells free text from other data.
 */
public class D2SImportModuleTest {

    @Test
    void importModuleGivesTheMoleculeOfEachRecord(@TempDir Path dir) throws Exception {
        File document = write(dir, "solvents.txt", "The solvent was c1ccccc1O").toFile();
        assertThrows(LicenseException.class, () -> new MolImporter(document, "d2s:smiles"));
        // without a format, the recognizers read the free text as a document
        assertTrue(assertThrows(LicenseException.class, () -> new MolImporter(document, null)).getMessage()
                .endsWith("Document to Structure"));
        assertThrows(LicenseException.class,
                () -> new D2SRecordReader(new ByteArrayInputStream(new byte[0]), "d2s:smiles"));

        Molecule hit = MolImporter.importMol("Oc1ccccc1", "smiles");
        hit.setProperty("text", "c1ccccc1O");
        hit.properties().setObject("byte", 25L);
        D2SRecordReader.LoadedMolRecord record = new D2SRecordReader.LoadedMolRecord(hit, 0, 25);
        assertNull(hit.properties().getObject("byte"));
        assertEquals(MolExporter.exportToFormat(hit, "mrv"), record.getMolString());

        D2SImportModule module = new D2SImportModule();
        module.initMolImport(record, document.getPath());
        Molecule read = module.createMol();
        assertTrue(module.readMol(read));
        Molecule root = ((RgMolecule) read).getRoot();
        assertEquals(MolExporter.exportToFormat(hit, "smiles:u"), MolExporter.exportToFormat(root, "smiles:u"));
        assertEquals(document.getPath(), hit.getProperty("document"));
        assertNotNull(module.readDocument(null));
    }

    private static Collection<String> dropped(String line) {
        return new D2SRecognizer("d2s").tryToRecognize(line, 1).getRight();
    }

    @Test
    void recognizerDropsD2sForDataThatIsNotFreeText() {
        assertEquals(Collections.emptyList(), dropped("The solvent was c1ccccc1O but the base was CCN(CC)CC."));
        assertEquals(Collections.emptyList(), dropped("The solvent was\tc1ccccc1O"));
        assertEquals(Collections.singletonList("d2s"), dropped("The solvent\u0001was phenol"));
        assertEquals(Collections.singletonList("d2s"), dropped("12.5 13.75 (100) 4.2 7"));
        assertEquals(Collections.singletonList("d2s"), dropped("CC(=O)Oc1ccccc1C(=O)OCCOCCOCCN(CC)CC"));
    }
}
