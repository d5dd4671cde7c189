/*
 * Feeds a plain-text stream to a SAX handler as one body element containing all characters. The
 * charset comes from the declared content encoding when present, and from detection otherwise.
 * Whichever is used is written back into the metadata as the content type and encoding.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Set;

import org.apache.tika.config.ServiceLoader;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.apache.tika.io.CloseShieldInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class D2STextParser implements Parser {

    private static final Set<MediaType> SUPPORTED_TYPES =
        Collections.singleton(MediaType.TEXT_PLAIN);

    private static final ServiceLoader LOADER =
        new ServiceLoader(D2STextParser.class.getClassLoader());

    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    public void parse(
            InputStream stream, ContentHandler handler,
            Metadata metadata, ParseContext context)
            throws IOException, SAXException, TikaException {
        Reader reader = getReader(metadata, stream);

        try {
            handler.startDocument();
            handler.startElement(null, "body", "body", new AttributesImpl());

            // Buffer size is the stream's available byte count clamped to 64–4096, e.g. 0 gives 64
            // and 10000 gives 4096.
            int bufLength = Math.min(4096, Math.max(64, stream.available()));
            char[] buffer = new char[bufLength];
            int n = reader.read(buffer);
            // Chunks go to characters as they are read, so the whole text is never held in memory
            // at once.
            while (n != -1) {
                handler.characters(buffer, 0, n);
                n = reader.read(buffer);
            }

            handler.endElement(null, "body", "body");
            handler.endDocument();
        } finally {
            reader.close();
        }
    }

    private Reader getReader(Metadata metadata, InputStream stream)
        throws IOException, TikaException {
        Reader textReader;
        MediaType type;
        // A declared encoding is used as given; an unknown name makes Charset.forName throw.
        String charsetName = metadata.get(Metadata.CONTENT_ENCODING);
        Charset charset;
        if (charsetName != null) {
            charset = Charset.forName(charsetName);
            textReader = new InputStreamReader(stream, charset);
        } else {
            // The close shield keeps the detecting reader from closing the caller's stream when it
            // is closed.
            AutoDetectReader areader = new AutoDetectReader(
                new CloseShieldInputStream(stream), metadata, LOADER);
            charset = areader.getCharset();
            textReader = areader;
        }

        // Records the charset actually used, so later stages see the detected value even when none
        // was declared.
        type = new MediaType(MediaType.TEXT_PLAIN, charset);
        metadata.set(Metadata.CONTENT_TYPE, type.toString());
        metadata.set(Metadata.CONTENT_ENCODING, charset.name());

        return textReader;
    }

}
