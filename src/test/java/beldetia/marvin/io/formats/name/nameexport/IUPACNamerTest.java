package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.tools.ToolsTest;
import beldetia.naming.n2s.N2S;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

public class IUPACNamerTest {

    /** The name of a SMILES, generated just behind the licence check. */
    static String name(String smiles, S2NOptions options) throws IUPACNamer.Error {
        // Calls the generator directly, so no licence refusal stops it.
        return S2NTask.generateName(Util.moleculeFromSmiles(smiles), options);
    }

    static String name(String smiles) throws IUPACNamer.Error {
        return name(Util.moleculeFromSmiles(smiles));
    }

    static String name(Molecule m) throws IUPACNamer.Error {
        S2NOptions options = S2NOptions.IUPAC();
        // A positive timeout runs the namer in a pooled thread, as the last test shows.
        options.timeout = 0;
        return S2NTask.generateName(m, options);
    }

    /** Runs the job with the text as standard input. */
    static void withInput(String text, ToolsTest.Job job) throws Exception {
        // System.in is restored in finally so later tests read the real input.
        InputStream saved = System.in;
        System.setIn(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        try {
            job.run();
        } finally {
            System.setIn(saved);
        }
    }

    @Test
    void mainReportsBadLinesAndStopsAtTheLicenceRefusal() throws Exception {
        String out = ToolsTest.output(() -> {
            LicenseException e = assertThrows(LicenseException.class,
                    () -> withInput("C1CC\nCCO\nCCC\n", () -> IUPACNamer.main(new String[] {"-smiles", "-x"})));
            assertTrue(e.getMessage().contains("Structure to Name"));
        });
        assertEquals("Unknown option: -x\nInvalid SMILES string\n", out);
    }

    /**
     * Fields are split at '|'. The quoted SMILES carry CXSMILES radical marks, whose own bars
     * would otherwise split the field.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "CCO                 | ethanol",
        "CC(C)CO             | 2-methylpropan-1-ol",
        "CC(C)(C)C           | 2,2-dimethylpropane",
        "OC(=O)c1ccccc1      | benzoic acid",
        "OC1CCCCC1           | cyclohexanol",
        "CC(=O)CCCC          | hexan-2-one",
        "c1ccncc1            | pyridine",
        "c1ccc2ccccc2c1      | naphthalene",
        "CCOC(C)=O           | ethyl acetate",
        "c1ccc(cc1)-c1ccccc1 | 1,1'-biphenyl",
        "C1CC2CCC1C2         | bicyclo[2.2.1]heptane",
        "C1CCC2(CC1)CCCC2    | spiro[4.5]decane",
        "C[C@@H](O)CC        | (2R)-butan-2-ol",
        "C/C=C/C             | (2E)-but-2-ene",
        "[Na+].[Cl-]         | sodium chloride",
        "ClC(Cl)Cl           | trichloromethane",
        "O=[N+]([O-])c1ccccc1 | nitrobenzene",
        "O=Nc1ccccc1         | nitrosobenzene",
        "[N-]=[N+]=Nc1ccccc1 | azidobenzene",
        "O=C=Nc1ccccc1       | isocyanatobenzene",
        "Cc1c(cc(cc1[N+](=O)[O-])[N+](=O)[O-])[N+](=O)[O-] | 2-methyl-1,3,5-trinitrobenzene",
        "OC(=O)c1ccc(cc1)[N+](=O)[O-] | 4-nitrobenzoic acid",
        "C[N+](=O)[O-]       | nitromethane",
        "OP(O)(O)=O          | phosphoric acid",
        "OS(O)(=O)=O         | sulfuric acid",
        "[Na+].[Na+].[O-]S([O-])(=O)=O | disodium sulfate",
        "OS(O)=O             | sulfurous acid",
        "NC(O)=O             | carbamic acid",
        "CC(=N)N             | ethanimidamide",
        "C/C(=N/O)N          | (Z)-N'-hydroxyethanimidamide",
        "CC(=O)S             | ethanethioic S-acid",
        "CC(=N)O             | ethanimidic acid",
        "OC(=O)C(O)=O        | oxalic acid",
        "COC(=O)C(O)=O       | methoxy(oxo)acetic acid",
        "'OO |^1:0|'         | hydroperoxyl",
        "'CC(=O)N |^1:3|'    | acetamidyl",
        "[H].[Na]            | sodium hydrogen",
        "'[Na] |^1:0|'       | sodio",
    })
    void structuresGetTheirIupacNames(String smiles, String expected) throws Exception {
        assertEquals(expected, name(smiles));
    }

    /**
     * The name of a SMILES whose atom i is in stereo group groups[i] (0: none) of the type (2 relative, 3 racemic),
     * as name to structure marks the atoms of rel- and rac- names.
     */
    static String nameWithStereoGroups(String smiles, int type, int... groups) throws IUPACNamer.Error {
        // Group 0 leaves an atom without a stereo group; atoms with the same number share a group.
        Molecule m = Util.moleculeFromSmiles(smiles);
        for (int i = 0; i < groups.length; i++) {
            if (groups[i] != 0) {
                m.getAtom(i).setStereoGroupType(type);
                m.getAtom(i).setStereoGroupNumber(groups[i]);
            }
        }
        return name(m);
    }

    @Test
    void relativeAndRacemicStereoGroupsGetTheirMarkers() throws Exception {
        // the structure of rel-(2R,3S)-3-methylpentan-2-ol, read by name to structure behind its licence check
        Method read = N2S.class.getDeclaredMethod("importSingleName", String.class);
        read.setAccessible(true);
        Molecule rel;
        try {
            rel = (Molecule) read.invoke(null, "rel-(2R,3S)-3-methylpentan-2-ol");
        } finally {
            // The reader leaves the rel flag set in the shared state. Clearing it in finally keeps
            // it from marking later names.
            N2S.getState().rel = false;
        }
        assertEquals("rel-(2R,3S)-3-methylpentan-2-ol", name(rel));
        // drawn as its enantiomer
        assertEquals("rel-(2R,3S)-3-methylpentan-2-ol", nameWithStereoGroups("C[C@@H]([C@@H](CC)C)O", 2, 0, 1, 1));
        assertEquals("rac-(2R,3S)-3-methylpentan-2-ol", nameWithStereoGroups("C[C@H]([C@H](CC)C)O", 3, 0, 1, 1));
        // Two relative groups give * for group 1 and ** for group 2 in place of a rel- prefix.
        assertEquals("(2R*,3S*,5R**,6S**)-5-methylheptane-2,3,6-triol",
                nameWithStereoGroups("C[C@@H](O)[C@@H](O)C[C@H](C)[C@@H](C)O", 2, 0, 1, 0, 1, 0, 0, 2, 0, 2));
    }

    @Test
    void unsupportedStructuresGiveTheirErrors() {
        // Query atoms, atom lists and more than one radical centre are refused with a message that
        // says why.
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name("CC*"));
        assertTrue(e.getMessage().contains("it contains a query atom"), e.getMessage());
        e = assertThrows(IUPACNamer.Error.class, () -> name("C[C,N]O"));
        assertTrue(e.getMessage().contains("it contains an atom list"), e.getMessage());
        e = assertThrows(IUPACNamer.Error.class, () -> name("CCC |^1:0,2|"));
        assertTrue(e.getMessage().contains("Multiple radicals"), e.getMessage());
        // An unclosed ring gives null, not an exception.
        assertNull(Util.moleculeFromSmiles("C1CC"));
    }

    @Test
    void aTimeoutRunsTheNamerInAPooledThread() throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        options.timeout = 30;
        assertEquals("cyclohexanol", name("OC1CCCCC1", options));
        // With a timeout set, an error in the pooled thread still comes back as IUPACNamer.Error
        // with its message.
        IUPACNamer.Error e = assertThrows(IUPACNamer.Error.class, () -> name("CC*", options));
        assertTrue(e.getMessage().contains("query atom"), e.getMessage());
    }
}
