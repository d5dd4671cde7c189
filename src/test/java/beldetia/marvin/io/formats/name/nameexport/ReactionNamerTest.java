package beldetia.marvin.io.formats.name.nameexport;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

public class ReactionNamerTest {

    @Test
    void aReactionIsNamedReactantsArrowProducts() throws Exception {
        // The reactant and product are joined by a long right arrow, with a space on each side.
        assertEquals("ethanol \u27f6 acetaldehyde", IUPACNamerTest.name("CCO>>CC=O"));
    }

    @Test
    void componentsAreJoinedAndAgentsSplitTheArrow() throws Exception {
        assertEquals("ethanol + acetic acid \u27f6 ethyl acetate + water",
                IUPACNamerTest.name("CCO.CC(=O)O>>CCOC(C)=O.O"));
        assertEquals("ethanol \u2015(platinum)\u2192 acetaldehyde", IUPACNamerTest.name("CCO>[Pt]>CC=O"));
        // With unicode off, the agent arrow is written in ASCII as -(agent)-> instead of a
        // box-drawing bar and arrow.
        S2NOptions ascii = S2NOptions.IUPAC();
        ascii.timeout = 0;
        ascii.unicode = false;
        assertEquals("ethanol -(platinum)-> acetaldehyde", IUPACNamerTest.name("CCO>[Pt]>CC=O", ascii));
        // A single molecule is not a reaction, so getName returns null instead of a name.
        assertNull(ReactionNamer.getName(Util.moleculeFromSmiles("CCO"), ascii));
    }
}
