/*
 * Extends Tika's Word extractor so that a failure in one embedded Office document is logged as a
 * warning and parsing of the enclosing file continues. D2S.StopD2SException is rethrown unchanged.
 * The ParseContext may supply a TikaParser, which is used only to add the outer document name to
 * the log message.
 */
package beldetia.naming.document;

import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.tika.exception.TikaException;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.microsoft.WordExtractor;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.SAXException;

/** WordExtractor that logs and ignores exceptions inside embedded
 * documents instead of failing the whole document.
 * A StopD2SException is still propagated.
 */
public class SafeWordExtractor extends WordExtractor {

    private static final Logger logger = LoggingUtil.getLogger(SafeWordExtractor.class);

    final TikaParser tikaParser;
    
    public SafeWordExtractor(ParseContext context) {
        super(context);

        // May be null when the context holds no TikaParser; failed then leaves out the outer
        // document name.
        this.tikaParser = context.get(TikaParser.class);
    }
    
    @Override
    protected void handleEmbeddedOfficeDoc(
            DirectoryEntry officeNode, XHTMLContentHandler xhtml) {
        try {
            super.handleEmbeddedOfficeDoc(officeNode, xhtml);
        } catch (IOException e) {
            failed(officeNode, e);
        } catch (SAXException e) {
            failed(officeNode, e);
        } catch (org.apache.tika.exception.TikaException e) {
            failed(officeNode, e);
        } catch (D2S.StopD2SException e) {
            throw e; // propagate out
        } catch (RuntimeException e) {
            failed(officeNode, e);
        }
    }

    @Override
    protected void parse(DirectoryNode root, XHTMLContentHandler xhtml)
          throws IOException, SAXException, TikaException {
        
        super.parse(root, xhtml);
    }

    
    private void failed(DirectoryEntry officeNode, Exception e) {
        // Returns before building the message when warnings would not be logged.
        if (!logger.isLoggable(Level.WARNING))
            return;
        
        String message = "Exception while handling embedded document " + officeNode.getName();
        if (tikaParser != null) {
            message += " inside document " + tikaParser.getDocumentName();
        }
        logger.log(Level.WARNING, message, e);
    }

}
