package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.s2n.NoKnownNameException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class TraditionalDictionaryFromStructureTest {

    static String common(String smiles, boolean all) throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        options.common = true;
        options.all = all;
        // getTraditionalName takes no options argument and reads them from this state, so the
        // state must be set before the call.
        State.setStateWithOptions(options);
        return TraditionalDictionaryFromStructure.getTraditionalName(Util.moleculeFromSmiles(smiles));
    }

    @Test
    void theCommonOptionNamesFromTheDictionary() throws Exception {
        S2NOptions options = S2NOptions.IUPAC();
        options.timeout = 0;
        options.common = true;
        assertEquals("aspirin", IUPACNamerTest.name("CC(=O)Oc1ccccc1C(=O)O", options));
    }

    @Test
    void theExportedNameIsTheOneTable2Prefers() throws Exception {
        assertEquals("ethanol", common("OCC", false));
        assertEquals("hydrogen chloride", common("Cl", false));
        // With all set, every dictionary name comes back, one per line, the preferred one first.
        assertEquals("ethanol\nethyl alcohol\ngrain alcohol", common("CCO", true));
        // A structure with no dictionary entry throws instead of returning null.
        assertThrows(NoKnownNameException.class, () -> common("CCCCCCCCCC", false));
    }

    @Test
    void theTraditionalPresetUsesTable2() throws Exception {
        S2NOptions traditional = S2NOptions.traditional();
        traditional.timeout = 0;
        assertEquals("acetone", IUPACNamerTest.name("CC(C)=O", traditional));
        assertEquals("o-xylene", IUPACNamerTest.name("Cc1ccccc1C", traditional));
        assertEquals("toluene", IUPACNamerTest.name("Cc1ccccc1", traditional));
        // The traditional preset names only what the table holds; a ketone without an entry gets
        // its systematic name.
        assertEquals("hexan-2-one", IUPACNamerTest.name("CC(=O)CCCC", traditional));
        // Without the preset, the same acetone structure keeps its systematic name.
        assertEquals("propan-2-one", IUPACNamerTest.name("CC(C)=O"));
    }

    @Test
    void theDictionaryNamesAStructureTheNamerCannot() {
        assertEquals("isopropanol", NamingCentral.nameFromSmiles(Util.moleculeFromSmiles("OC(C)C")));
        // Here no entry gives null, not an exception.
        assertNull(NamingCentral.nameFromSmiles(Util.moleculeFromSmiles("CCCCCCCCCC")));
    }
}
