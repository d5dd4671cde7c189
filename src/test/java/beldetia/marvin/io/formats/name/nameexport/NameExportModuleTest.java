package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.NameExporter;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;

import static org.junit.jupiter.api.Assertions.*;

public class NameExportModuleTest {

    /** The S2NOptions that the module makes of a format string. */
    static S2NOptions options(String fmt) throws Exception {
        // open parses the format string. The options field is private, so it is read through
        // reflection.
        NameExportModule module = new NameExportModule();
        module.open(fmt);
        Field f = NameExportModule.class.getDeclaredField("options");
        f.setAccessible(true);
        return (S2NOptions) f.get(module);
    }

    @Test
    void theNameFormatEndsInTheLicenceRefusal() {
        Molecule m = Util.moleculeFromSmiles("CCO");
        // Every kind of name reaches the same licence refusal.
        for (String fmt : new String[] {"name", "name:t", "name:common", "name:cas#", "name:ascii"}) {
            LicenseException e = assertThrows(LicenseException.class, () -> m.toFormat(fmt), fmt);
            assertTrue(e.getMessage().contains("Structure to Name"));
        }
    }

    @Test
    void theOptionsChooseTheKindOfName() throws Exception {
        assertEquals("propan-2-ol", IUPACNamerTest.name("CC(C)O", options("name")));
        assertEquals("isopropanol", IUPACNamerTest.name("CC(C)O", options("name:t")));
        assertEquals("isopropanol\nisopropyl alcohol", IUPACNamerTest.name("CC(C)O", options("name:common,all")));
        // ascii writes the reaction arrow as ->, and timeout=0 is accepted as an option.
        assertEquals("ethanol -> acetaldehyde", IUPACNamerTest.name("CCO>>CC=O", options("name:ascii,timeout=0")));
        assertTrue(options("name:cas#").casNumber);
        assertTrue(options("name:singleCAS#").singleCasNumber);
        assertEquals(7, options("name:timeout=7").timeout);
    }

    @Test
    void sourceGivesTheNameReadAndBadOptionsFail() throws Exception {
        // The text after the SMILES becomes the name read, and name:source returns it without the
        // licence check. Without such a name, source goes on to the namer and its refusal.
        Molecule m = Util.moleculeFromSmiles("CCO grain alcohol");
        assertEquals("grain alcohol", m.toFormat("name:source"));
        assertEquals("grain alcohol", NameExporter.builder().nameFormat(NameExporter.NameFormat.SOURCE).build().exportToString(m));
        assertThrows(LicenseException.class, () -> Util.moleculeFromSmiles("CCO").toFormat("name:source"));

        // An unknown option and a timeout that is not a number both fail with the option in the
        // message.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> m.toFormat("name:bogus"));
        assertTrue(e.getMessage().contains("Unknown name export option: bogus"), e.getMessage());
        e = assertThrows(IllegalArgumentException.class, () -> m.toFormat("name:timeout=soon"));
        assertTrue(e.getMessage().contains("Invalid name export timeout: timeout=soon"), e.getMessage());
    }
}
