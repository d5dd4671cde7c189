package beldetia.naming;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;

import java.io.BufferedWriter;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The SGML annotator: its start meets the refused licence of DocumentExtractor; the annotation is then made from the
 * hits of DocumentExtractor's reading loop, just behind that check. The chemical words are SMILES: names would meet
 * the refused name to structure licence, as -d shows.
 */
public class SGMLAnnotatorTest {
    private static final String SGML = "<DOC>\n<P>It was c1ccccc1O but it was <I>CCN(CC)CC</I></P>\n</DOC>\n";

    /** The hits of DocumentExtractor.processHTML, from its reading loop behind the licence check. */
    private static List<DocumentExtractor.Hit> hits(String text) throws Exception {
        // A new extractor per text; only sentence ends are handled, as this text has no page
        // markers.
        DocumentExtractor x = new DocumentExtractor(text);
        WordReader in = new HTMLWordReader(new StringReader(text));
        for (String word; (word = in.readWord()) != null;) {
            if (word == WordReader.newSentenceMarker) {
                x.getHits();
            } else {
                x.ex.putWord(word, new Extractor.Position(in.getWordStart()));
            }
        }
        return x.getHits();
    }

    @Test
    void namesAreTaggedAndShownInTablesOfTheHtml(@TempDir Path dir) throws Exception {
        File file = write(dir, "solvents.sgm", SGML).toFile();
        assertThrows(LicenseException.class, () -> SGMLAnnotator.main(new String[] {file.getPath()}));

        SGMLAnnotator annotator = new SGMLAnnotator();
        StringWriter html = new StringWriter();
        // annotate writes the image version to this field, so a buffer takes its place to be read
        // back.
        annotator.html = new BufferedWriter(html);
        // annotate is private, so it is called by reflection with the SGML and its hits.
        Method annotate = SGMLAnnotator.class.getDeclaredMethod("annotate", String.class, List.class);
        annotate.setAccessible(true);
        // The return value is the SGML with each hit wrapped in a chemical-structure tag; markup
        // around the hit, such as <I>, stays in place.
        assertEquals("<DOC>\n<P>It was <chemical-structure>c1ccccc1O</chemical-structure> but it was "
                + "<I><chemical-structure>CCN(CC)CC</chemical-structure></I></P>\n</DOC>\n", annotate.invoke(annotator, SGML, hits(SGML)));
        // The writer is buffered, so it must be flushed before the StringWriter is read.
        annotator.html.flush();
        // Each hit becomes an inline table: a base64 PNG of the structure above its text. (?s)
        // lets .* cross line breaks.
        assertTrue(html.toString().matches("(?s)<DOC>\n<P>It was <table style='display:inline-table'><tr><td><img src='data:image/png;base64,[\\w+/=]+' /></td></tr>"
                + "<tr><td align='center'>c1ccccc1O</td></tr></table> but it was <I><table .*CCN\\(CC\\)CC</td></tr></table></I></P>\n</DOC>\n"),
                html.toString());
    }

    @Test
    void deannotateChecksEachTaggedNameAndKeepsTheText(@TempDir Path dir) throws Exception {
        String tagged = write(dir, "tagged.sgm", "<P>It was <chemical-structure>phenol</chemical-structure></P>\n").toString();
        // With -d, each tagged name goes through name to structure, which meets the refused
        // licence.
        LicenseException e = assertThrows(LicenseException.class, () -> SGMLAnnotator.main(new String[] {tagged, "-d"}));
        assertTrue(e.getMessage().contains("Name to Structure"));

        String plain = write(dir, "plain.sgm", "<P>It was nothing</P>\n").toString();
        // With no tags nothing is checked: -d succeeds and writes plain_annot.sgm next to the
        // input, with the text unchanged.
        SGMLAnnotator.main(new String[] {plain, "-d"});
        assertEquals("<P>It was nothing</P>\n", new String(Files.readAllBytes(dir.resolve("plain_annot.sgm")), StandardCharsets.UTF_8));
    }
}
