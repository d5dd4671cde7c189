package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import static beldetia.naming.n2s.ConverterChainTest.convert;
import static beldetia.naming.n2s.ConverterChainTest.restore;
import static beldetia.naming.n2s.ConverterChainTest.smiles;
import static org.junit.jupiter.api.Assertions.*;

/**
 * CAS numbers to structures, against the stand-in CAS server on this machine.
 */
public class CASNumberConverterTest {

    private static CASServer server;
    /**
     * Each property's value from before the tests, so stopServer can put it back; a null value
     * means the property was unset, and restore then clears it.
     */
    private static final Map<String, String> saved = new HashMap<>();
    @TempDir
    static Path dotdir;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the server take any free port, so tests read the real address from getURL.
        server = new CASServer(0);
        // Saved before setSystemProperties overwrites them; with the order swapped, the saved
        // values would be the server's own.
        for (String property : server.getProperties().keySet()) {
            saved.put(property, System.getProperty(property));
        }
        server.setSystemProperties();
        // the CAS cache file goes to the settings folder
        saved.put("beldetia.dotdir", System.getProperty("beldetia.dotdir"));
        System.setProperty("beldetia.dotdir", dotdir.toString());
    }

    @AfterAll
    static void stopServer() {
        server.close();
        for (Map.Entry<String, String> e : saved.entrySet()) {
            restore(e.getKey(), e.getValue());
        }
    }

    @Test
    void chainConvertsCasNumbersAndFiltersOutUnknownOnes() throws Exception {
        Molecule aspirin = convert("50-78-2");
        assertEquals("CAS#", aspirin.getProperty("type"));
        assertEquals(smiles("CC(=O)Oc1ccccc1C(=O)O"), smiles(aspirin));
        assertEquals(smiles("CCO"), smiles(convert("64-17-5")));
        // A number of valid CAS form that the server does not know is a filtered case, not a plain
        // format error.
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("1-11-1"));
        // option -cas: the number is left to the other converters
        NameFormatException e = assertThrows(NameFormatException.class, () -> convert("67-64-1", "-cas"));
        assertFalse(e instanceof NameFormatException.FilteredCase);
    }

    @Test
    void casNumbersHaveTwoDashesBeforeTheLastTwoAndOneDigits() {
        assertTrue(CASNumberConverter.isCASNumber("50-78-2"));
        assertTrue(CASNumberConverter.isCASNumber("7732-18-5"));
        assertTrue(CASNumberConverter.isCASNumber("1-11-1"));
        assertFalse(CASNumberConverter.isCASNumber("50782"));
        assertFalse(CASNumberConverter.isCASNumber("50-782"));
        assertFalse(CASNumberConverter.isCASNumber("507-8-2"));
        assertFalse(CASNumberConverter.isCASNumber("50-7a-2"));
        assertFalse(CASNumberConverter.isCASNumber("-50-78-2"));
    }

    @Test
    void pubChemIsAskedWhenCactusFails() throws Exception {
        String cactus = System.getProperty("beldetia.naming.cas.cactus.url");
        // A path the server does not serve, so the cactus lookup fails and the converter has to
        // fall back to PubChem.
        System.setProperty("beldetia.naming.cas.cactus.url", server.getURL() + "nothing/here/");
        try {
            // Surrounding spaces do not stop the number from being recognised.
            Molecule benzene = CASNumberConverter.convertCasNumber(" 71-43-2 ");
            assertEquals(smiles("c1ccccc1"), smiles(benzene));
            assertEquals("CAS#", benzene.getProperty("type"));
            assertThrows(NameFormatException.FilteredCase.class, () -> CASNumberConverter.convertCasNumber("2-22-2"));
            // Text that is not a CAS number gives null, not an exception.
            assertNull(CASNumberConverter.convertCasNumber("benzene"));
        } finally {
            System.setProperty("beldetia.naming.cas.cactus.url", cactus);
        }
    }
}
