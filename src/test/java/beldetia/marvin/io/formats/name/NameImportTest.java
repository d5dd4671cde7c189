package beldetia.marvin.io.formats.name;

import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseException;
import beldetia.naming.n2s.Options;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

public class NameImportTest {

    /**
     * Builds an import module with the given options over the lines, read as UTF-8.
     */
    static NameImport module(String options, String lines) throws Exception {
        NameImport res = new NameImport();
        res.setOptions(options);
        res.initMolImport(new MolInputStream(
                new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), null, StandardCharsets.UTF_8));
        return res;
    }

    @Test
    void theNameFormatEndsInTheLicenceRefusal() throws Exception {
        try (MolImporter importer = new MolImporter(
                new ByteArrayInputStream("propan-2-ol\n".getBytes(StandardCharsets.UTF_8)), "name:-opsin", null)) {
            LicenseException e = assertThrows(LicenseException.class, importer::read);
            assertTrue(e.getMessage().contains("Name to Structure"));
        }
    }

    @Test
    void tabSeparatedFieldsBecomeProperties() throws Exception {
        // fcas names the first field after the name cas. The next field has no name and becomes
        // field_2, named by its position.
        NameImport imp = module("fcas,ignoreErrors", "\tnote\nethanol\t64-17-5\tsolvent\n");
        Molecule empty = imp.createMol();
        // A line with an empty name gives a molecule with no atoms that still carries its fields.
        assertTrue(imp.readMol(empty));
        assertEquals("", empty.getName());
        assertEquals(0, empty.getAtomCount());
        assertEquals("note", empty.getProperty("cas"));

        Molecule m = imp.createMol();
        // The fields are set before the licence refusal, so m keeps them even though readMol
        // throws.
        assertThrows(LicenseException.class, () -> imp.readMol(m));
        assertEquals("64-17-5", m.getProperty("cas"));
        assertEquals("solvent", m.getProperty("field_2"));
        assertFalse(imp.isLicensed());
    }

    @Test
    void optionsSetTheConverterOptions() {
        Options o = new Options(null, false, false, 5, true, false);
        for (String option : new String[] {"-systematic", "ions=explicit", "+opsin", "dict=/tmp/my.smi",
                "terms=a.txt;b.txt", "-elements", "filter:type=sys OR type=common"}) {
            // Each of these is an option applyOption knows, so each returns true.
            assertTrue(NameImport.applyOption(option, o), option);
        }
        assertEquals(Boolean.FALSE, o.systematic);
        assertTrue(o.convertIons && o.convertExplicitIons);
        assertEquals(Options.OnOffDefault.On, o.opsin);
        assertEquals("/tmp/my.smi", o.userDictPath);
        assertEquals("a.txt;b.txt", o.termDictionary);
        assertEquals(Options.OnOffDefault.Off, o.convertElements);
        // Two terms joined by OR give two filters.
        assertEquals(2, o.filters.size());

        // Without a sign, opsin goes back to Default; with a minus sign it is Off.
        NameImport.applyOption("opsin", o);
        assertEquals(Options.OnOffDefault.Default, o.opsin);
        NameImport.applyOption("-opsin", o);
        assertEquals(Options.OnOffDefault.Off, o.opsin);
        NameImport.applyOption("exemplified", o);
        assertFalse(o.convertGroups);
        // An option applyOption does not know gives false, not an exception.
        assertFalse(NameImport.applyOption("dataMining", o));
    }

    @Test
    void wrongOptionsAreRejected() {
        NameImport imp = new NameImport();
        // A bad value, AND in a filter, and a filter term without a value are all refused when the
        // options are set.
        assertThrows(RuntimeException.class, () -> imp.setOptions("ambiguous=2"));
        assertThrows(RuntimeException.class, () -> imp.setOptions("filter:type=a AND type=b"));
        assertThrows(RuntimeException.class, () -> imp.setOptions("filter:type"));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> imp.setOptions("licenseEnvironment=ENV,xyz"));
        assertTrue(e.getMessage().endsWith("xyz"));
        // The message names the unknown option but must not contain the licence value.
        e = assertThrows(IllegalArgumentException.class, () -> imp.setOptions("xyz,license=SECRET"));
        assertFalse(e.getMessage().contains("SECRET"));
    }
}
