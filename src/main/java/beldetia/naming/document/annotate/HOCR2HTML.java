/*
 * Converts hOCR markup into HTML in which each recognised word is an absolutely positioned span,
 * sized in percent of its page. Handler receives SAX events from TrivialXMLParser and writes
 * straight to the writer. The ocr_page div's bbox sets the page size that later word boxes are
 * scaled against, so a page must open before its words. spanLevel tracks open word spans so that
 * only those get closed. Text content is copied through as it arrives.
 */
package beldetia.naming.document.annotate;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.TrivialXMLParser;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class HOCR2HTML {

    private InputStream hocrStream;
    private Writer out;

    /**
     * CSS class put on each page div; when null, an inline relative-position style is used
     * instead.
     */
    private String pdf2HtmlImgClass;

    HOCR2HTML(InputStream hocrStream, Writer out, String pdf2HtmlImgClass) {
        this.hocrStream = hocrStream;
        this.out = out;
        this.pdf2HtmlImgClass = pdf2HtmlImgClass;
    }

    /**
     * Consumes the whole stream in one pass and wraps SAX errors in IOException. The writer is
     * neither flushed nor closed here, and surrounding html/body markup is up to the caller.
     */
    public void convert(boolean showText) throws IOException {
        try {
            TrivialXMLParser.process(hocrStream, new Handler(showText));
        } catch (SAXException e) {
            throw new IOException(e);
        }
    }

    private class Handler extends DefaultHandler {
        /**
         * When false, each word span gets a fully transparent colour, so the text stays in the
         * markup but is not visible.
         */
        private boolean showText;

        Handler(boolean showText) {
            this.showText = showText;
        }
        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            try {
                out.write(ch, start, length); // tesseract 5 writes the hOCR text escaped
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            try {
                // Paragraphs are emitted as a bare <p> whatever their attributes.
                if ("p".equals(localName)) {
                    out.append("<p>");
                } else {
                    if (is("div", "ocr_page", localName, atts)) {
                        String title = atts.getValue("title");
                        if (title == null) {
                            return;
                        }
                        // A page title looks like "image x; bbox 0 0 2000 4000; ppageno 0". The
                        // four numbers after "bbox " are read, and a page without a title or bbox
                        // is skipped.
                        int bbox = title.indexOf("bbox ");
                        if (bbox == -1) {
                            return;
                        }
                        bbox += "bbox ".length();
                        int[] intBoundingBox = getCoordinates(title.substring(bbox));
                        // Only entries 2 and 3 are used later, as the page width and height that
                        // divide word coordinates.
                        boundingBox = new double[intBoundingBox.length];
                        for (int i = 0; i < 4; i++) {
                            boundingBox[i] = intBoundingBox[i];
                        }
                        if (pdf2HtmlImgClass != null) {
                            out.append("<div class='" + pdf2HtmlImgClass + "'>");
                        } else {
                            out.append("<div style='position:relative;width:100%;height:100%;")
                                    .append("'>");
                        }
                    }

                    // Word spans count only when the title begins with "bbox "; otherwise no span
                    // is written and spanLevel is unchanged.
                    if (is("span", "ocr_word", localName, atts) || is("span", "ocrx_word", localName, atts)) {
                        String title = atts.getValue("title");
                        if (title != null) {
                            if (title.startsWith("bbox ")) {
                                // For a 2000x4000 page, the word box "200 400 600 800" gives left
                                // 10.00%, top 10.00%, width 20.00% and height 10.00%. Locale.ROOT
                                // keeps "." as the decimal separator that CSS requires.
                                double[] coordinates = convertCoordinates(title.substring("bbox ".length()));

                                out.append("<span style='position:absolute;")
                                        .append(String.format(Locale.ROOT, "left:%.2f%%;", coordinates[0]))
                                        .append(String.format(Locale.ROOT, "top:%.2f%%;", coordinates[1]))
                                        .append(String.format(Locale.ROOT, "width:%.2f%%;", coordinates[2] - coordinates[0]))
                                        .append(String.format(Locale.ROOT, "height:%.2f%%;", coordinates[3] - coordinates[1]))
                                        .append("white-space: nowrap;overflow:hidden;")
                                        .append(showText ? "" : "color:rgba(255,255,255,0)")
                                        .append("'>");
                                spanLevel++;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }
        /**
         * Shared across events: boundingBox is set by the latest page and read by every word after
         * it, and spanLevel counts word spans that are written but not yet closed.
         */
        private double[] boundingBox = null;
        private int spanLevel = 0;

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            try {
                if ("p".equals(localName)) {
                    out.append("</p>");
                } else if ("span".equals(localName)) {
                    // Any closing span, such as a line span, writes "</span>" only while an opened
                    // word span remains, so the output stays balanced.
                    if (spanLevel > 0) {
                        out.write("</span>");
                        spanLevel--;
                    }
                }
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        @Override
        public void endDocument() throws SAXException {
            try {
                // Closes the page div once at the end of the document.
                out.append("</div>");
            } catch (IOException e) {
                throw new SAXException(e);
            }
        }

        /**
         * Splits on spaces and parses the first four tokens, removing ";" so that "4000;" reads as
         * 4000. Fewer than four tokens, or a non-integer token, throws an exception.
         */
        private int[] getCoordinates(String coordinateString) {
            String[] coords = TextUtils.split(coordinateString, ' ');
            int[] res = new int[4];
            for (int i = 0; i < 4; i++) {
                res[i] = Integer.parseInt(coords[i].replace(";", ""));
            }
            return res;
        }

        /**
         * Even indices are x values divided by the page width; odd indices are y values divided by
         * the page height; both are scaled to percent.
         */
        private double[] convertCoordinates(String coordinateString) {
            int[] coords = getCoordinates(coordinateString);
            double[] res = new double[4];
            for (int i = 0; i < 2; i++) {
                res[i * 2] = coords[i * 2] * 100. / boundingBox[2];
                res[i * 2 + 1] = coords[i * 2 + 1] * 100. / boundingBox[3];
            }
            return res;
        }
    }

    /**
     * The class must equal the given name exactly, so a value with several classes such as
     * "ocrx_word extra" does not match.
     */
    private static boolean is(String tag, String classe, String localName, Attributes atts) {
        if (!tag.equals(localName)) {
            return false;
        }
        String klass = atts.getValue("class");
        if (klass != null && klass.equals(classe)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Manual run: converts a fixed hOCR file into a temporary HTML page with visible text and
     * opens it in the desktop browser.
     */
    public static void main(String[] args) throws IOException {
        String fileName = "/tmp/TessOutput7891221829732005514.html";
        File outFile = File.createTempFile("beldetia", ".html");
        BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
        out.append("<html><body><div style='position:relative;height:100%;'>");
        InputStream in = new BufferedInputStream(new FileInputStream(new File(fileName)));
        new HOCR2HTML(in, out, null).convert(true);
        out.append("</body></html>");
        out.close();
        Desktop.getDesktop().browse(outFile.toURI());
    }
}
