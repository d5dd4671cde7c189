package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.naming.n2s.LanguageRewriter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The debugging mains of the document area: Extractor (whose first name meets the refused name to structure
 * licence) and NameRunRecognizer (whose recognizer exists only with a Chinese or Japanese licence, refused too).
 */
public class DocumentToolsTest {

    @Test
    void extractorMainMeetsTheNameToStructureRefusal() {
        assertThrows(LicenseException.class, () -> Extractor.main(new String[0]));
    }

    @Test
    void nameRunRecognizerFindsRunsWithAnUnknownCharacter() throws Exception {
        InputStream saved = System.in;
        System.setIn(new ByteArrayInputStream("用甲基苯酚钠乙酸处理".getBytes(StandardCharsets.UTF_8)));
        try {
            assertNull(LanguageRewriter.getNameRunRecognizer());
            assertThrows(NullPointerException.class, () -> NameRunRecognizer.main(new String[0]));
        } finally {
            System.setIn(saved);
        }

        // behind the licence: the recognizer that LanguageRewriter makes of its token/translation rules
        NameRunRecognizer recognizer = NameRunRecognizer.create(
                Arrays.asList("甲基", "methyl", "苯酚", "phenol", "乙酸", "acetic acid"), new BitSet());
        assertEquals(Collections.singletonList("钠\t甲基苯酚钠乙酸"), recognizer.findNameCandidates("用甲基苯酚钠乙酸处理"));
        assertEquals(Collections.emptyList(), recognizer.findNameCandidates("甲基苯酚乙酸的制备"));
        // a leading I of the text is no Roman numeral label of the name found after it
        assertEquals("2-甲基苯酚", NameRunRecognizer.create(Arrays.asList("甲基", "methyl", "苯酚", "phenol", "-", "-"),
                new BitSet()).findNamePart("I用2-甲基苯酚处理"));
    }
}
