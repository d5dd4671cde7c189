/*
 * Parses PDFs for the structure-extraction pipeline by delegating page processing to D2SPDF2XHTML
 * with the DocumentToStructureOptions and TikaParser found in the ParseContext. Encrypted
 * documents are rejected up front, and any TikaException whose cause chain holds a
 * CryptographyException is reported as an encrypted-document error instead. A static initializer
 * raises the PDFBox parser logger to WARNING when it would otherwise log at INFO.
 */
package beldetia.naming.document;

import beldetia.util.LoggingUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.pdfbox.exceptions.CryptographyException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class D2SPDFParser extends PDFParser {
    static {
        Logger logger = LoggingUtil.getLogger(org.apache.pdfbox.pdfparser.PDFParser.class);
        if (logger.isLoggable(Level.INFO)) {
            logger.setLevel(Level.WARNING);
        }
    }

    protected void process(PDDocument pdfDocument,
                           ContentHandler handler, Metadata metadata,
                           boolean extractAnnotationText2,
                           boolean enableAutoSpace2,
                           boolean suppressDuplicateOverlappingText2,
                           boolean sortByPosition2,
                           ParseContext context)
        throws SAXException, TikaException {
        // Refuses encrypted files before any extraction work starts.
        if (pdfDocument.isEncrypted()) {
            throw new org.apache.tika.exception.EncryptedDocumentException("Encrypted document");
        }

        try {
            D2SPDF2XHTML.process(pdfDocument, handler, metadata, extractAnnotationText2,
                                 enableAutoSpace2, suppressDuplicateOverlappingText2,
                                 sortByPosition2,
                                 context.get(DocumentToStructureOptions.class),
                                 context.get(TikaParser.class));
        } catch (TikaException e) {
            // Decryption problems that only show up while reading content are recognized here so
            // callers get one consistent encrypted-document exception.
            CryptographyException ce = getCryptographyException(e);
            if (ce != null) {
                throw new org.apache.tika.exception.EncryptedDocumentException(ce);
            }
            throw e;
        }
    }

    /**
     * Walks getCause recursively and stops at null or at an exception that names itself as its
     * cause.
     */
    private CryptographyException getCryptographyException(Throwable e) {
        if (e == null) {
            return null;
        } else if (e instanceof CryptographyException) {
            return (CryptographyException) e;
        } else {
            Throwable cause = e.getCause();
            if (cause == e) {
                return null;
            } else {
                return getCryptographyException(cause);
            }
        }
    }
}
