package beldetia.naming.document.annotate;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static beldetia.naming.document.Documents.texts;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.naming.document.Documents;
import beldetia.struc.Molecule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document annotator from just behind its licence check, on each type of document (see {@link Annotations}).
 */
public class DocumentAnnotatorTest {
    static {
        Annotations.useTools();
    }

    private static final String PATENT = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<us-patent-grant lang=\"EN\">\n"
            + "<us-bibliographic-data-grant><publication-reference><document-id><country>US</country>"
            + "<doc-number>08935805</doc-number><kind>B2</kind><date>20150113</date></document-id></publication-reference>\n"
            + "<invention-title id=\"d2e43\">Trivial solvents</invention-title></us-bibliographic-data-grant>\n"
            + "<abstract id=\"abstract\"><p id=\"p-0001\">The solvent was c1ccccc1O but the base was CCN(CC)CC but no acid.</p></abstract>\n"
            + "<description id=\"description\"><heading id=\"h-0001\">Example</heading>\n<p id=\"p-0002\">The acid: "
            + "<chemistry id=\"CHEM-US-00001\" num=\"00001\"><img id=\"EMI-C00001\" wi=\"30\" file=\"US08935805-C00001.TIF\"/>"
            + "<attachments><attachment attachment-type=\"mol\" file=\"US08935805-C00001.MOL\"/></attachments></chemistry></p>"
            + "</description>\n<claims id=\"claims\"><claim id=\"CLM-00001\" num=\"00001\"><claim-text>The acid was CC(=O)O"
            + "</claim-text></claim></claims>\n</us-patent-grant>\n";

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A line of text as a scanner gives it. */
    private static BufferedImage scan(String text) {
        return Documents.scan(text, 1200, 150, 40, 100);
    }

