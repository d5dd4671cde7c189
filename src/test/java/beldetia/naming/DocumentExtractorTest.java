package beldetia.naming;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.naming.document.Documents;
import beldetia.naming.document.Extractor;
import beldetia.naming.document.HTMLWordReader;
import beldetia.naming.document.WordReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The legacy document extractor: its start meets the refused licence; the documents are then read by its reading
 * loop, just behind the check. The words of the documents are SMILES, or common or trivial words that never
 * reach name to structure (refused too).
 */
public class DocumentExtractorTest {
    static {
        // Run in a static block so it is in place before the first test of the class.
        Documents.useTesseract();
    }

    private static final String TEXT = "It was c1ccccc1O but it was CCN(CC)CC";

    /** The reading loop of DocumentExtractor.process, behind its licence check. */
    private static List<DocumentExtractor.Hit> hits(DocumentExtractor x, WordReader in) throws IOException {
        // Set before reading, so the extractor works on the same reader that this loop advances.
        x.wordReader = in;
        for (String word; (word = in.readWord()) != null;) {
            // Compared by identity, as the marker is one shared object. A sentence end flushes the
            // hits gathered so far.
            if (word == WordReader.newSentenceMarker) {
                x.getHits();
                continue;
            }
            // Flushes before the page number changes, so pending hits keep the old page. The
            // prefix and the last two characters are cut: "<<PAGE12>>" gives 12. The marker word
            // is then put like any other word.
            if (word.startsWith("<<PAGE")) {
                x.getHits();
                x.pageNum = Integer.parseInt(word.substring("<<PAGE".length(), word.length() - 2));
            }
            x.ex.putWord(word, new Extractor.Position(in.getWordStart()));
        }
        // Hits still pending at the end of the input are flushed here.
        return x.getHits();
    }

    @Test
    void plainTextHitsTellTheCharacterWhereTheyStart(@TempDir Path dir) throws Exception {
        File file = write(dir, "solvents.txt", TEXT).toFile();
        assertThrows(LicenseException.class, () -> DocumentExtractor.main(new String[] {"-smiles", file.getPath()}));

        List<DocumentExtractor.Hit> hits = hits(new DocumentExtractor(file), new WordReader(new StringReader(TEXT)));
        assertEquals(2, hits.size());
        // Positions count from 1, hence + 1. A hit prints as position, text and structure as
        // SMILES, separated by colons.
        assertEquals(TEXT.indexOf("c1ccccc1O") + 1 + ":c1ccccc1O:Oc1ccccc1", hits.get(0).toString());
        assertEquals(TEXT.indexOf("CCN(CC)CC") + 1, hits.get(1).position);
        // -1 means the source has no pages.
        assertEquals(-1, hits.get(1).getPageNumber());
    }

    @Test
    void withLineHitsTellTheLineWhereTheyStand(@TempDir Path dir) throws Exception {
        String text = "It was c1ccccc1O\nbut it was not\nit was (CCN(CC)CC)\n";
        File file = write(dir, "solvents.txt", text).toFile();
        assertThrows(LicenseException.class, () -> DocumentExtractor.main(new String[] {"-smiles", "-line", file.getPath()}));
        try {
            List<DocumentExtractor.Hit> hits = hits(new DocumentExtractor(file), new WordReader(new StringReader(text)));
            assertEquals(Arrays.asList(1, 3), Arrays.asList(hits.get(0).position, hits.get(1).position));
        } finally {
            // In finally, so that -char is set again for the following tests even when the asserts
            // fail.
            assertThrows(LicenseException.class, () -> DocumentExtractor.main(new String[] {"-char", file.getPath()}));
        }
    }

    @Test
    void htmlHitsTellTheirCharacterInTheSource() throws Exception {
        String html = "<html><body><p>It was <b>c1ccccc1O</b></p><div>it was CCN(CC)CC</div></body></html>";
        DocumentExtractor x = new DocumentExtractor(html);
        // Throws at the licence check, before any reading.
        assertThrows(LicenseException.class, () -> x.processHTML());

        List<DocumentExtractor.Hit> hits = hits(x, new HTMLWordReader(new StringReader(html)));
        assertEquals(html.indexOf("c1ccccc1O") + 1, hits.get(0).position);
        assertEquals(html.indexOf("CCN(CC)CC") + 1, hits.get(1).position);

        // a block tag with attributes, and an end tag, end a sentence too
        WordReader in = new HTMLWordReader(new StringReader("<div class=\"x\">c1ccccc1O</div>it"));
        assertSame(WordReader.newSentenceMarker, in.readWord());
        assertEquals("c1ccccc1O", in.readWord());
        assertSame(WordReader.newSentenceMarker, in.readWord());
    }

    @Test
    void pdfHitsTellTheirPageAlsoOnAScannedPage(@TempDir Path dir) throws Exception {
        File pdf = dir.resolve("solvents.pdf").toFile();
        Files.write(pdf.toPath(), Documents.bytes(
                Documents.pdf(new String[] {"It was c1ccccc1O", "it was CCN(CC)CC"}, Documents.scan("CCN(CC)CC"))));
        DocumentExtractor x = DocumentExtractor.readPDF(pdf);
        assertThrows(LicenseException.class, () -> x.processPlainText());

        // readPDF filled the private reader field; the text is taken from there, since
        // processPlainText stopped at the check.
        Field reader = DocumentExtractor.class.getDeclaredField("reader");
        reader.setAccessible(true);
        // The page markers are listed so that they do not count as hits, leaving exactly three.
        x.ex.options.ignoreList = new HashSet<>(Arrays.asList("<<page1>>", "<<page2>>", "<<page3>>"));
        List<DocumentExtractor.Hit> hits = hits(x, new WordReader((BufferedReader) reader.get(x)));
        // Pages 1 and 2 are text; page 3 is the scan, read by OCR.
        assertEquals(3, hits.size());
        for (int i = 0; i < 3; i++) {
            assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CCN(CC)CC").get(i), hits.get(i).text);
            assertEquals(i + 1, hits.get(i).getPageNumber());
        }
    }
}
