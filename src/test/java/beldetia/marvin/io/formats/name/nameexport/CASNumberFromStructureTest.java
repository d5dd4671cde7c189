package beldetia.marvin.io.formats.name.nameexport;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.CASServer;
import beldetia.naming.s2n.NoKnownNameException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Structure to CAS numbers, against the stand-in CAS server on this machine.
 */
public class CASNumberFromStructureTest {

    private static CASServer server;
    private static String savedURL;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server take a free port. The property points the lookup at it and is
        // restored after all tests.
        server = new CASServer(0);
        // a second number of ethanol: lower as text, higher as a number
        server.add("100-00-0", "OCC");
        savedURL = System.getProperty("beldetia.naming.cas.cactus.url");
        System.setProperty("beldetia.naming.cas.cactus.url", server.getProperties().get("beldetia.naming.cas.cactus.url"));
    }

    @AfterAll
    static void stopServer() {
        server.close();
        if (savedURL == null) {
            System.clearProperty("beldetia.naming.cas.cactus.url");
        } else {
            System.setProperty("beldetia.naming.cas.cactus.url", savedURL);
        }
    }

    @Test
    void casNumbersOfAStructureAllOrTheNumericallyLowest() throws Exception {
        assertEquals("50-78-2", CASNumberFromStructure.get(MolImporter.importMol("OC(=O)c1ccccc1OC(C)=O", "smiles"), true));
        Molecule ethanol = MolImporter.importMol("C(C)O", "smiles");
        // All numbers come in the order shown. The single one is the lowest: 64 < 100 as numbers,
        // although "100-00-0" sorts first as text.
        assertEquals("64-17-5,100-00-0", CASNumberFromStructure.get(ethanol, false));
        assertEquals("64-17-5", CASNumberFromStructure.get(ethanol, true));
    }

    @Test
    void unknownStructuresAndStructuresWithoutInChIFail() throws Exception {
        // A structure with no known number fails with NoKnownNameException.
        assertThrows(NoKnownNameException.class,
                () -> CASNumberFromStructure.get(MolImporter.importMol("CCCCCCCCCCCCCCCCCCCCO", "smiles"), true));
        Molecule query = new Molecule();
        // This atom leaves the structure without an InChI, so it fails with a general naming
        // error, not the no-known-name kind.
        query.add(new MolAtom(131));
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> CASNumberFromStructure.get(query, false));
        assertFalse(e instanceof NoKnownNameException);
    }
}
