package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class N2STest {

    @Test
    void mainIsRefusedByTheLicence() {
        // main checks the licence before converting anything.
        LicenseException e = assertThrows(LicenseException.class, () -> N2S.main(new String[] {"methane"}));
        assertTrue(e.getMessage().contains("Name to Structure"));
    }

    @Test
    void systematicNamesGoThroughTheConverterChain() throws Exception {
        assertEquals(SystematicConverterTest.canonical("CCC(C)(C)c1ccccc1"),
                SystematicConverterTest.smiles(N2S.importSingleName("tert-pentylbenzene")));
        // Runs on the test thread, so the systematic flag is read from that thread's default
        // state.
        assertTrue(N2S.getState().systematic);
    }

    @Test
    void unknownNameReportsTheRecognisedPrefix() {
        NameFormatException e = assertThrows(NameFormatException.class, () -> N2S.importSingleName("methylxyzane"));
        // The prefix is the part that was recognised; the message names where reading stopped.
        assertEquals("methyl", e.getPrefix());
        assertTrue(e.getMessage().contains("xyz"));
    }

    @Test
    void fusedNamesEndInTheNumberingLicenceRefusal() {
        NameFormatException e = assertThrows(NameFormatException.class,
                () -> N2S.importSingleName("thieno[2,3-b]pyridine"));
        // The failure comes from a different product's licence, the one for numbering, and arrives
        // as the cause of the format error.
        assertInstanceOf(LicenseException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("Structure to Name"));
    }
}
