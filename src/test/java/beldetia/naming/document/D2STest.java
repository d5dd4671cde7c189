package beldetia.naming.document;

import static beldetia.marvin.io.formats.name.tools.ToolsTest.output;
import static beldetia.marvin.io.formats.name.tools.ToolsTest.write;
import static beldetia.naming.document.Documents.IGNORE;
import static beldetia.naming.document.Documents.bytes;
import static beldetia.naming.document.Documents.hits;
import static beldetia.naming.document.Documents.pdf;
import static beldetia.naming.document.Documents.scan;
import static beldetia.naming.document.Documents.texts;
import static org.junit.jupiter.api.Assertions.*;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseException;
import beldetia.naming.DocumentToStructure;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.tika.exception.EncryptedDocumentException;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Document to Structure: every start (the D2S API, D2S.main, TextToStructure, DocumentToStructure) meets the
 * refused licence; the documents are then read from just behind the check, TikaParser.parse, with the parsers of
 * the Tika configuration.
 */
public class D2STest {
    static {
        Documents.useTesseract();
    }

    private static final String TEXT = "The solvent was c1ccccc1O but the base was CCN(CC)CC.";

    private static String smiles(Molecule m) throws Exception {
        return MolExporter.exportToFormat(m, "smiles:u");
    }

    @Test
    void textHitsTellTheirCharactersAndContext() throws Exception {
        assertThrows(LicenseException.class, () -> new D2S(TEXT));
        assertThrows(LicenseException.class,
                () -> new D2S(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), "smiles"));
        assertThrows(LicenseException.class, () -> new D2SImporterFactory().createImporter(
                new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), "smiles"));
        assertThrows(LicenseException.class, () -> TextToStructure.extract(TEXT, "smiles"));
        assertThrows(LicenseException.class, () -> DocumentToStructure.process(TEXT));

        List<Molecule> hits = hits(TEXT, "solvents.txt", "content-type=text/plain," + IGNORE);
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(hits));
        Molecule phenol = hits.get(0);
        assertEquals(TEXT.indexOf("c1ccccc1O") + 1, phenol.properties().getObject("character"));
        assertEquals(TEXT.indexOf(" but") + 1, phenol.properties().getObject("end"));
        assertEquals("smiles", phenol.getProperty("type"));
        assertEquals("solvents.txt", phenol.getProperty("document"));
        assertEquals(smiles(beldetia.formats.MolImporter.importMol("Oc1ccccc1")), smiles(phenol));
        assertEquals(TEXT, phenol.getProperty("context"));
        assertEquals(TEXT.indexOf("CCN(CC)CC") + 1, hits.get(1).properties().getObject("character"));

        Molecule near = hits(TEXT, "solvents.txt", "content-type=text/plain,contextradius=5," + IGNORE).get(0);
        assertEquals("was c1ccccc1O but", near.getProperty("context"));
    }

    @Test
    void htmlHitsKeepTheOffsetsOfTheSourceAndSkipScripts() throws Exception {
        String html = "<!DOCTYPE html>\n<html><head><title>Solvents</title>"
                + "<script>if (a < b) { phenol = 'OC1CCCCC1'; }</script></head>\n"
                + "<body><div class=\"x\">The solvent was c1ccccc1O</div>\n"
                + "<div>the base was <b>CCN(CC)CC</b></div></body></html>\n";
        List<Molecule> hits = hits(html, "solvents.html", IGNORE);
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(hits));
        for (Molecule hit : hits) {
            String text = hit.getProperty("text");
            assertEquals(html.indexOf(text) + 1, hit.properties().getObject("character"));
            assertEquals(html.indexOf(text) + 1 + text.length(), hit.properties().getObject("end"));
        }
        assertEquals(Collections.singletonList("CCN(CC)CC"), texts(hits(html, "solvents.html", "insidetag=b")));
    }

    @Test
    void htmlHitsTellTheTitleAndAuthorOfThePage() throws Exception {
        String html = "<html><head><title>Reagents</title><meta name=\"author\" content=\"A. Writer\"></head>"
                + "<body><p>The solvent was c1ccccc1O</p></body></html>\n";
        Molecule hit = hits(html, "reagents.html", "metadata,ignore=reagents;" + IGNORE.substring(7)).get(0);
        assertEquals("Reagents", hit.getProperty("title"));
        assertEquals("A. Writer", hit.getProperty("author"));
    }

    @Test
    void xmlPatentHitsTellTheirSectionAndThePatent() throws Exception {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<us-patent-grant>"
                + "<us-bibliographic-data-grant><publication-reference><document-id><country>US</country>"
                + "<doc-number>08935805</doc-number><kind>B2</kind><date>20150113</date></document-id>"
                + "</publication-reference><invention-title>Trivial solvents</invention-title>"
                + "</us-bibliographic-data-grant>\n"
                + "<abstract><p>The solvent was c1ccccc1O</p></abstract>\n"
                + "<claims><claim num=\"00002\"><claim-text>The base was CCN(CC)CC</claim-text></claim></claims>"
                + "</us-patent-grant>\n";
        List<Molecule> hits = hits(xml, "patent.xml", "metadata,ignore=us;08935805;b2;20150113;" + IGNORE.substring(7));
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(hits));
        assertEquals("abstract", hits.get(0).getProperty("section"));
        assertEquals("claim 2", hits.get(1).getProperty("section"));
        assertEquals(xml.indexOf("CCN(CC)CC") + 1, hits.get(1).properties().getObject("character"));
        assertEquals("US-08935805-B2-20150113", hits.get(1).getProperty("patent ID"));
        assertEquals("Trivial solvents", hits.get(1).getProperty("title"));
    }

    @Test
    void pdfHitsTellTheirPageAndTheDocumentInformation() throws Exception {
        PDDocument pdf = pdf(new String[] {"The solvent was c1ccccc1O", "the base was CCN(CC)CC"});
        pdf.getDocumentInformation().setTitle("Solvents");
        pdf.getDocumentInformation().setAuthor("A. Chemist");
        PDAnnotationText note = new PDAnnotationText();
        note.setContents("CCOC(C)=O");
        note.setRectangle(new PDRectangle(100, 20));
        ((PDPage) pdf.getDocumentCatalog().getAllPages().get(1)).getAnnotations().add(note);
        byte[] document = bytes(pdf);
        Metadata metadata = new Metadata();
        // paragraphs (here: the page's text, then its annotation) break the text with -noparabreak
        List<Molecule> hits = hits(new ByteArrayInputStream(document), metadata, "metadata,-noparabreak," + IGNORE);
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC", "CCOC(C)=O"), texts(hits));
        assertEquals(1, hits.get(0).properties().getObject("page"));
        assertEquals(2, hits.get(1).properties().getObject("page"));
        assertEquals(2, hits.get(2).properties().getObject("page"));
        assertEquals("A. Chemist", hits.get(1).getProperty("author"));
        assertEquals("Solvents", hits.get(1).getProperty("title"));
        assertEquals("2", metadata.get("xmpTPg:NPages"));
        assertTrue(Arrays.asList(metadata.getValues("X-Parsed-By")).contains(D2SPDFParser.class.getName()));

        assertEquals(Arrays.asList("CCN(CC)CC", "CCOC(C)=O"), texts(hits(document, null, "page=2,-noparabreak," + IGNORE)));
    }

    @Test
    void scannedPdfPageGivesItsTextByOcrAndItsImageToOsr() throws Exception {
        byte[] document = bytes(pdf(new String[] {"The solvent was c1ccccc1O"}, scan("CCN(CC)CC")));
        List<Molecule> hits = hits(document, "scan.pdf", "-osr,mockosr," + IGNORE);
        assertEquals(3, hits.size());
        assertEquals("c1ccccc1O", hits.get(0).getProperty("text"));
        assertEquals("OSR", hits.get(1).getProperty("type"));
        assertEquals(2, hits.get(1).properties().getObject("page"));
        assertEquals("CCN(CC)CC", hits.get(2).getProperty("text"));
        assertEquals(2, hits.get(2).properties().getObject("page"));

        assertEquals(Collections.singletonList("CCN(CC)CC"), texts(hits(document, "scan.pdf", "-osr,+ocr," + IGNORE)));
        assertEquals(Collections.singletonList("c1ccccc1O"), texts(hits(document, "scan.pdf", "-osr,-ocr," + IGNORE)));
    }

    @Test
    void wordDocumentsOfBothFormats(@TempDir Path dir) throws Exception {
        XWPFDocument word = new XWPFDocument();
        word.createParagraph().createRun().setText("The solvent was c1ccccc1O");
        word.createParagraph().createRun().setText("the base was CCN(CC)CC");
        File docx = dir.resolve("solvents.docx").toFile();
        try (OutputStream out = new FileOutputStream(docx)) {
            word.write(out);
        }
        // paragraphs break the text only with -noparabreak
        String options = "-noparabreak," + IGNORE;
        try (InputStream in = new FileInputStream(docx)) {
            assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(hits(in, docx.getPath(), options)));
        }

        Process soffice = new ProcessBuilder("soffice", "--headless",
                "-env:UserInstallation=" + dir.resolve("profile").toUri(),
                "--convert-to", "doc", "--outdir", dir.toString(), docx.getPath())
                .redirectErrorStream(true).redirectOutput(dir.resolve("soffice.log").toFile()).start();
        assertTrue(soffice.waitFor(120, TimeUnit.SECONDS));
        File doc = dir.resolve("solvents.doc").toFile();
        Metadata metadata = new Metadata();
        try (InputStream in = new FileInputStream(doc)) {
            assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"), texts(hits(in, metadata, options)));
        }
        assertTrue(Arrays.asList(metadata.getValues("X-Parsed-By")).contains(D2SOfficeParser.class.getName()));
    }

    @Test
    void emptyBrokenAndEncryptedDocuments() throws Exception {
        assertTrue(hits("", null, "content-type=text/plain").isEmpty());
        assertTrue(hits(new byte[0], null, "").isEmpty());
        byte[] document = bytes(pdf(new String[] {"The solvent was c1ccccc1O"}));
        byte[] truncated = Arrays.copyOf(document, document.length / 2);
        assertThrows(TikaException.class, () -> hits(truncated, "truncated.pdf", IGNORE));

        PDDocument pdf = pdf(new String[] {"The solvent was c1ccccc1O"});
        pdf.protect(new StandardProtectionPolicy("owner", "user", new AccessPermission()));
        byte[] encrypted = bytes(pdf);
        assertThrows(EncryptedDocumentException.class, () -> hits(encrypted, "secret.pdf", IGNORE));
    }

    @Test
    void optionsThatAreNotKnownAreRefused() throws Exception {
        assertThrows(D2SOptionParser.UnknownOptionException.class, () -> D2SOptionParser.parseOptions("smiles,nonsense"));
        assertNotNull(D2SOptionParser.parseOptions("ignoreunknownoptions,nonsense"));
        assertThrows(RuntimeException.class, () -> D2SOptionParser.parseOptions("page=first"));
    }

    @Test
    void aCloneOfTheOptionsHasNameToStructureOptionsOfItsOwn() throws Exception {
        DocumentToStructureOptions options = D2SOptionParser.parseOptions(IGNORE + ",ocrCorrection");
        DocumentToStructureOptions copy = options.clone().enableCAS(true);
        new TikaParser(new ByteArrayInputStream(TEXT.getBytes(StandardCharsets.UTF_8)), new Metadata(), hit -> {}, null, copy).parse();
        assertTrue(options.n2sOptions.ocrCorrection); // the copy's extractor took it over
        assertFalse(options.n2sOptions.casNumbers);
    }

    @Test
    void ignoreFileKeepsTheCaseOfItsPath(@TempDir Path dir) throws Exception {
        Path list = write(Files.createDirectory(dir.resolve("Lists")), "Common.txt", IGNORE.substring(7).replace(';', '\n'));
        assertEquals(Arrays.asList("c1ccccc1O", "CCN(CC)CC"),
                texts(hits(TEXT, "solvents.txt", "content-type=text/plain,ignore=@" + list)));
    }

    @Test
    void d2sMainGoesThroughTheFilesOfADirectory(@TempDir Path dir) throws Exception {
        write(dir, "solvents.txt", TEXT);
        Files.createDirectory(dir.resolve("pdf"));
        Files.write(dir.resolve("pdf/solvents.pdf"), bytes(pdf(new String[] {TEXT})));
        // each file meets the refused licence, which the loop goes past
        assertEquals("", output(() -> D2S.main(new String[] {"smiles", dir.toString()})));
    }
}
