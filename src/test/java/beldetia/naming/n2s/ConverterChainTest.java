package beldetia.naming.n2s;

import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.zip.GZIPOutputStream;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The converter chain of name to structure, from just behind the licence check of {@link N2S#importName}:
 * {@link N2S#importSingleName} on the thread's default state, with the options of the name import format.
 */
public class ConverterChainTest {

    /** A job run in a new thread, so that it has a fresh N2S state. */
    interface StateJob<T> {
        T run() throws Exception;
    }

    /**
     * Runs the job on a new thread and waits for it, so N2S's per-thread default state and options
     * start fresh and nothing set by one call leaks into the next.
     */
    static <T> T inFreshState(StateJob<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job::run);
        Thread thread = new Thread(task);
        thread.start();
        try {
            return task.get();
        } catch (ExecutionException e) {
            // Errors, including assertion failures inside the job, are rethrown as they are, so a
            // failing assertion fails the test and is not wrapped.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Sets the name import options (and dataMining, an option of the format module) on the thread's default options. */
    static void options(String... options) {
        for (String option : options) {
            // dataMining is not a name import option, so it is set on the options directly.
            if (option.equals("dataMining")) {
                N2S.getOptions().dataMining = true;
            } else {
                // applyOption returns false for an option it does not accept; the option text is
                // the failure message, so a mistyped option fails loudly.
                assertTrue(NameImport.applyOption(option, N2S.getOptions()), option);
            }
        }
    }

    /** Converts a name as N2S does behind the licence check, and sets the state properties (type...). */
    static Molecule convert(String name, String... options) throws Exception {
        return inFreshState(() -> {
            options(options);
            Molecule m = N2S.importSingleName(name);
            // The "type" property that the tests read comes from this call, so it must follow
            // importSingleName in the same thread.
            N2S.setStateProperties(m);
            return m;
        });
    }

    static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles:u");
    }

    static String smiles(String smiles) throws Exception {
        // The expected SMILES goes through the same import and export as the result, so equal
        // structures give equal strings whatever the atom order.
        return smiles(beldetia.formats.MolImporter.importMol(smiles, "smiles"));
    }

    /** Calls a private step of N2S.importName behind the licence check. */
    static Object callN2S(String method, Class<?>[] types, Object... args) throws Exception {
        // getDeclaredMethod also finds private methods; the target is static, so invoke gets null.
        Method m = N2S.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so assertThrows sees the method's own exception type.
            throw (Exception) e.getCause();
        }
    }

    @Test
    void chainConvertsDictionaryPeptideElementAndIonNamesAndRejectsUnknownOnes() throws Exception {
        Molecule aspirin = convert("aspirin");
        assertEquals(smiles("CC(=O)Oc1ccccc1C(=O)O"), smiles(aspirin));
        assertEquals("common", aspirin.getProperty("type"));

        Molecule peptide = convert("Ala-Gly-Ser");
        assertEquals("peptide", peptide.getProperty("type"));
        assertEquals(smiles("C[C@H](N)C(=O)NCC(=O)N[C@@H](CO)C(=O)O"), smiles(peptide));
        // Written without dashes, the peptide gives the same structure.
        assertEquals(smiles(peptide), smiles(convert("AlaGlySer")));

        Molecule sodium = convert("sodium");
        assertEquals("element", sodium.getProperty("type"));
        assertEquals("[Na]", smiles(sodium));

        Molecule iron = convert("Fe3+", "ions");
        assertEquals("ion", iron.getProperty("type"));
        assertEquals(3, iron.getAtom(0).getCharge());
        // names longer than four characters are lower-cased before the ion converter sees them
        assertEquals("[Cu+2]", smiles(convert("Cu(2+)", "ions")));
        assertEquals("[Fe+3]", smiles(convert("Fe<3+>", "ions")));
        assertEquals("[Na+]", smiles(convert("Na+ ion", "ions")));

        assertThrows(NameFormatException.class, () -> convert("xyzzy"));
        // An empty name fails with NameImportException, not NameFormatException.
        assertThrows(NameImportException.class, () -> convert(""));
    }

    @Test
    void optionsSwitchConvertersOffOrReportFilteredCases() throws Exception {
        // With -common the name is simply unknown, unlike -elements below, which reports a
        // recognised but switched-off name as a filtered case.
        assertThrows(NameFormatException.class, () -> convert("aspirin", "-common"));
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("sodium", "-elements"));
        // ions are off in the default options of N2S
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("Na+"));
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("Ala", "-groups"));
        // a systematic name is not converted when the systematic parser is off
        assertEquals("systematic", convert("2-methylpropan-1-ol").getProperty("type"));
        assertThrows(NameFormatException.class, () -> convert("2-methylpropan-1-ol", "-systematic"));
    }

    @Test
    void userDictionaryComesBeforeTheTraditionalOneAndCanBeReloaded(@TempDir Path dir) throws Exception {
        // '#' lines and empty lines are skipped; names follow the SMILES after tabs, and without a
        // tab the rest of the line after the first space is one name, so "CCN my amine" gives "my
        // amine".
        Path dict = write(dir, "user.smi", "# my names\nCCCO\taspirin\tpropyl alcohol\n\nCCN my amine\n");
        String option = "dict=" + dict;
        Molecule m = convert("aspirin", option);
        // The user dictionary wins over the built-in one for the same name.
        assertEquals("custom", m.getProperty("type"));
        assertEquals(smiles("CCCO"), smiles(m));
        assertEquals(smiles("CCN"), smiles(convert("my amine", option)));
        // a word that starts a name is a prefix in data mining mode
        assertThrows(NamePrefixException.class, () -> convert("my", option, "dataMining"));

        // Changing the file alone does not change the result: the dictionary stays cached until
        // reloadDict is called on the same path string as the option.
        write(dir, "user.smi", "CCCCO\taspirin\n");
        assertEquals(smiles("CCCO"), smiles(convert("aspirin", option)));
        Dictionary.getUserDict(dict.toString()).reloadDict();
        assertEquals(smiles("CCCCO"), smiles(convert("aspirin", option)));
        // Names missing from the user file still reach the built-in dictionary.
        assertEquals("common", convert("ethanol", option).getProperty("type"));
    }

    @Test
    void termAndExcludeFilesAlsoCompressedOnes(@TempDir Path dir) throws Exception {
        Path gz = dir.resolve("terms.txt.gz");
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(gz.toFile()))) {
            out.write("Magic Powder\tphilosopher's stone\nunobtainium\n".getBytes(StandardCharsets.UTF_8));
        }
        Path plain = write(dir, "more.txt", "elixir\n");
        // ';' joins several files in one option, compressed or plain.
        String terms = "terms=" + gz + ";" + plain;
        Molecule term = convert("Magic Powder", terms);
        assertEquals("term", term.getProperty("type"));
        // The second column replaces the name and is also stored as "match"; a one-column line has
        // no match.
        assertEquals("philosopher's stone", term.getName());
        assertEquals("philosopher's stone", term.getProperty("match"));
        assertEquals("term", convert("elixir", terms).getProperty("type"));
        assertNull(convert("unobtainium", terms).getProperty("match"));
        // A leading word of a listed term is reported as a prefix.
        assertThrows(NamePrefixException.class, () -> convert("Magic", terms));
        // the term list comes last: names of the other converters win
        assertEquals("common", convert("aspirin", "terms=" + write(dir, "aspirin.txt", "aspirin\tdrug")).getProperty("type"));

        Path xz = dir.resolve("exclude.txt.xz");
        try (OutputStream out = new XZOutputStream(new FileOutputStream(xz.toFile()), new LZMA2Options())) {
            // The exclude file skips '#' and empty lines and reads only the first column.
            out.write("# not these\naspirin\tnote\n\n".getBytes(StandardCharsets.UTF_8));
        }
        String exclude = "exclude=" + xz + ";" + write(dir, "exclude2.txt", "Ala-Gly-Ser\n");
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("aspirin", exclude));
        assertThrows(NameFormatException.FilteredCase.class, () -> convert("Ala-Gly-Ser", exclude));
        assertEquals("common", convert("ethanol", exclude).getProperty("type"));
    }

    @Test
    void candidateOptionAcceptsLongParsableNamesAndGivesShortOnesAsPrefixes() throws Exception {
        Molecule m = convert("2-methylpropan-1-ol", "candidate");
        // A candidate comes back as an empty molecule that carries the name.
        assertEquals(0, m.getAtomCount());
        assertEquals("2-methylpropan-1-ol", m.getName());
        assertThrows(NamePrefixException.class, () -> convert("propan-1-ol", "candidate"));
        // what the lexer cannot read: long words with "yl" and "-" are candidates
        assertEquals(0, convert("2-foobarylxyzzy-quux", "candidate").getAtomCount());
        assertThrows(NameFormatException.class, () -> convert("hello", "candidate"));
    }

    @Test
    void opsinAloneOrBeforeTheSystematicParser() throws Exception {
        // "+opsin" uses OPSIN alone; "opsin" puts it ahead of the other converters, so the
        // dictionary still answers for "aspirin".
        Molecule fused = convert("thieno[2,3-b]pyridine", "+opsin");
        assertEquals("opsin", fused.getProperty("type"));
        assertEquals(smiles("c1cnc2sccc2c1"), smiles(fused));
        NameFormatException e = assertThrows(NameFormatException.class, () -> convert("xyzzy", "+opsin"));
        assertTrue(e.getMessage().startsWith("OPSIN:"), e.getMessage());
        // only OPSIN: the dictionary is not asked
        assertThrows(NameFormatException.class, () -> convert("aspirin", "+opsin"));

        assertEquals("opsin", convert("2-methylpropan-1-ol", "opsin").getProperty("type"));
        assertEquals("common", convert("aspirin", "opsin").getProperty("type"));
        assertThrows(NameFormatException.class, () -> convert("thieno[2,3-b]pyridine"));
    }

    @Test
    void webServiceOfTheOptionOrOfMarvinProperties(@TempDir Path dir) throws Exception {
        try (NameWebService service = new NameWebService(0)) {
            String url = service.getURL();
            Molecule m = convert("thieno[2,3-b]pyridine", "webservice=" + url);
            assertEquals(smiles("c1cnc2sccc2c1"), smiles(m));
            // a failure of the web service is the most informative one
            assertThrows(WebserviceNameConverter.Exception.class, () -> convert("xyzzy", "webservice=" + url));
            assertThrows(NameFormatException.class, () -> convert("xyzzy", "webservice=" + url, "dataMining"));

            String dotdir = System.getProperty("beldetia.dotdir");
            try {
                System.setProperty("beldetia.dotdir", dir.toString());
                // The settings folder is redirected and the property cleared, so the URL that init
                // sets can come only from marvin.properties.
                write(dir, "marvin.properties", "nameIOServiceURL=" + url + "\n");
                System.clearProperty("beldetia.naming.n2s.webservice");
                WebserviceNameConverter.init();
                assertEquals(url, System.getProperty("beldetia.naming.n2s.webservice"));
                // Called after the property changes, so the chain uses the new URL.
                WebserviceNameConverter.update();
                assertEquals(smiles("c1cnc2sccc2c1"), smiles(convert("thieno[2,3-b]pyridine")));
            } finally {
                // Cleared and updated again so later conversions no longer reach the service, as
                // the assertion after the block checks.
                System.clearProperty("beldetia.naming.n2s.webservice");
                WebserviceNameConverter.update();
                restore("beldetia.dotdir", dotdir);
            }
            assertThrows(NameFormatException.class, () -> convert("thieno[2,3-b]pyridine"));
        }
    }

    @Test
    void marvinPropertiesServeTheFirstNameOfAFreshRun(@TempDir Path dir) throws Exception {
        List<URL> classPath = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(entry).toURI().toURL());
        }
        String dotdir = System.getProperty("beldetia.dotdir");
        try (NameWebService service = new NameWebService(0);
             URLClassLoader fresh = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            System.setProperty("beldetia.dotdir", dir.toString());
            write(dir, "marvin.properties", "nameIOServiceURL=" + service.getURL() + "\n");
            // what NameImport.readMol does for the first name, behind the licence check of N2S.importName
            fresh.loadClass(WebserviceNameConverter.class.getName()).getMethod("update").invoke(null);
            Method importSingleName = fresh.loadClass(N2S.class.getName()).getDeclaredMethod("importSingleName", String.class);
            importSingleName.setAccessible(true);
            Object m = importSingleName.invoke(null, "thieno[2,3-b]pyridine");
            Class<?> exporter = fresh.loadClass(MolExporter.class.getName());
            // The molecule's class belongs to the fresh loader, so the exporter must come from
            // that loader too and is called by reflection.
            assertEquals(smiles("c1cnc2sccc2c1"), exporter.getMethod("exportToFormat", m.getClass(), String.class).invoke(null, m, "smiles:u"));
        } finally {
            System.clearProperty("beldetia.naming.n2s.webservice");
            restore("beldetia.dotdir", dotdir);
        }
    }

    /**
     * A null value means the property was unset; System.setProperty rejects a null value, so it is
     * cleared instead.
     */
    static void restore(String property, String value) {
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    /** Converts a name as N2S.importName does after the licence check: also the ';' lists and the filters. */
    static boolean filteredOut(String name, String... options) throws Exception {
        return inFreshState(() -> {
            options(options);
            Molecule m = (Molecule) callN2S("importName", new Class<?>[] {String.class}, name);
            // filter returns true when the molecule is to be dropped.
            return (Boolean) callN2S("filter", new Class<?>[] {Molecule.class, Options.class}, m, N2S.getOptions());
        });
    }

    @Test
    void filtersOfTheGroupsSpecificExemplifiedAndPropertyOptions() throws Exception {
        assertTrue(filteredOut("ethyl", "-groups"));
        assertFalse(filteredOut("ethanol", "-groups"));
        assertFalse(filteredOut("ethyl"));

        assertTrue(filteredOut("alkyl", "specific"));
        assertTrue(filteredOut("substituted benzene", "specific"));
        assertFalse(filteredOut("benzene", "specific"));

        assertTrue(filteredOut("aspirin", "exemplified"));
        assertTrue(filteredOut("2-methylpropan-1-ol", "exemplified"));
        assertFalse(filteredOut("2-(4-isobutylphenyl)propanoic acid methyl ester", "exemplified"));

        String filter = "filter:type=peptide OR type=sys";
        assertTrue(filteredOut("aspirin", filter));
        assertFalse(filteredOut("Ala-Gly-Ser", filter));
        assertFalse(filteredOut("2-methylpropan-1-ol", filter));
        // In data mining mode the property filter does not drop the name.
        assertFalse(filteredOut("aspirin", filter, "dataMining"));
        // a list of names is one structure of several fragments
        assertFalse(filteredOut("aspirin;Ala-Gly-Ser", "filter:type=common"));
    }

    static String ocrCorrected(String name) throws Exception {
        return inFreshState(() -> {
            Molecule m = (Molecule) callN2S("importWithOcrCorrection", new Class<?>[] {String.class}, name);
            return m.getName();
        });
    }

    @Test
    void ocrCorrectionTriesItsThreeStagesInTurn() throws Exception {
        // Examples of the three stages: digit 0 read as o, "rn" as m and l as 1, and b as h.
        assertEquals("ethanol", ocrCorrected("ethan0l"));
        assertEquals("2-methylpropan-1-ol", ocrCorrected("2-rnethylpropan-l-ol"));
        assertEquals("phenol", ocrCorrected("pbenol"));
        assertThrows(NameFormatException.class, () -> ocrCorrected("xyzzy"));
    }
}
