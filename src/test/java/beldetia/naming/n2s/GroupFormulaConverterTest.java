package beldetia.naming.n2s;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class GroupFormulaConverterTest {

    @Test
    void mainEchoesTheLinesThatAreNotGroupFormulas() throws Exception {
        String out = StandardizeTest.withInput("-CH2OH\nCOOH-\nmethanol\n-CH3\nbenzene\n-\n",
                () -> GroupFormulaConverter.main(new String[0]));
        // Formulas with a leading or a trailing dash print nothing; a lone dash is not a group
        // formula and is echoed. Line endings are normalised for Windows.
        assertEquals("methanol\nbenzene\n-\n", out.replace("\r\n", "\n"));
    }

    @Test
    void groupFormulasGiveAnEmptyFormulaMolecule() throws Exception {
        assertEquals("formula", GroupFormulaConverter.instance.convert("-CH2CH2OH").getProperty("type"));
        assertEquals(0, GroupFormulaConverter.instance.convert("-C(CH3)3").getAtomCount());
        // An unbalanced parenthesis or a missing dash gives null, not an exception.
        assertNull(GroupFormulaConverter.instance.convert("-CH2)OH"));
        assertNull(GroupFormulaConverter.instance.convert("CH2OH"));
    }
}