    @Test
    void patentXmlGetsTheStyleAndItsAttachedStructures(@TempDir Path dir) throws Exception {
        File xml = write(dir, "US08935805.xml", PATENT).toFile();
        ImageIO.write(scan("benzoic acid"), "tiff", dir.resolve("US08935805-C00001.TIF").toFile());
        write(dir, "US08935805-C00001.MOL", MolExporter.exportToFormat(MolImporter.importMol("OC(=O)c1ccccc1"), "mol"));
        DocumentAnnotator annotator = new DocumentAnnotator(xml);
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S));
        File out = annotator.setAnnotatedOutputDirectory(dir.resolve("out").toFile());
        List<Molecule> hits = Annotations.annotate(annotator);

        assertEquals(Arrays.asList(null, "c1ccccc1O", "CCN(CC)CC", "CC(=O)O"), texts(hits));
        assertEquals("att1", hits.get(0).getProperty("UID"));
        assertEquals("US08935805.html", out.getName());
        String html = read(out);
        assertTrue(html.contains("<div class='d2s-attached-container'><span class='d2sCS attached' uid='att1' smiles='"
                + MolExporter.exportToFormat(hits.get(0), "cxsmiles:+c") + "'><img src='US08935805-C00001.png' style='width:30mm'"
                + " known='t' /></span></div>"), html);
        assertTrue(dir.resolve("US08935805-C00001.png").toFile().exists()); // the TIFF image, converted
        assertTrue(html.contains("<link rel='stylesheet' type='text/css' href='uspto.css' />"));
        assertTrue(dir.resolve("out/uspto.css").toFile().exists());
        assertTrue(html.contains("<span class='invention-title' id=\"d2e43\">Trivial solvents</span>"));
        assertTrue(html.contains("<span class='claim-text'>The acid was <span class='d2sCS' name='CC(=O)O'"));
    }

    @Test
    void plainTextIsAnnotatedInsideAPreWithTheImagesEmbedded(@TempDir Path dir) throws Exception {
        String text = "The solvent was c1ccccc1O but the base was CCN(CC)CC but\n< the acid was CC(=O)O\n";
        DocumentAnnotator annotator = DocumentAnnotator.fromPlainText(new StringReader(text));
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S + ";<"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(annotator.setAnnotatedOutput(out));
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CC(=O)O"), texts(Annotations.annotate(annotator)));
        String html = out.toString("UTF-8");
        assertTrue(html.contains("<body><pre>\nThe solvent was <span class='d2sCS' name='c1ccccc1O'"), html);
        assertTrue(html.contains("\n&lt; the acid was <span class='d2sCS' name='CC(=O)O'"));
        assertTrue(html.contains("imgElt.src = 'data:image/png;base64,' + image;"));
    }

    @Test
    void pdfPagesAreAnnotatedAndScannedPagesRecognizedFirst(@TempDir Path dir) throws Exception {
        File pdf = dir.resolve("solvents.pdf").toFile();
        Files.write(pdf.toPath(), Documents.bytes(Documents.pdf(new String[] {
            "The solvent was c1ccccc1O but the base was CCN(CC)CC", "The acid was CC(=O)O"},
            Documents.scan("The ester was CCOC(C)=O"))));
        List<String> progress = new ArrayList<>();
        DocumentAnnotator annotator = new DocumentAnnotator(pdf);
        annotator.setOptions(new DocumentAnnotatorOptions.Builder().setListener(info -> progress.add(info.message)).build());
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S + ",pdf2html"));
        File out = annotator.setAnnotatedOutputDirectory(dir.resolve("out").toFile(), true);
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CC(=O)O", "CCOC(C)=O"), texts(Annotations.annotate(annotator)));
        assertTrue(progress.contains("Preprocessing (page 1/3)") && progress.contains("Optical Character Recognition (3 images)"), progress.toString());

        String html = read(out);
        assertTrue(html.contains("<span class='d2sCS' name='CCN(CC)CC'"));
        // the words read on the page image lie over it, in a div of the image's class
        assertTrue(html.contains("<img class='bi' width='1836' height='2376' src='solvents.tmp-3003.png' alt=''/>"), html);
        assertTrue(html.matches("(?s).*<div class='bi'>\\s*<p>\\s*<span style='position:absolute;left:[0-9.]+%;top:[0-9.]+%;.*"
                + "<span class='d2sCS' name='CCOC\\(C\\)=O'.*"));
        assertTrue(dir.resolve("out/solvents.tmp-3003.png").toFile().exists());
        assertFalse(dir.resolve("out/solvents.tmp.html").toFile().exists());

        annotator = new DocumentAnnotator(pdf);
        annotator.setOptions(new DocumentAnnotatorOptions.Builder().firstPage(2).useOpticalCharacterRecognition(false).build());
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S + ",pdf2html"));
        annotator.setAnnotatedOutputDirectory(dir.resolve("out").toFile(), true);
        assertEquals(Collections.singletonList("CC(=O)O"), texts(Annotations.annotate(annotator)));
    }

    @Test
    void pdfReadFromAStreamIsAnnotated(@TempDir Path dir) throws Exception {
        byte[] pdf = Documents.bytes(Documents.pdf(new String[] {"The solvent was c1ccccc1O but the base was CCN(CC)CC"}));
        DocumentAnnotator annotator = new DocumentAnnotator(new ByteArrayInputStream(pdf));
        annotator.setOptions(new DocumentAnnotatorOptions.Builder().useOpticalCharacterRecognition(false).build());
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S + ",pdf2html"));
        File out = annotator.setAnnotatedOutputDirectory(dir.resolve("out").toFile());
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(Annotations.annotate(annotator)));
        assertTrue(read(out).contains("<span class='d2sCS' name='CCN(CC)CC'"));
    }

    @Test
    void wordDocumentIsConvertedByLibreOfficeAndItsPicturesRecognized(@TempDir Path dir) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(scan("The ester was CCOC(C)=O"), "png", png);
        XWPFDocument word = new XWPFDocument();
        word.createParagraph().createRun().setText("The solvent was c1ccccc1O but the base was CCN(CC)CC");
        word.createParagraph().createRun().setText("The acid was CC(=O)O");
        word.createParagraph().createRun().addPicture(new ByteArrayInputStream(png.toByteArray()),
                XWPFDocument.PICTURE_TYPE_PNG, "scan.png", 1200 * 9525 / 2, 150 * 9525 / 2);
        File docx = dir.resolve("solvents.docx").toFile();
        try (OutputStream out = new FileOutputStream(docx)) {
            word.write(out);
        }
        DocumentAnnotator annotator = new DocumentAnnotator(docx);
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S));
        File out = annotator.setAnnotatedOutputDirectory(dir.toFile(), true);
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CC(=O)O", "CCOC(C)=O"), texts(Annotations.annotate(annotator)));
        String html = read(out);
        assertTrue(html.contains("<meta name=\"generator\" content=\"LibreOffice"));
        assertTrue(html.matches("(?s).*<img src='solvents_html_\\w+.png'[^>]*/>\\s*<div style='position:relative;width:100%;height:100%;'>"
                + ".*<span class='d2sCS' name='CCOC\\(C\\)=O'.*"), html);
    }

    /** Annotates the HTML page (its images recognized by MockOSR) and returns the annotated page. */
    private static String annotateWithMockOsr(Path dir, String page) throws Exception {
        DocumentAnnotator annotator = new DocumentAnnotator(write(dir, "page.html", page).toFile());
        annotator.setMolconvert(Annotations.molconvert(dir, Annotations.D2S + ",mockosr,dir=" + dir));
        File out = annotator.setAnnotatedOutputDirectory(dir.resolve("out").toFile(), true);
        Annotations.annotate(annotator);
        return read(out);
    }

    @Test
    void structuresOfHtmlImagesLieOverTheirImgTag(@TempDir Path dir) throws Exception {
        ImageIO.write(scan("drawing"), "png", dir.resolve("drawing.png").toFile());
        String osr = "<span style='display:inline-block;position:relative'><span class='d2sCS d2sOSR' uid='%d_0\u00d70'"
                + " smiles='C12CC3CC(C1)C23' style='left:0.00%%; top:0.00%%; width:50.00%%; height:50.00%%; position:absolute'>"
                + "</span><img src=\"drawing.png\"></span>";
        String html = annotateWithMockOsr(dir, "<html><body><p><img src=\"drawing.png\"></p></body></html>");
        assertTrue(html.contains("<body><p>" + String.format(osr, 16) + "</p></body>"), html);
        html = annotateWithMockOsr(dir, "<html><body><p>The solvent was c1ccccc1O <img src=\"drawing.png\"> but the base was"
                + " CCN(CC)CC</p></body></html>");
        assertTrue(html.matches("(?s).*<p>The solvent was <span class='d2sCS' name='c1ccccc1O' uid='32'[^>]*>c1ccccc1O</span> "
                + Pattern.quote(String.format(osr, 42)) + " but the base was <span class='d2sCS' name='CCN\\(CC\\)CC' uid='83'"
                + "[^>]*>CCN\\(CC\\)CC</span></p></body>.*"), html);
    }

    @Test
    void namesReachTheNameToStructureLicenceAndOtherMistakesFail(@TempDir Path dir) throws Exception {
        File html = write(dir, "solvents.html", "<html><body><p>The solvent was benzene</p></body></html>").toFile();
        DocumentAnnotator annotator = new DocumentAnnotator(html);
        annotator.setAnnotatedOutputDirectory(dir.toFile(), true);
        // D2S, behind the refused "Document Annotator", meets its own licence check
        assertTrue(assertThrows(LicenseException.class, () -> Annotations.annotate(annotator)).getMessage().contains("Document to Structure"));
        DocumentAnnotator withMolconvert = new DocumentAnnotator(html);
        withMolconvert.setAnnotatedOutputDirectory(dir.toFile(), true);
        withMolconvert.setMolconvert(Annotations.molconvert(dir, Annotations.D2S));
        IOException e = assertThrows(IOException.class, () -> Annotations.annotate(withMolconvert));
        assertTrue(e.getMessage().startsWith("molconvert failed: ") && e.getMessage().contains("No valid license for Name to Structure"));
        // a molconvert that writes more than a pipe holds, on each stream, before it fails
        File noisy = write(dir, "noisy", "#!/bin/sh\nhead -c 200000 /dev/zero\nhead -c 200000 /dev/zero >&2\necho broken >&2\nexit 3\n").toFile();
        noisy.setExecutable(true);
        DocumentAnnotator withNoisyMolconvert = new DocumentAnnotator(html);
        withNoisyMolconvert.setAnnotatedOutputDirectory(dir.toFile(), true);
        withNoisyMolconvert.setMolconvert(noisy);
        assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(IOException.class,
                () -> Annotations.annotate(withNoisyMolconvert))).getMessage().endsWith("broken\n"));

        assertThrows(FileNotFoundException.class, () -> new DocumentAnnotator(dir.resolve("none.html").toFile()));
        assertThrows(IOException.class, () -> new DocumentAnnotator(html).setAnnotatedOutput(html));
        DocumentAnnotator rtf = new DocumentAnnotator(write(dir, "solvents.rtf", "{\\rtf1 c1ccccc1O}").toFile());
        assertFalse(rtf.isAnnotationSupported());
        assertNull(rtf.setAnnotatedOutputDirectory(dir.toFile()));
    }
}
