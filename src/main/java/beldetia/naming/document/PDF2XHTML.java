package beldetia.naming.document;

import java.io.IOException;
import java.io.Writer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.PDFTextStripper;
import org.apache.pdfbox.util.TextPosition;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Turns the text of a PDF document into XHTML SAX events: a
 * <code>&lt;div class="page"&gt;</code> for each page, a <code>&lt;p&gt;</code>
 * for each paragraph, and the text of the page's annotations at the end of the page.
 * The SAX events are sent by the PDFBox text stripper's output methods; a
 * SAXException of the handler travels as the cause of an IOException.
 */
public class PDF2XHTML extends PDFTextStripper {

    /**
     * Extracts the text of the document into the handler.
     */
    public static void process(PDDocument document, ContentHandler handler, Metadata metadata,
                               boolean extractAnnotationText, boolean enableAutoSpace,
                               boolean suppressDuplicateOverlappingText,
                               boolean sortByPosition)
        throws SAXException, TikaException {
        try {
            new PDF2XHTML(handler, metadata, extractAnnotationText, enableAutoSpace,
                          suppressDuplicateOverlappingText, sortByPosition)
                .writeText(document, nullWriter);
        } catch (IOException e) {
            if (e.getCause() instanceof SAXException) {
                throw (SAXException) e.getCause();
            } else {
                throw new TikaException("Unable to extract PDF content", e);
            }
        }
    }

    /** The text goes to the handler: the stripper's own output is dropped. */
    private static final Writer nullWriter = new Writer() {
        @Override
        public void write(char[] cbuf, int off, int len) {}
        @Override
        public void flush() {}
        @Override
        public void close() {}
    };

    /** The XHTML events of the document. */
    protected final XHTMLContentHandler handler;

    private final boolean extractAnnotationText;

    /**
     * @param extractAnnotationText also give the text of the annotations of each page
     * @param enableAutoSpace separate the words by a space where the layout shows a gap
     * @param suppressDuplicateOverlappingText drop text drawn twice at the same place (fake bold)
     * @param sortByPosition give the text in the order of its position on the page
     */
    protected PDF2XHTML(ContentHandler handler, Metadata metadata,
                        boolean extractAnnotationText, boolean enableAutoSpace,
                        boolean suppressDuplicateOverlappingText,
                        boolean sortByPosition)
        throws IOException {
        this.handler = new XHTMLContentHandler(handler, metadata);
        this.extractAnnotationText = extractAnnotationText;
        setSuppressDuplicateOverlappingText(suppressDuplicateOverlappingText);
        setSortByPosition(sortByPosition);
        setWordSeparator(enableAutoSpace ? " " : "");
        setLineSeparator("\n");
    }

    @Override
    protected void startDocument(PDDocument pdf) throws IOException {
        try {
            handler.startDocument();
        } catch (SAXException e) {
            throw new IOException("Unable to start a document", e);
        }
    }

    @Override
    protected void endDocument(PDDocument pdf) throws IOException {
        try {
            handler.endDocument();
        } catch (SAXException e) {
            throw new IOException("Unable to end a document", e);
        }
    }

    @Override
    protected void startPage(PDPage page) throws IOException {
        try {
            handler.startElement("div", "class", "page");
        } catch (SAXException e) {
            throw new IOException("Unable to start a page", e);
        }
    }

    @Override
    protected void endPage(PDPage page) throws IOException {
        try {
            if (extractAnnotationText) {
                for (PDAnnotation annotation : page.getAnnotations()) {
                    String contents = annotation.getContents();
                    if (contents != null && contents.length() > 0) {
                        handler.startElement("p", "class", "annotation");
                        handler.characters(contents);
                        handler.endElement("p");
                    }
                }
            }
            handler.endElement("div");
        } catch (SAXException e) {
            throw new IOException("Unable to end a page", e);
        }
    }

    @Override
    protected void writeParagraphStart() throws IOException {
        super.writeParagraphStart();
        try {
            handler.startElement("p");
        } catch (SAXException e) {
            throw new IOException("Unable to start a paragraph", e);
        }
    }

    @Override
    protected void writeParagraphEnd() throws IOException {
        super.writeParagraphEnd();
        try {
            handler.endElement("p");
        } catch (SAXException e) {
            throw new IOException("Unable to end a paragraph", e);
        }
    }

    @Override
    protected void writeString(String text) throws IOException {
        try {
            handler.characters(text);
        } catch (SAXException e) {
            throw new IOException("Unable to write a string: " + text, e);
        }
    }

    @Override
    protected void writeCharacters(TextPosition text) throws IOException {
        writeString(text.getCharacter());
    }

    @Override
    protected void writeWordSeparator() throws IOException {
        writeString(getWordSeparator());
    }

    @Override
    protected void writeLineSeparator() throws IOException {
        writeString(getLineSeparator());
    }
}
