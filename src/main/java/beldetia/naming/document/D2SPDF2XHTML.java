/*
 * Extends PDF-to-XHTML text extraction so that images drawn on pages inside the configured page
 * range go to structure recognition (OSR) and, when they cover most of the page, to OCR, whose
 * text is written as d2s:ocr elements. The static process entry builds an instance, runs writeText
 * and turns IOExceptions into SAX or Tika exceptions. Image work hangs off processOperator, which
 * catches each "Do" that draws an image XObject and hands it to processImage. Alternatively,
 * endPage renders the whole page and runs OSR on that. Images reach OSR and OCR as temporary PNG
 * files from writeTemp, and whether OCR may run is decided once per document from its creator and
 * producer metadata.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.xobject.PDXObjectImage;
import org.apache.pdfbox.util.Matrix;
import org.apache.pdfbox.util.PDFOperator;
import org.apache.pdfbox.util.PositionWrapper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDF2XHTML extends PDF2XHTML {
    /**
     * Shared settings: page range, which recognizers are on, and whether temporary images are
     * kept.
     */
    private DocumentToStructureOptions options;
    /**
     * Supplies the current page number, the document name for log messages, and the sink for
     * recognized molecules.
     */
    private TikaParser tikaParser;
    /**
     * Fixed in the constructor and read by skipOCRForCurrentPage for every image that qualifies
     * for OCR.
     */
    private SkipOCR skipOCR;

    /**
     * Images narrower or shorter than this many source pixels are ignored.
     */
    private static final int minPixels = 40;
    /**
     * Images covering less than 1% of the media box area are ignored, e.g. 60×60 units on a
     * 612×792 page is about 0.74%.
     */
    private static final double minPageRatio = 0.01;
    /**
     * Maximum DPI that can be given to OSR/OCR without resizing the image
     */
    private static final int maxDPI = 350;
    /**
     * Constant to resize the image to resize into, when it is larger than maxDPI
     */
    private static final int targetDPI = 300;

    /**
     * The main processing method for the InputStream.
     * @throws SAXException 
     */
    public static void process(PDDocument document, ContentHandler handler, Metadata metadata,
                               boolean extractAnnotationText, boolean enableAutoSpace,
                               boolean suppressDuplicateOverlappingText,
                               boolean sortByPosition, DocumentToStructureOptions options, TikaParser tikaParser)
        throws SAXException, TikaException {
        // The Writer given to writeText discards every character it receives.
        try {
            // Extracts text and metadata from the InputStream
            new D2SPDF2XHTML(handler, metadata, extractAnnotationText, enableAutoSpace,
                          suppressDuplicateOverlappingText, sortByPosition, options, tikaParser)
                .writeText(document, new Writer() {
                        @Override
                        public void write(char[] cbuf, int off, int len) {}
                        @Override
                        public void flush() {}
                        @Override
                        public void close() {}
                    });
        } catch (IOException e) {
            // A SAXException wrapped in an IOException is unwrapped so the caller sees the
            // handler's own error.
            if (e.getCause() instanceof SAXException) {
                throw (SAXException) e.getCause();
            } else {
                throw new TikaException("Unable to extract PDF content", e);
            }
        }
    }

    protected D2SPDF2XHTML(ContentHandler handler, Metadata metadata,
                           boolean extractAnnotationText, boolean enableAutoSpace,
                           boolean suppressDuplicateOverlappingText,
                           boolean sortByPosition,
                           DocumentToStructureOptions options, TikaParser tikaParser)
        throws IOException {
        super(handler, metadata, extractAnnotationText,
              enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition);
        setDropThreshold(4.0f);
        this.options = options;
        this.tikaParser = tikaParser;
        // With OCR disabled in the options the metadata is not consulted and OCR is skipped on
        // every page.
        skipOCR = options.enableOCR ? skipOCR(metadata) : SkipOCR.Yes;
    }

    /**
     * UntilPage20 skips OCR on pages 1 to 20 and allows it from page 21 on.
     */
    public static enum SkipOCR { Yes, No, UntilPage20; }

    /**
     * The creator is checked first; the producer is only consulted when the creator gives no
     * verdict, and no verdict from either means OCR is allowed.
     */
    public static SkipOCR skipOCR(Metadata metadata) {
        SkipOCR res = isPaperCapture(metadata.get("creator"));
        if (res == null) {
            res = isPaperCapture(metadata.get("producer"));
        }
        if (res == null) {
            res = SkipOCR.No;
        }
        return res;
    }
    
    /**
     * Returns null, not No, for an unrecognized or missing name so that skipOCR can fall through
     * to the next metadata field.
     */
    private static SkipOCR isPaperCapture(String name) {
        if (name == null) {
            return null;
        } else if ((name.startsWith("Acrobat ") || name.startsWith("Adobe Acrobat "))
                   && name.contains(" Capture Plug-in")) {
            return SkipOCR.Yes;
        } else if (name.contains("ExperVision")) {
            return SkipOCR.Yes;
        } else if (name.contains("ImageMagick")) {
            return SkipOCR.UntilPage20;
        } else if (name.contains("Univentio")) {
            return SkipOCR.Yes;
        } else if (name.startsWith("PDF-XChange ")) {
            return SkipOCR.Yes;
        }
        return null;
    }
    
    boolean skipOCRForCurrentPage() {
        switch (skipOCR) {
        case Yes:
            return true;
        case No:
            return false;
        case UntilPage20:
            // Uses the page counter held by the TikaParser, e.g. page 20 still skips OCR while
            // page 21 runs it.
            return tikaParser.page <= 20;
        }
        assert false;
        throw new RuntimeException("Missing case");
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
        // Runs before super.endPage so the OSR results for the page are produced while the page is
        // still current.
        if (options.runOsrOnRenderedPDF && ! outsidePageRange() && shouldUseOSR()) {
            runOsrOnRenderedPage(page);
        }
        super.endPage(page);
    }

    private void runOsrOnRenderedPage(PDPage page) throws IOException {
        int type = BufferedImage.TYPE_USHORT_565_RGB;
        final int resolution = targetDPI;
        // Renders the whole page at 300 dpi in 16-bit RGB, so text and vector drawings are part of
        // what OSR sees.
        BufferedImage image = page.convertToImage(type, resolution);
        // A dpi of 0 never exceeds maxDPI, so the rendered image is written without resizing; the
        // file is deleted in finally even when keepImages is set.
        File file = writeTemp(image, 0);
        try {
            doOSR(file, resolution);
        } catch (InterruptedException e) {
            throw new D2S.StopD2SException(e);
        } finally {
            file.delete();
        }
    }

    @Override
    protected void writeParagraphStart() throws IOException {
        if (! outsidePageRange() && options.enableText) {
            logger.finest("Paragraph");
        }
        super.writeParagraphStart();
    }

    @Override
    protected void isParagraphSeparation(PositionWrapper position,
                                         PositionWrapper lastPosition,
                                         PositionWrapper lastLineStartPosition,
                                         float maxHeightForLine) {
        // A line starting left of the previous line start does not separate a paragraph
        TextPosition tPosition = position.getTextPosition();
        TextPosition tLastLineStartPosition = lastLineStartPosition.getTextPosition();
        // Gap measured in the text direction-adjusted x coordinate between this line's start and
        // the previous line's start.
        float xGap = tPosition.getXDirAdj() - tLastLineStartPosition.getXDirAdj();
        if (xGap < 0) {
            if (! outsidePageRange() && options.enableText) {
                logger.finer("Avoid spurious paragraph separation");
            }
        } else {
            super.isParagraphSeparation(position, lastPosition, lastLineStartPosition, maxHeightForLine);
        }
    }

    @Override
    protected void processOperator(PDFOperator operator, List<COSBase> arguments) throws IOException {
        // Handles super implementation
        super.processOperator(operator, arguments);

        // Runs after the superclass has handled the operator, so text extraction is never skipped;
        // only the image step is.
        if (! imageProcessingNeeded()) {
            return; // Do not handle images if no processing will happen.
        }

        String operation = operator.getOperation();
        // "Do" paints a named XObject from the current resources; forms and other non-image
        // XObjects fall through untouched.
        if (operation.equals("Do")) {
            COSName objectName = (COSName) arguments.get(0);
            Map<String, PDXObject> xobjects = getResources().getXObjects();
            PDXObject xobject = xobjects.get(objectName.getName());

            if (xobject instanceof PDXObjectImage) {
                try {
                    processImage((PDXObjectImage) xobject);
                } catch (InterruptedException e) {
                    throw new D2S.StopD2SException(e);
                } catch (D2S.StopD2SException e) {
                    throw e;
                } catch (RuntimeException e) {
                    logger.log(Level.WARNING, "Failure to process image inside document "
                                + tikaParser.getDocumentName(), e);
                } catch (IOException e) {
                    logger.log(Level.WARNING, "Failure to process image inside document "
                                + tikaParser.getDocumentName(), e);
                } catch (Error e) {
                    logger.log(Level.SEVERE, "Failure to process image inside document "
                               + tikaParser.getDocumentName(), e);
                }
            }
        }
    }

    private boolean outsidePageRange() {
        // Both bounds are inclusive and the defaults are MIN_VALUE and MAX_VALUE, so with no range
        // set every page is inside.
        return getCurrentPageNo() < options.startPage || getCurrentPageNo() > options.endPage;
    }

    /**
     * Size comes from the current transformation matrix, whose x and y scales give the image's
     * drawn size in page units; absolute values handle flipped drawing.
     */
    private void processImage(PDXObjectImage image) throws IOException, InterruptedException {
        PDPage page = getCurrentPage();
        Matrix ctm = getGraphicsState().getCurrentTransformationMatrix();
        float width = ctm.getXScale();
        float height = ctm.getYScale();
        width = Math.abs(width);
        height = Math.abs(height);

        float imageSurface = width * height;
        PDRectangle pageSize = page.findMediaBox();
        float totalSurface = pageSize.getHeight() * pageSize.getWidth();
        // Worked example: a 300×200 image on a 612×792 media box gives ratio 60000/484704 ≈ 0.12
        // and width ratio ≈ 0.49, so it is kept but not OCR'd; the dpi below is source pixels per
        // drawn inch, e.g. 1200 px over 288 units = 300 dpi.
        float ratio = imageSurface / totalSurface;
        float widthRatio = width / pageSize.getWidth();
        // width is in 1/72th inches
        int dpi = (int) (image.getWidth() / (width / 72));

        int widthPixels = image.getWidth();
        int heightPixels = image.getHeight();

        if (logger.isLoggable(Level.FINE)) {
            logger.fine(String.format("Image size: %.2f×%.2f, %d×%dpx (%d dpi),"
                                      + " %.2f%% of the page, %.2f%% of the width", width, height,
                                      widthPixels, heightPixels, dpi,
                                      ratio * 100, widthRatio * 100));
        }

        if (widthPixels < minPixels || heightPixels < minPixels
            || ratio < minPageRatio) {
            logger.finest("Skipping very small image");
            return;
        }

        File imageFile = null;
        try {
            // In rendered-page mode OSR already ran in endPage, so individual images are not sent
            // again.
            if (shouldUseOSR() && ! options.runOsrOnRenderedPDF) {
                imageFile = writeTemp(image, dpi);
                // If OSR is turned on, create a temporary image, who knows if
                // OCR will be needed as well
                doOSR(imageFile, -1);
            }

            // OCR should be called only for images covering a lot of area
            // eg. more than 80% of the page OR more than 70% of the width
            // TODO: Maybe OCR'ing only the upper part would suffice to speed up.
            if (options.enableText && (ratio > 0.8f || widthRatio > 0.7f)) {
                // The file written for OSR is reused for OCR; otherwise it is written at maxDPI,
                // which is not above the threshold, so no resizing happens.
                if(! skipOCRForCurrentPage()) {
                    if (imageFile == null) {
                        imageFile = writeTemp(image, maxDPI);
                    }
                    // Do OCR
                    String ocredText = ocr.process(imageFile);
                    // and write it out
                    try {
                        handler.startElement("d2s:ocr");
                        writeString(ocredText);
                        handler.endElement("d2s:ocr");
                    } catch (SAXException e) {
                        throw new IOException("Could not start/end ocr element", e);
                    }
                }
            }
        } finally {
            // Removes the single temporary file whichever branch created it, unless the options
            // ask to keep images.
            if (imageFile != null && ! options.keepImages) {
                imageFile.delete();
            }
        }
    }

    /**
     * Gates all image work in processOperator; OCR availability is a static check made once for
     * the class.
     */
    private boolean imageProcessingNeeded() {
        if (outsidePageRange()) {
            // avoid OCR, OSR outside ROI
            return false;
        }
        return ocrAvailable || shouldUseOSR();
    }

    private boolean shouldUseOSR() {
        return OSR.isOSREnabled(options);
    }

    /**
     * A dpi of -1 is passed when the image's resolution is not supplied; recognized molecules are
     * reported with the source label "OSR".
     */
    private void doOSR(File imageFile, int dpi) throws IOException, InterruptedException {
        List<Molecule> mols = OSR.process(imageFile, options, dpi);
        tikaParser.processMols(mols, "OSR");
    }

    /**
     * Write the image of the ImageObject to a temporary file.
     */
    private File writeTemp(PDXObjectImage pdfImage, int dpi) throws IOException {
        // Converts the XObject to an RGB BufferedImage; a null result is turned into an
        // IOException naming the document.
        BufferedImage image = pdfImage.getRGBImage();
        if (image == null) {
            throw new IOException("Could not access image in document "
                                  + tikaParser.getDocumentName());
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Got BufferedImage " + image.getWidth() + '×'
                          + image.getHeight() + ' '
                          + image.getColorModel());
        }
        return writeTemp(image, dpi);
    }

    /**
     * This method makes a resized version of image
     */
    private static BufferedImage resize(BufferedImage image, int dpi, int newdpi) {
        // Multiplication happens before integer division, e.g. 2000 px at 600 dpi to 300 dpi gives
        // 2000*300/600 = 1000 px.
        int width = image.getWidth() * newdpi / dpi;
        int height = image.getHeight() * newdpi / dpi;
        if (logger.isLoggable(Level.FINER)) {
            logger.finer("Resizing image from " + image.getWidth() + '×' + image.getHeight() + " to " + width + '×' + height);
        }
        
        int imageType = image.getType();
        // A new BufferedImage cannot be created with TYPE_CUSTOM, so RGB is used for the scaled
        // copy.
        if (imageType == BufferedImage.TYPE_CUSTOM) {
            logger.finest("Custom-type image found, using RGB in resized version");
            imageType = BufferedImage.TYPE_INT_RGB;
        }
        
        BufferedImage resizedImage = new BufferedImage(width, height, imageType);
        Graphics2D g = resizedImage.createGraphics();
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return resizedImage;
    }

    /**
     * Checks the image's size and resizes if necessary.
     * Writes the image to a temporary file.
     */
    public static File writeTemp(BufferedImage image, int dpi) throws IOException {
        image = ImageColorModelFixer.fixColorModel(image, false);
        // Only images above 350 dpi are scaled, and then down to 300; callers passing 0, -1 or
        // maxDPI get the image at its own size.
        if (dpi > maxDPI) {
            image = resize(image, dpi, targetDPI);
        }
        return writeTemp(image);
    }

    /**
     * Write the image to a temporary file.
     */
    public static File writeTemp(BufferedImage image) throws IOException {
        // The caller owns the returned file and must delete it.
        File imageFile = File.createTempFile("BeldeTia-image", ".png");
        ImageIO.write(image, "png", imageFile);
        return imageFile;
    }    

    private static final OCR ocr = new TesseractProcessOCR();
    /**
     * Checked once at class load; imageProcessingNeeded uses it to skip image handling when OCR is
     * unavailable and OSR is off.
     */
    private static final boolean ocrAvailable = ocr.isAvailable();
    private static final Logger logger = Logger.getLogger(D2SPDF2XHTML.class.getName());
}
