package beldetia.formats.recognizer;

import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NameWebService;
import beldetia.naming.n2s.WebserviceNameConverter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Recognition of chemical names.
 */
public class NameRecognizerTest {

    @Test
    void casNumbersSystematicAndDictionaryNamesAreSurelyNames() {
        // A CAS number, a systematic name and a dictionary name each count. A line of names split
        // by semicolons counts only if every part is a name.
        assertTrue(NameRecognizer.isName("50-78-2"));
        assertTrue(NameRecognizer.isName("2-methylpropan-1-ol"));
        assertTrue(NameRecognizer.isName("aspirin"));
        assertTrue(NameRecognizer.isName("aspirin;ethanol"));
        assertFalse(NameRecognizer.isName("xyzzy"));
        assertFalse(NameRecognizer.isName("aspirin;xyzzy"));
        // characters that no name has, and lines of other formats
        assertFalse(NameRecognizer.isName("aspirin@home"));
        assertFalse(NameRecognizer.isName("<molecule>"));
        assertFalse(NameRecognizer.isName("  Mrv1234"));
    }

    @Test
    void namesOfTheDefaultUserDictionaryAreSurelyNames(@TempDir Path dir) throws Exception {
        String name = "my secret compound";
        // This name is known only from the user dictionary, so it must fail before the dictionary
        // is written.
        assertFalse(NameRecognizer.isSurelyName(name));
        // The old value is put back in finally, so later tests see the usual dictionary folder
        // again.
        String dotdir = System.getProperty("beldetia.dotdir");
        try {
            System.setProperty("beldetia.dotdir", dir.toString());
            Files.createDirectories(dir.resolve("naming"));
            // A dictionary line is SMILES, a tab, then the name. The case differs from the name
            // asked for, so the lookup has to ignore case.
            write(dir.resolve("naming"), "user-dict.smi", "CCCCCCO\tMy Secret Compound\n");
            assertTrue(NameRecognizer.isSurelyName(name));
        } finally {
            if (dotdir == null) {
                System.clearProperty("beldetia.dotdir");
            } else {
                System.setProperty("beldetia.dotdir", dotdir);
            }
        }
    }

    @Test
    void namesOfTheWebServiceAreRecognized() throws Exception {
        String name = "quinuclidine";
        assertFalse(NameRecognizer.isSurelyName(name));
        // Port 0 lets the service take a free port, and its URL is read back for the property.
        try (NameWebService service = new NameWebService(0)) {
            System.setProperty("beldetia.naming.n2s.webservice", service.getURL());
            assertTrue(NameRecognizer.isSurelyName(name));
            assertFalse(NameRecognizer.isSurelyName("xyzzy"));
        } finally {
            System.clearProperty("beldetia.naming.n2s.webservice");
            // The converter is updated after the property is cleared, so the last check sees the
            // name as unknown again.
            WebserviceNameConverter.update();
        }
        assertFalse(NameRecognizer.isSurelyName(name));
    }

    @Test
    void aFileOfNamesIsRecognizedLineByLine() throws Exception {
        NameRecognizer recognizer = new NameRecognizer();
        // Before any line the recognizer needs more; one recognized name is enough for it to
        // decide.
        assertTrue(recognizer.needsMore());
        assertTrue(recognizer.tryToRecognize("aspirin", 1).getRight().isEmpty());
        assertFalse(recognizer.needsMore());
        assertTrue(recognizer.tryToRecognize("", 2).getRight().isEmpty());
        recognizer.setLastLine(true);
        assertTrue(recognizer.tryToRecognize("ethanol\tsolvent", 3).getRight().isEmpty());

        NameRecognizer other = new NameRecognizer();
        // A SMILES line rules out the name format, which comes first in the returned collection.
        Collection<String> ruledOut = other.tryToRecognize("C[C@@H](O)C(=O)O", 1).getRight();
        assertEquals("name", ruledOut.iterator().next());

        // the recognizers read a file of names as names, not as a document
        assertEquals("name", new MolImporter(new ByteArrayInputStream("aspirin\nethanol\n".getBytes())).getFormat());
    }
}
