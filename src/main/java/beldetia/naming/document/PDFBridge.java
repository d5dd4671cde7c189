/*
 * Extracts the text of a PDF with PDFBox and wraps it in a DocumentExtractor. A text-stripper
 * subclass writes a page marker at the start of each page. When the OCR engine is available, it
 * also inserts OCR text for images covering more than 80% of a page, at the point where they are
 * drawn. The document is closed whether or not extraction succeeds, and all calls share one OCR
 * engine and logger.
 */
package beldetia.naming.document;

import beldetia.naming.DocumentExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.Version;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PDFTextStripper;

/**
 * Interface to PDFBox
 */
public class PDFBridge {

    /**
     * Creates a text document extractor.
     * 
     * @param pdf The file.
     * @param pdfStream The data in the file.
     * @throws IOException
     */
    public static DocumentExtractor readPDF(File pdf, InputStream pdfStream) throws IOException {
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Calling PDFBox " + Version.getVersion());
        }
        
        long startTime = System.currentTimeMillis();

        // Parses the whole stream into a PDDocument before any text is extracted.
        org.apache.pdfbox.pdfparser.PDFParser pdfParser = new org.apache.pdfbox.pdfparser.PDFParser(pdfStream);
        pdfParser.parse();
    
        PDDocument pdfDoc = pdfParser.getPDDocument();
        // Read once and captured by the stripper, so when OCR is unavailable every image is
        // skipped without further checks.
        final boolean ocrAvailable = ocr.isAvailable();
        PDFTextStripper pdTextStripper = new PDFTextStripper() {
            protected void startPage( PDPage page ) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Processing page " + getCurrentPageNo());
                }
                try {
                    // Written before any text of the page.
                    writeString(pageMarker(getCurrentPageNo()));
                } catch (IOException e) {
                    // The override declares no checked exceptions, so an IOException is wrapped in
                    // a RuntimeException.
                    throw new RuntimeException("Should not happen, the output is a StringWriter", e);
                }
            }
            
            // Images drawn with the "Do" operator are passed to OCR.
            @Override
            protected void processOperator(PDFOperator operator, List arguments)
                    throws IOException {
                // The operator always gets its normal processing first; OCR only adds text after
                // it.
                super.processOperator(operator, arguments);
                if (!ocrAvailable)
                    return;

                String operation = operator.getOperation();
                if (operation.equals("Do")) {
                    // The Do operand names an XObject in the current resources; form XObjects and
                    // other non-image objects are ignored.
                    COSName objectName = (COSName) arguments.get(0);
                    Map xobjects = getResources().getXObjects();
                    PDXObject xobject = (PDXObject)xobjects.get(objectName.getName());
                    if (xobject instanceof PDXObjectImage) {
                        PDXObjectImage image = (PDXObjectImage) xobject;
                        processImage(image);
                    }
                }
            }
            
            // Only images covering most of the page are processed.
            private void processImage(PDXObjectImage image) throws IOException {
                PDPage page = getCurrentPage();
                Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
                // The matrix scale factors give the drawn image size in user-space units. A 500 by
                // 700 image on a 612 by 792 media box covers 350000 / 484704, about 72%, so it is
                // not sent to OCR.
                float width = ctm.getXScale();
                float height = ctm.getYScale();
                float imageSurface = width * height;
                PDRectangle pageSize = page.findMediaBox();
                float totalSurface = pageSize.getHeight() * pageSize.getWidth();
                float ratio = imageSurface / totalSurface;

                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Image takes " + ratio * 100f + "% of the page");
                }
                if (ratio > 0.8f) {
                    try {
                        String ocredText = ocr.process(image.getRGBImage());
                        writeString(ocredText);
                    } catch (RuntimeException e) {
                        if (logger.isLoggable(Level.WARNING)) {
                            logger.log(Level.WARNING, "Failure during processing of page " + getCurrentPageNo(), e);
                        }
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        };
        
        
        
        String text;
        try {
            text = pdTextStripper.getText(pdfDoc);
        } finally {
            pdfDoc.close();
        }
        
        if (logger.isLoggable(Level.FINE)) {
            long time = System.currentTimeMillis() - startTime;
            logger.fine("PDFBox ran for " + time + " ms");
        }
        if (logger.isLoggable(Level.FINER))
            logger.finer("PDFBox extracted " + text.length() + " characters");
        if (logger.isLoggable(Level.FINEST))
            logger.finest("PDFBox extracted text: >>" + text + "<<");

        DocumentExtractor x = new DocumentExtractor(text);
        return x;
    }

    /**
     * Static, so one OCR instance serves every call and every page.
     */
    private static final OCR ocr = new TesseractProcessOCR();
    private static final Logger logger = Logger.getLogger(PDFBridge.class.getName());

    /**
     * Page 12 gives " <<PAGE12>> ", padded with spaces on both sides.
     */
    static String pageMarker(int page) {
        return " <<PAGE" + page + ">> ";
    }
}
