package beldetia.naming.n2s;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Japanese names to English ones.
 */
public class JN2STest {

    @Test
    void mainTranslatesEachLineOfStandardInput() throws Exception {
        String input = "エタノール\n\n酢酸\nhello\n2-メチルプロパン\n";
        // main reads with the platform charset
        Assumptions.assumeTrue(Charset.defaultCharset().newEncoder().canEncode(input), "platform charset without Japanese");
        InputStream saved = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes(Charset.defaultCharset())));
        try {
            // Empty lines stay empty, and text without Japanese passes through unchanged.
            assertEquals("ethanol\n\nacetic acid\nhello\n2-methylpropane\n",
                    output(() -> JN2S.main(new String[0])).replace(System.lineSeparator(), "\n"));
        } finally {
            System.setIn(saved);
        }
    }

    @Test
    void translationKeepsUnknownCharactersAndConvertsFullwidthOnes() {
        assertEquals("sodium chloride", JN2S.translate("塩化ナトリウム"));
        assertEquals("potassium bromide", JN2S.translate("臭化カリウム"));
        assertEquals("copper sulfate", JN2S.translate("硫酸銅"));
        assertEquals("N,N-dimethylformamide", JN2S.translate("N,N-ジメチルホルムアミド"));
        // a kanji without transliteration: the name is left as it is
        assertEquals("エタノール鬱", JN2S.translate("エタノール鬱"));
        // The fullwidth digit comes out as an ASCII digit.
        assertEquals("2-methylpropane", JN2S.translate("２-メチルプロパン"));
        // The bracketed part is dropped from the translation.
        assertEquals("ethanol", JN2S.translate("エタノール(ノン-プレフェレド ナム)"));
        // Untranslated katakana and the trailing space are both kept.
        assertEquals("アイウ ", JN2S.translate("アイウ "));
        // the tokens cover the text that no rule matches, too
        assertArrayEquals(new String[] {"アイウ", "エタ", "ノール"}, JN2S.tokenize("アイウエタノール"));
    }

    @Test
    void withoutLicenceTheLanguageRewriterLeavesAsianNamesAlone() throws Exception {
        String japanese = "エタノール";
        String chinese = "乙醇";
        // Run in a fresh state, so isForeignName reflects only these two calls.
        assertFalse(ConverterChainTest.inFreshState(() -> {
            // assertSame: the very same string comes back, not an equal copy.
            assertSame(japanese, LanguageRewriter.rewrite(japanese));
            assertSame(chinese, LanguageRewriter.rewrite(chinese));
            return N2S.isForeignName();
        }));
        // Without the licence, neither the tokenizer nor the run recognizer is available.
        assertNull(LanguageRewriter.tokenize(japanese));
        assertNull(LanguageRewriter.getNameRunRecognizer());
    }
}
