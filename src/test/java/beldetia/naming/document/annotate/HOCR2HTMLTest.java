package beldetia.naming.document.annotate;

import static org.junit.jupiter.api.Assertions.*;

import beldetia.naming.document.Documents;
import beldetia.naming.document.TesseractProcessOCR;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hOCR of tesseract 5 (ocrx_word spans, "bbox x0 y0 x1 y1; ..." titles) turned into positioned HTML.
 */
public class HOCR2HTMLTest {
    static {
        // Runs once, before any test calls tesseract.
        Documents.useTesseract();
    }

    @Test
    void wordsOfTesseractHocrArePlacedInPercentOfThePage(@TempDir Path dir) throws Exception {
        File png = dir.resolve("scan.png").toFile();
        ImageIO.write(Documents.scan("CCN(CC)CC & salt < pepper"), "png", png);
        String hocr = new TesseractProcessOCR().processHOCR(png);
        // The first ocrx_word found is the first word of the scan, CCN(CC)CC.
        Matcher box = Pattern.compile("ocrx_word[^>]*'bbox (\\d+) (\\d+) (\\d+) (\\d+);").matcher(hocr);
        assertTrue(box.find(), hocr);

        StringWriter html = new StringWriter();
        new HOCR2HTML(new ByteArrayInputStream(hocr.getBytes(StandardCharsets.UTF_8)), html, null).convert(true);
        // Locale.ROOT keeps '.' as the decimal mark. A box at x0 = 170 gives left:10.00%.
        String left = String.format(Locale.ROOT, "left:%.2f%%;", Integer.parseInt(box.group(1)) * 100. / 1700);
        String top = String.format(Locale.ROOT, "top:%.2f%%;", Integer.parseInt(box.group(2)) * 100. / 2200);
        assertTrue(html.toString().matches("(?s)\\s*<div style='position:relative;.*<span style='position:absolute;"
                + Pattern.quote(left + top) + "[^']*'>CCN\\(CC\\)CC</span>.*</div>"), html.toString());
        // tesseract 5 writes '&' and '<' escaped: they stay so, once
        assertTrue(html.toString().contains("'>&amp;</span>") && html.toString().contains("'>&lt;</span>"), html.toString());
    }
}
