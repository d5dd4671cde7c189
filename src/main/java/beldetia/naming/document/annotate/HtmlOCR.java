/*
 * Copies an HTML stream to a writer and puts OCR output after each image. The parser reports
 * character data, which goes straight to the writer, and img start elements. Each img is written
 * out again from its attributes. Once the first imagesToSkip images are past, its file is run
 * through Tesseract to get hOCR, and HOCR2HTML turns that into HTML written right after the image.
 * Construct the object, then call convert once; progress is estimated from how many input bytes
 * remain unread.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.HTMLUtil;
import beldetia.naming.document.TesseractProcessOCR;
import beldetia.naming.document.TrivialXMLParser;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
Given an HTML input stream with some images,
write the same HTML to an output stream, with the OCRed images inline as HTML.
*/
class HtmlOCR {
    /**
    Constructor.
    @param directory directory where the <code>src</code> attribute of each image resolves
    @param pdf2htmlEx if true, the class attribute of each image is passed on to the OCRed HTML
    @param imagesToSkip number of images to skip at the beginning
    */
    HtmlOCR(InputStream htmlStream, OutputStream out, File directory, boolean pdf2htmlEx, int imagesToSkip) throws IOException {
        this.htmlStream = htmlStream;
        // The charset is detected before parsing starts, and the same charset is used both by the
        // output writer and by the parser in convert, so the output keeps the input's encoding.
        detectedCharset = DocumentAnnotator.getHtmlEncoding(htmlStream);
        this.out = new OutputStreamWriter(out, detectedCharset);
        this.directory = directory;
        try { // for the progress indicator
            totalBytes = htmlStream.available();
        } catch (IOException e) {
            logger.log(Level.FINEST, "IO Exception while estimating progress", e);
            // If available() fails, a 10 MiB size is assumed so progress still has a denominator.
            totalBytes = 10*1024*1024;
        }
        this.pdf2htmlEx = pdf2htmlEx;
        this.imagesToSkip = imagesToSkip;
    }
    
    /**
    Write the HTML stream to the output stream.
    
    The output stream is closed (flushed) by this method.
    */
    public void convert() throws IOException {
        try {
            TrivialXMLParser.process(htmlStream, new Handler(),
                    "img", detectedCharset.name());
        } catch (SAXException e) {
            throw new IOException(e);
        }
        // Closing the OutputStreamWriter flushes it and also closes the caller's underlying output
        // stream.
        out.close();
    }

    /** Can be overridden to report progress.
     * @param progress in [0 .. 1]  */
    protected void progress(double progress) {}
    
    private class Handler extends DefaultHandler {
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                out.write(ch, start, length);
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            // Only img elements trigger work here; everything else reaches the output only through
            // characters().
            if (!"img".equalsIgnoreCase(localName))
                return;
            
            String src = atts.getValue("src");
            if (src == null)
                return;
            
            try {
                processImage(src, atts);
            } catch (IOException e) {
                throw new SAXException(e);
            }
            try {
                // Progress is the fraction of input already consumed: with totalBytes 1000 and 250
                // bytes still available, (1000-250)/1000 = 0.75.
                double progress = totalBytes - htmlStream.available();
                progress /= totalBytes;
                progress(progress);
            } catch (IOException e) {
                logger.log(Level.FINEST, "IO Exception while estimating progress", e);
            }
        }

        private void processImage(String src, Attributes atts) throws IOException {
            // The img tag is rebuilt before the OCR text, so the recognised HTML follows the image
            // in the output.
            if (!textOnly) { // then copy the image HTML
                out.append("<img");
                for (int i=0; i < atts.getLength(); i++) {
                    // Every value is escaped and wrapped in single quotes, so a quote inside a
                    // value cannot end the attribute early.
                    out.append(" ").append(atts.getLocalName(i))
                        .append("='").append(escapeAttribute(atts.getValue(i))).append("'");
                }
                out.append("/>");
            }
            
            // Post-decrement means that with imagesToSkip 2, the first two images see 2 and 1 and
            // return after being copied. The third sees 0 and is OCRed, and the counter stays
            // negative from then on.
            if (imagesToSkip-- > 0)
                return;
            
            File image = HTMLUtil.readImageFromImgSrc(src, directory);
            
            InputStream hocr;
            try {
                hocr = imageToHOCR(image);
            } catch (IOException e) {
                logger.log(Level.WARNING, "OCR failed", e);
                return;
            }

            // The image's class is passed on only in pdf2htmlEx mode; otherwise HOCR2HTML receives
            // null.
            String pdf2HtmlImgClass = pdf2htmlEx ? atts.getValue("class") : null;

            // The converted HTML is collected in memory first, so nothing from this image reaches
            // out unless HOCR2HTML finishes.
            CharArrayWriter ocredHTMLWriter = new CharArrayWriter();
            new HOCR2HTML(hocr, ocredHTMLWriter, pdf2HtmlImgClass).convert(showText);
            ocredHTMLWriter.close();

            char[] ocredHTML = ocredHTMLWriter.toCharArray();
            out.write(ocredHTML);
        }

        /**
         * Replaces the five HTML-special characters with entities, so a'b becomes a&#39;b; a null
         * value becomes an empty string.
         */
        private String escapeAttribute(String value) {
            if (value == null)
                return "";
            StringBuilder sb = new StringBuilder(value.length());
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                switch (c) {
                    case '&': sb.append("&amp;"); break;
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '\'': sb.append("&#39;"); break;
                    case '"': sb.append("&quot;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        private InputStream imageToHOCR(File imageFile) throws IOException {
            try {
                String hocr = tesseract.processHOCR(imageFile);
                return new ByteArrayInputStream(hocr.getBytes(IO.UTF8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (!"img".equals(localName))
                return;
        }
    }
    
    private InputStream htmlStream;
    private Writer out;
    private Charset detectedCharset;
    private File directory;
    private boolean textOnly;
    private boolean showText;
    /** For the progress indicator */
    private int totalBytes;
    private final boolean pdf2htmlEx;
    /** Number of initial images which will be skipped, for which structures
     were already extracted previously */
    private int imagesToSkip;
    
    /**
     * A single static Tesseract wrapper is shared by every HtmlOCR instance.
     */
    private static final TesseractProcessOCR tesseract = new TesseractProcessOCR();
    
    /**
     * Runs one conversion on a fixed local file, using the file's parent directory to resolve
     * image src values, and opens the result in the desktop browser.
     */
    public static void main(String[] args) throws IOException {
        String fileName = "/tmp/ocr.html";
        fileName = "/tmp/EP.html";
        File outFile = File.createTempFile("beldetia", ".html");
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outFile));
        File inFile = new File(fileName);
        InputStream in = new BufferedInputStream(new FileInputStream(inFile));
        new HtmlOCR(in, out, inFile.getParentFile(), true, 0).convert();
        out.close();
        Desktop.getDesktop().browse(outFile.toURI());
    }

    private static final Logger logger = LoggingUtil.getLogger(HtmlOCR.class);
}
