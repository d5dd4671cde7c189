package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

public class IUPACNumberingTest {

    /**
     * The locants of the atoms, computed as NamingCentral.getNumbering does just behind its licence check.
     */
    static String numbering(String smiles) throws Exception {
        Molecule m = Util.moleculeFromSmiles(smiles);
        // The state is set up as numbering does it, with numberingOnly and foreignCall on.
        State.setStateWithOptions(S2NOptions.IUPAC());
        State.getState().numberingOnly = true;
        State.getState().foreignCall = true;
        Part[] parts = NamingCentral.analyse(m);
        int[] res = new int[m.getAtomCount()];
        Method set = NamingCentral.class.getDeclaredMethod("setAtomNumbering", Part.class, int[].class);
        set.setAccessible(true);
        // The parts are numbered from last to first, all into the same array.
        for (int p = parts.length; --p >= 0;) {
            set.invoke(null, parts[p], res);
        }
        StringBuilder sb = new StringBuilder();
        for (int locant : res) {
            // Locants are joined by single spaces. An atom with no locant gives an empty string,
            // which is why CCC(O)C shows two spaces.
            sb.append(sb.length() > 0 ? " " : "").append(Util.locant(locant));
        }
        return sb.toString();
    }

    @Test
    void numberingEndsInTheLicenceRefusal() {
        Molecule m = Util.moleculeFromSmiles("c1ccc2ccccc2c1");
        assertThrows(LicenseException.class, () -> new IUPACNumbering().numberMolecule(m));
        assertThrows(LicenseException.class, () -> new IUPACNumbering().numberMolecule(m, true));
    }

    @Test
    void atomsGetTheLocantsOfTheName() throws Exception {
        // Fusion atoms get lettered locants such as 4a and 8a.
        assertEquals("3 2 1 8a 8 7 6 5 4a 4", numbering("c1ccc2ccccc2c1"));
        assertEquals("6 5 4 3 2 1 7", numbering("C1CC2CCC1C2"));
        assertEquals("4 3 2  1", numbering("CCC(O)C"));
    }
}
