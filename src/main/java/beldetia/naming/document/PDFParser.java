package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.PagedText;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika parser of PDF documents on PDFBox. It loads the document, copies its
 * information dictionary to the metadata, and hands the document to
 * {@link #process}, which subclasses override to extract the contents their
 * own way.
 */
public class PDFParser extends AbstractParser {

    private static final Set<MediaType> SUPPORTED_TYPES =
        Collections.singleton(MediaType.application("pdf"));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler,
                      Metadata metadata, ParseContext context)
        throws IOException, SAXException, TikaException {
        PDDocument pdfDocument = PDDocument.load(new CloseShieldInputStream(stream));
        try {
            metadata.set(Metadata.CONTENT_TYPE, "application/pdf");
            extractMetadata(pdfDocument, metadata);
            process(pdfDocument, handler, metadata, true, true, false, false, context);
        } finally {
            pdfDocument.close();
        }
    }

    /**
     * Extracts the contents of the loaded document: its text, as XHTML.
     */
    protected void process(PDDocument pdfDocument,
                           ContentHandler handler, Metadata metadata,
                           boolean extractAnnotationText,
                           boolean enableAutoSpace,
                           boolean suppressDuplicateOverlappingText,
                           boolean sortByPosition,
                           ParseContext context)
        throws SAXException, TikaException {
        PDF2XHTML.process(pdfDocument, handler, metadata, extractAnnotationText,
                          enableAutoSpace, suppressDuplicateOverlappingText, sortByPosition);
    }

    private void extractMetadata(PDDocument document, Metadata metadata) {
        metadata.set(PagedText.N_PAGES, document.getNumberOfPages());
        PDDocumentInformation info = document.getDocumentInformation();
        set(metadata, "title", info.getTitle());
        set(metadata, "Author", info.getAuthor());
        set(metadata, "creator", info.getCreator());
        set(metadata, "producer", info.getProducer());
        try {
            Calendar created = info.getCreationDate();
            if (created != null) {
                metadata.set(Metadata.CREATION_DATE, created.getTime());
            }
        } catch (IOException e) {
            // a malformed date is left out
        }
    }

    private static void set(Metadata metadata, String key, String value) {
        if (value != null && value.trim().length() > 0) {
            metadata.set(key, value.trim());
        }
    }
}
