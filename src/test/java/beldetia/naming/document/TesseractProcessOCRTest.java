package beldetia.naming.document;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OCR with Debian's tesseract 5 (packages tesseract-ocr, tesseract-ocr-eng), found through the tesseract and
 * tesseract-data components.
 */
public class TesseractProcessOCRTest {
    static {
        Documents.useTesseract();
    }

    @Test
    void ocrReadsImagesAsTextOrHocr(@TempDir Path dir) throws Exception {
        TesseractProcessOCR ocr = new TesseractProcessOCR();
        assertTrue(ocr.isAvailable());
        assertEquals("CCN(CC)CC", ocr.process(Documents.scan("CCN(CC)CC")).trim());

        File png = dir.resolve("scan.png").toFile();
        ImageIO.write(Documents.scan("CCN(CC)CC"), "png", png);
        String hocr = ocr.processHOCR(png);
        assertTrue(hocr.matches("(?s).*<span class='ocrx_word' [^>]*title='bbox \\d+ \\d+ \\d+ \\d+; x_wconf \\d+'>CCN\\(CC\\)CC</span>.*"),
                hocr);
    }

    @Test
    void ocrFailsOnAnUnreadableImageAndSkipsOtherFiles(@TempDir Path dir) throws Exception {
        TesseractProcessOCR ocr = new TesseractProcessOCR();
        Path broken = Files.write(dir.resolve("broken.png"), new byte[] {1, 2, 3});
        assertThrows(IOException.class, () -> ocr.process(broken.toFile()));
        assertNull(ocr.process(Files.write(dir.resolve("notes.txt"), new byte[] {'x'}).toFile()));
    }
}
