package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDPixelMap;
import org.apache.tika.metadata.Metadata;

/**
 * Documents made by the tests, and Document to Structure run on them from just behind the licence check of
 * D2S and SynchronousD2S: TikaParser.parse.
 */
public class Documents {
    /**
     * Names never reach name to structure (its licence is refused too): the chemical words of the test
     * documents are SMILES, and the other words are common words or in this ignore list.
     */
    public static final String IGNORE = "ignore=solvent;base;solvents;chemist;trivial";

    /** Points the tesseract components at Debian's tesseract-ocr; call before the PDF classes load. */
    public static void useTesseract() {
        for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
            if (new File(dir, "tesseract").canExecute()) {
                System.setProperty("beldetia.component.tesseract.dir", dir);
                break;
            }
        }
        File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
        if (versions != null) {
            for (File version : versions) {
                if (new File(version, "tessdata/eng.traineddata").exists()) {
                    System.setProperty("beldetia.component.tesseract-data.dir", new File(version, "tessdata").getPath());
                }
            }
        }
    }

    /** The hits of D2S on the document. */
    public static List<Molecule> hits(InputStream document, String name, String options) throws Exception {
        Metadata metadata = new Metadata();
        metadata.set("resourceName", name);
        return hits(document, metadata, options);
    }

    /** The hits of D2S on the document, with the metadata the parsers add. */
    public static List<Molecule> hits(InputStream document, Metadata metadata, String options) throws Exception {
        DocumentToStructureOptions d2sOptions = D2SOptionParser.parseOptions(options);
        metadata.set("Content-Type", d2sOptions.contentType);
        List<Molecule> hits = new ArrayList<>();
        new TikaParser(document, metadata, hits::add, null, d2sOptions).parse();
        return hits;
    }

    public static List<Molecule> hits(String document, String name, String options) throws Exception {
        return hits(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)), name, options);
    }

    public static List<Molecule> hits(byte[] document, String name, String options) throws Exception {
        return hits(new ByteArrayInputStream(document), name, options);
    }

    /** The "text" property of each hit. */
    public static List<String> texts(List<Molecule> hits) {
        List<String> res = new ArrayList<>();
        for (Molecule hit : hits) {
            res.add(hit.getProperty("text"));
        }
        return res;
    }

    /** A text line as a scanner would give it: black text on a white 1700x2200 page (200 dpi letter). */
    public static BufferedImage scan(String text) {
        return scan(text, 1700, 2200, 150, 400);
    }

    /** A text line, starting at (x, y), as a scanner would give it on a white page of the given size. */
    public static BufferedImage scan(String text, int width, int height, int x, int y) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 64));
        g.drawString(text, x, y);
        g.dispose();
        return image;
    }

    /**
     * A PDF document with a page of a text line for each text, then a page of each scan covering the whole page.
     */
    public static PDDocument pdf(String[] pages, BufferedImage... scans) throws IOException {
        PDDocument doc = new PDDocument();
        for (String text : pages) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.beginText();
            content.setFont(PDType1Font.HELVETICA, 12);
            content.moveTextPositionByAmount(72, 700);
            content.drawString(text);
            content.endText();
            content.close();
        }
        for (BufferedImage scan : scans) {
            PDPage page = new PDPage();
            doc.addPage(page);
            PDRectangle box = page.findMediaBox();
            PDPageContentStream content = new PDPageContentStream(doc, page);
            content.drawXObject(new PDPixelMap(doc, scan), 0, 0, box.getWidth(), box.getHeight());
            content.close();
        }
        return doc;
    }

    public static byte[] bytes(PDDocument pdf) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.save(out);
        pdf.close();
        return out.toByteArray();
    }
}
