package beldetia.naming.document.patent;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Patents fetched from the stand-in EPO and USPTO server on this machine.
 */
public class PatentFetcherTest {
    private static PatentServer server;

    @BeforeAll
    static void startServer() throws IOException {
        // Port 0 lets the system choose a free port.
        server = new PatentServer(0);
        server.start();
        // stopServer clears these two properties by name, so it must stay in step with what is set
        // here.
        server.setSystemProperties();
    }

    @AfterAll
    static void stopServer() {
        server.stop();
        System.clearProperty("beldetia.naming.patent.epo.url");
        System.clearProperty("beldetia.naming.patent.uspto.url");
    }

    @Test
    void usPatentFetcherPrintsThePatentFromTheBulkFileOfItsPublicationWeek() throws Exception {
        String xml = output(() -> USPatentFetcher.main(new String[] {"US8935806B1"}));
        assertTrue(xml.startsWith("<?xml"));
        // The patent comes out of the bulk file of its publication week, named with that date.
        assertTrue(xml.contains("file=\"US08935806-20150113.XML\""));
        assertTrue(xml.contains("2-Chloropyridine is converted to 2-methoxypyridine"));
        assertTrue(xml.trim().endsWith("</us-patent-grant>"));
        // the other patent of the same week is left out
        assertFalse(xml.contains("08935805"));
    }

    @Test
    void patentNumbersAreReadWithSeparatorsAndUSNumbersPaddedToSevenDigits() {
        // Lower case, spaces, commas and the trailing newline are all accepted.
        PatentNumber pn = new PatentNumber("us 8,935,805 B2\n");
        assertTrue(pn.hasValidSyntax());
        assertEquals("US8935805B2", pn.toString());
        assertEquals("US8935805", pn.getEPODOC());
        assertEquals("8935805", pn.getNumber());

        // The number keeps its leading zero, but the EPODOC form drops it.
        PatentNumber old = new PatentNumber("US-0123456");
        assertEquals("0123456", old.getNumber());
        assertEquals("US123456", old.getEPODOC());

        PatentNumber ep = new PatentNumber("EP1234567A1");
        assertEquals("EP", ep.getCountryCode());
        assertEquals("1234567", ep.getNumber());

        // Without a country code the syntax is invalid. An invalid number prints as the text
        // given.
        assertFalse(new PatentNumber("8935805").hasValidSyntax());
        assertFalse(new PatentNumber("benzene").hasValidSyntax());
        assertEquals("benzene", new PatentNumber("benzene").toString());
    }

    @Test
    void fetchReadsTheOldStyleBulkFilesUntil2004() throws IOException {
        String xml = PatentFetcher.fetch(new PatentNumber("US6334567B1"));
        assertTrue(xml.contains("<B110><DNUM><PDAT>06334567</PDAT></DNUM></B110>"));
        assertTrue(xml.contains("acetylsalicylic acid"));
        assertTrue(xml.trim().endsWith("</PATDOC>"));
    }

    @Test
    void fetchFailsForUnknownPatentsMissingBulkFilesAndOtherCountries() {
        // unknown to the EPO (404)
        assertThrows(IOException.class, () -> PatentFetcher.fetch(new PatentNumber("US1111111")));
        // known to the EPO, but not in the bulk file of its week
        IOException notInWeek = assertThrows(IOException.class, () -> PatentFetcher.fetch(new PatentNumber("US8935807B2")));
        // The message names the week whose bulk file was searched.
        assertTrue(notInWeek.getMessage().contains("20150113"));
        // no bulk file for the week (404)
        assertThrows(IOException.class, () -> PatentFetcher.fetch(new PatentNumber("US8000000B2")));
        // the full text is fetched for US patents only
        assertThrows(IOException.class, () -> PatentFetcher.fetch(new PatentNumber("EP1234567A1")));
    }
}
