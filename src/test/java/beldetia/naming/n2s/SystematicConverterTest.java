package beldetia.naming.n2s;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.*;

public class SystematicConverterTest {

    static String smiles(Molecule m) throws Exception {
        // Both expected and actual SMILES go through this export, so the comparison does not
        // depend on atom order.
        return MolExporter.exportToFormat(m, "smiles:u");
    }

    static String canonical(String smiles) throws Exception {
        return smiles(MolImporter.importMol(smiles, "smiles"));
    }

    @Test
    void mainIsRefusedByTheLicence() {
        LicenseException e = assertThrows(LicenseException.class,
                () -> SystematicNameConverter.main(new String[] {"methane"}));
        assertTrue(e.getMessage().contains("Name to Structure"));
    }

    /**
     * '|' separates the columns because the names contain commas. The two dispiro forms, with and
     * without superscript locants, must give the same structure.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource(delimiter = '|', value = {
        "methane | C",
        "propan-2-ol | CC(C)O",
        "2-methylpropan-1-ol | CC(C)CO",
        "2,2-dimethylpropane | CC(C)(C)C",
        "butanoic acid | CCCC(O)=O",
        "ethyl ethanoate | CCOC(C)=O",
        "hexan-2-one | CCCCC(C)=O",
        "pent-2-ene | CCC=CC",
        "but-1-yne | CCC#C",
        "3-chloropropanal | ClCCC=O",
        "1,2-dichlorobenzene | Clc1ccccc1Cl",
        "cyclohexanol | OC1CCCCC1",
        "cyclohexa-1,3-diene | C1CC=CC=C1",
        "pyridin-2-amine | Nc1ccccn1",
        "1,3-thiazole | c1cscn1",
        "oxolane | C1CCOC1",
        "3,4-dihydro-2H-pyran | C1CC=COC1",
        "2H-indene | C1C=C2C=CC=CC2=C1",
        "bicyclo[2.2.1]heptane | C1CC2CCC1C2",
        "tricyclo[3.3.1.1^{3,7}]decane | C1C2CC3CC1CC(C2)C3",
        "7-oxabicyclo[2.2.1]heptane | C1CC2CCC1O2",
        "spiro[4.5]decane | C1CCC2(CC1)CCCC2",
        "dispiro[4.2.4.2]tetradecane | C1CCC2(C1)CCC1(CCCC1)CC2",
        "dispiro[4.2.4^{8}.2^{5}]tetradecane | C1CCC2(C1)CCC1(CCCC1)CC2",
        "1,1'-spirobi[indene] | C1=Cc2ccccc2C11C=Cc2ccccc12",
        "1,2,3,4-tetrahydronaphthalene | C1CCc2ccccc2C1",
        "(2R)-butan-2-ol | CC[C@@H](C)O",
        "(2E)-but-2-enedioic acid | OC(=O)/C=C/C(O)=O",
        "sodium ethanoate | [Na+].CC([O-])=O",
        "N,N-dimethylethanamine | CCN(C)C",
        "propanehydrazide | CCC(=O)NN",
        "1,1-diphenylhydrazine | NN(c1ccccc1)c1ccccc1",
        "triphenylphosphane oxide | O=P(c1ccccc1)(c1ccccc1)c1ccccc1",
        "triphenylphosphane sulfide | S=P(c1ccccc1)(c1ccccc1)c1ccccc1",
        "disiloxane | [SiH3]O[SiH3]",
        "disulfane | SS",
        "cyclotrisiloxane | [SiH2]1O[SiH2]O[SiH2]O1",
        "1-tert-butyl-4-methylbenzene | Cc1ccc(cc1)C(C)(C)C",
        "isobutylbenzene | CC(C)Cc1ccccc1",
        "isobutane | CC(C)C",
        "sec-butylbenzene | CCC(C)c1ccccc1",
        "isopentyl acetate | CC(C)CCOC(C)=O",
        "1-methylpyridin-1-ium | C[n+]1ccccc1",
        "propanone | CC(C)=O",
        "butanone | CCC(C)=O",
        "O-ethyl butanedioic acid ester | CCOC(=O)CCC(O)=O",
    })
    void namesGiveTheirStructure(String name, String expected) throws Exception {
        // A new converter for each name, so no state carries over between cases.
        assertEquals(canonical(expected), smiles(new SystematicConverter().convert(name)));
    }

    @Test
    void ligaturesAreReadAsTheirLetters() throws Exception {
        // The "fl" ligature character has to be read as the letters f and l.
        assertEquals(canonical("CC(C)F"), smiles(new SystematicConverter().convert("2-\ufb02uoropropane")));
    }

    @Test
    void wrongSpiroDescriptorsAreRejected() {
        // A spiro descriptor has two ring sizes; three are rejected.
        assertThrows(NameFormatException.class, () -> new SystematicConverter().convert("spiro[4.5.6]pentadecane"));
        // Superscript locant 3 does not fit here, where 8 is accepted in the listed valid form.
        assertThrows(NameFormatException.class, () -> new SystematicConverter().convert("dispiro[4.2.4^{3}.2]tetradecane"));
    }
}
