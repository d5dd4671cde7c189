package beldetia.naming.document;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an XML or HTML document in the encoding that its byte order mark,
 * XML declaration or meta tag names, with mark and reset.
 */
class XmlReader extends BufferedReader {

    /**
     * @param lenient accept wrong encoding declarations
     * @param defaultEncoding the encoding when the document names none, or null
     */
    XmlReader(InputStream in, boolean lenient, String defaultEncoding) throws IOException {
        super(new com.sun.syndication.io.XmlReader(in, lenient, defaultEncoding));
    }
}
