package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.naming.document.osr.OSRTest;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Document to Structure on an image, from just behind the licence check of D2S: TikaParser.parse, which hands
 * PNG images to OSRParser (Tika configuration) and so to OSR.
 */
public class OSRParserTest {

    /** The hits of D2S on the image file, with the options. */
    private static List<Molecule> hits(File image, String options) throws Exception {
        List<Molecule> hits = new ArrayList<>();
        Metadata metadata = new Metadata();
        metadata.set("resourceName", image.getPath());
        try (InputStream in = new FileInputStream(image)) {
            new TikaParser(in, metadata, hits::add, null, D2SOptionParser.parseOptions(options)).parse();
        }
        return hits;
    }

    @Test
    void d2sRecognizesTheStructureOfAPngImageWithOsra(@TempDir Path dir) throws Exception {
        List<Molecule> hits = hits(OSRTest.drawPhenol(dir), "osra");
        assertEquals(1, hits.size());
        Molecule hit = hits.get(0);
        assertEquals("OSR", hit.getProperty("type"));
        assertEquals(MolExporter.exportToFormat(beldetia.formats.MolImporter.importMol("Oc1ccccc1"), "smiles:u"),
                MolExporter.exportToFormat(hit, "smiles:u"));
        assertNotNull(hit.getProperty("confidence"));
    }

    @Test
    void mockOsrGivesItsFixedStructureOrNothing(@TempDir Path dir) throws Exception {
        File image = OSRTest.drawPhenol(dir);
        List<Molecule> hits = hits(image, "mockosr,-osra,-imago,-clide");
        assertEquals(1, hits.size());
        assertEquals("OSR", hits.get(0).getProperty("type"));
        assertEquals(7, hits.get(0).getAtomCount());
        assertEquals("50", hits.get(0).getProperty("WIDTH"));
        assertTrue(hits(image, "mockosr=null,-osra,-imago,-clide").isEmpty());
    }
}
