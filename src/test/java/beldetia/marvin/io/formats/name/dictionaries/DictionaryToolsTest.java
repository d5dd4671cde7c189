package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.formats.MolImporter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

public class DictionaryToolsTest {

    @Test
    void buildBlacklistPrintsTheWordsThatAreTraditionalNamesButNotCommonWords(@TempDir Path dir) throws Exception {
        // Only acetone, Aspirin and benzene are printed. water, table, the and xyzzy are left out,
        // and the blank line prints nothing.
        String words = write(dir, "words.txt", "acetone\nwater\ntable\n\nAspirin\nthe\nbenzene\nxyzzy\n").toString();
        // it opens (and leaves empty) blacklist.txt in the working folder
        File blacklist = new File("blacklist.txt");
        // The file is deleted afterwards only if this test created it, so a file that was already
        // there stays.
        boolean existed = blacklist.exists();
        try {
            assertEquals("acetone\nAspirin\nbenzene\n",
                    output(() -> BuildBlacklist.main(new String[] {words})).replace(System.lineSeparator(), "\n"));
        } finally {
            if (!existed) {
                blacklist.delete();
            }
        }
    }

    @Test
    void blacklistKnowsCommonWordsPrefixesAcronymsAndVernacularNames() {
        assertTrue(Blacklist.isCommonLanguageWord("The"));
        assertFalse(Blacklist.isCommonLanguageWord("aspirin"));
        assertEquals(Blacklist.Status.CommonWord, Blacklist.isCommonLanguageWord("ether", true, true, null));
        // "table" starts the dictionary name "table salt"
        assertEquals(Blacklist.Status.Prefix, Blacklist.isCommonLanguageWord("table", true, true, null));
        // water is Unknown with the first flag set and a common word with it cleared.
        assertEquals(Blacklist.Status.Unknown, Blacklist.isCommonLanguageWord("water", true, true, null));
        assertEquals(Blacklist.Status.CommonWord, Blacklist.isCommonLanguageWord("water", false, true, null));
        // With the second flag cleared, an unknown all-capital word like XYZ is a common word, but
        // DMF is not.
        assertEquals(Blacklist.Status.CommonWord, Blacklist.isCommonLanguageWord("XYZ", true, false, null));
        assertEquals(Blacklist.Status.Unknown, Blacklist.isCommonLanguageWord("DMF", true, false, null));
        // The last argument adds more common words, which are compared without regard to case.
        assertEquals(Blacklist.Status.CommonWord, Blacklist.isCommonLanguageWord("Foo", true, true, java.util.Collections.singleton("foo")));
    }

    @Test
    void moleculeComparatorDemoFindsTheTwoMacrolidesDifferent() throws Exception {
        assertEquals("C43N2O14 != C44N2O13\nfalse\n",
                output(() -> MoleculeComparator.main(new String[0])).replace(System.lineSeparator(), "\n"));
    }

    @Test
    void moleculesAreEqualWhateverTheirSmilesAndStereoMattersUnlessIgnored() throws Exception {
        MoleculeComparator comparator = new MoleculeComparator();
        // Kekulé or aromatic form and atom order do not affect equality.
        assertTrue(comparator.eq(MolImporter.importMol("C1=CC=CC=C1O", "smiles"), MolImporter.importMol("Oc1ccccc1", "smiles")));
        assertFalse(comparator.eq(MolImporter.importMol("CCO", "smiles"), MolImporter.importMol("COC", "smiles")));
        String l = "C[C@H](N)C(=O)O";
        String d = "C[C@@H](N)C(=O)O";
        // Enantiomers differ unless ignoreStereo is set.
        assertFalse(comparator.eq(MolImporter.importMol(l, "smiles"), MolImporter.importMol(d, "smiles")));
        assertTrue(new MoleculeComparator().ignoreStereo().eq(MolImporter.importMol(l, "smiles"), MolImporter.importMol(d, "smiles")));
        // The order of fragments in a salt does not matter.
        assertTrue(MoleculeComparator.equal(MolImporter.importMol("[Na+].[Cl-]", "smiles"), MolImporter.importMol("[Cl-].[Na+]", "smiles")));
    }
}
