package beldetia.naming.document.annotate;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.tools.ToolsTest;
import beldetia.naming.document.Documents;
import beldetia.naming.document.TesseractProcessOCR;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * The mains of the converters, run as their code does: Xml2Html on stdin; the developer mains on their fixed
 * files, whose result they then try to open in a browser (java.awt.Desktop), which this platform does not have.
 */
public class ConverterMainsTest {
    static {
        Documents.useTesseract();
    }

    private static final File TMP = new File(System.getProperty("java.io.tmpdir"));

    /** Runs the developer main, which fails at Desktop.browse; returns the HTML it wrote into the temporary directory. */
    private static String browsed(ToolsTest.Job main) throws Exception {
        Set<String> before = new HashSet<>(Arrays.asList(TMP.list()));
        assertThrows(UnsupportedOperationException.class, main::run); // also HeadlessException without display
        for (File f : TMP.listFiles()) {
            if (f.getName().startsWith("beldetia") && f.getName().endsWith(".html") && !before.contains(f.getName())) {
                try {
                    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                } finally {
                    f.delete();
                }
            }
        }
        return fail("no output");
    }

    @Test
    void xml2HtmlTurnsTheElementsOfStdinIntoSpans() throws Exception {
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(("<?xml version=\"1.0\"?>\n<us-patent-grant><abstract id=\"a\"><p num=\"1\">"
                + "The solvent was c1ccccc1O</p></abstract></us-patent-grant>").getBytes(StandardCharsets.UTF_8)));
        try {
            assertEquals("<!DOCTYPE html><html><head><meta http-equiv='content-type' content='text/html; charset=UTF-8' /></head>"
                    + "<body><div id='page-container'>\n<span class='us-patent-grant'><span class='abstract' id=\"a\"><p num=\"1\">"
                    + "The solvent was c1ccccc1O</p></span></span></div></body></html>", output(() -> Xml2Html.main(new String[0])));
        } finally {
            System.setIn(stdin);
        }
    }

    @Test
    void hocr2HtmlAndHtmlOcrMainsConvertTheirFixedFiles() throws Exception {
        File scan = new File("/tmp/BeldeTia-test-scan.png");
        File hocr = new File("/tmp/TessOutput7891221829732005514.html");
        File html = new File("/tmp/EP.html");
        try {
            ImageIO.write(Documents.scan("CCN(CC)CC"), "png", scan);
            Files.write(hocr.toPath(), new TesseractProcessOCR().processHOCR(scan).getBytes(StandardCharsets.UTF_8));
            String converted = browsed(() -> HOCR2HTML.main(new String[0]));
            assertTrue(converted.matches("(?s)<html><body><div style='position:relative;height:100%;'>\\s*"
                    + "<div style='position:relative;width:100%;height:100%;'>.*<span style='position:absolute;left:[0-9.]+%;"
                    + "[^>]*>CCN\\(CC\\)CC</span>.*</div></body></html>"), converted);

            Files.write(html.toPath(), ("<html><body><div class='pf'><img class='bi' src='" + scan.getName() + "'/></div></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
            converted = browsed(() -> HtmlOCR.main(new String[0]));
            assertTrue(converted.matches("(?s)<html><body><div class='pf'><img class='bi' src='BeldeTia-test-scan.png'/>\\s*"
                    + "<div class='bi'>.*<span style='position:absolute;[^>]*>CCN\\(CC\\)CC</span>.*</div></div></body></html>"), converted);
        } finally {
            scan.delete();
            hocr.delete();
            html.delete();
        }
    }

    @Test
    void htmlAnnotateMainNeedsItsDeveloperFileAndThenTheLicence() {
        Exception e = assertThrows(Exception.class, () -> HTMLAnnotate.main(new String[0]));
        assertTrue(e instanceof FileNotFoundException ? e.getMessage().contains("/home/user/workspace/naming/tmp/reports/html/report.html")
                : e instanceof LicenseException && e.getMessage().contains("Document to Structure"), e.toString());
    }
}
