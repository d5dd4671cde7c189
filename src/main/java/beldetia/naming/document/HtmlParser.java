package beldetia.naming.document;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlMapper;
import org.apache.tika.sax.ContentHandlerDecorator;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Tika parser of HTML documents that keeps the source's character offsets:
 * the tags and text go to the handler as they stand in the source, with
 * {@link TrivialXMLParser}'s locator, in the encoding that the document names.
 * The text of the elements that the context's {@link HtmlMapper} discards
 * (scripts, styles) is left out.
 */
public class HtmlParser extends AbstractParser {
    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.unmodifiableSet(new HashSet<MediaType>(Arrays.asList(
                MediaType.text("html"),
                MediaType.application("xhtml+xml"))));

    private static final int HEAD_LENGTH = 8192;

    private static final Pattern CHARSET = Pattern.compile(
            "<meta[^>]*charset\\s*=\\s*[\"']?([-\\w.:]+)|<\\?xml[^>]*encoding\\s*=\\s*[\"']([-\\w.:]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Finds the character encoding that the byte order mark, a meta tag or the
     * XML declaration of the document names, and resets the stream.
     * @param markable a stream that supports mark and reset
     * @return the name of the encoding, or null if the document names none
     */
    public static String getEncoding(InputStream markable) throws IOException {
        markable.mark(HEAD_LENGTH);
        byte[] head = new byte[HEAD_LENGTH];
        int length = 0;
        try {
            for (int n; length < head.length && (n = markable.read(head, length, head.length - length)) != -1;) {
                length += n;
            }
        } finally {
            markable.reset();
        }
        if (length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
            return "UTF-8";
        }
        if (length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
            return "UTF-16BE";
        }
        if (length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
            return "UTF-16LE";
        }
        Matcher m = CHARSET.matcher(new String(head, 0, length, StandardCharsets.ISO_8859_1));
        if (m.find()) {
            return m.group(1) != null ? m.group(1) : m.group(2);
        }
        return null;
    }

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler,
            Metadata metadata, ParseContext context) throws IOException,
            SAXException, TikaException {
        if (!stream.markSupported()) {
            stream = new BufferedInputStream(stream);
        }
        String charset = metadata.get(Metadata.CONTENT_ENCODING);
        if (charset == null) {
            charset = getEncoding(stream);
        }
        final HtmlMapper mapper = context.get(HtmlMapper.class);
        if (mapper != null) {
            handler = new ContentHandlerDecorator(handler) {
                /** The discarded element whose text is being skipped, or null */
                private String discarding = null;
                /** The text of the title element being read, or null */
                private StringBuilder title = null;

                @Override
                public void startElement(String uri, String localName, String name,
                        Attributes atts) throws SAXException {
                    if (discarding == null && mapper.isDiscardElement(name)) {
                        discarding = name;
                    } else if (discarding != null && atts instanceof LazyAttributes
                            && ((LazyAttributes) atts).getSourceString().toLowerCase()
                                .contains("</" + discarding.toLowerCase())) {
                        // a '<' inside a script took in the end tag
                        discarding = null;
                    }
                    if (name.equalsIgnoreCase("title")) {
                        title = new StringBuilder();
                    } else if (name.equalsIgnoreCase("meta") && atts.getValue("name") != null
                            && atts.getValue("content") != null) {
                        String key = atts.getValue("name");
                        metadata.add(key.equalsIgnoreCase("author") ? "Author" : key, atts.getValue("content"));
                    }
                    super.startElement(uri, localName, name, atts);
                }

                @Override
                public void endElement(String uri, String localName, String name)
                        throws SAXException {
                    if (name.equalsIgnoreCase(discarding)) {
                        discarding = null;
                    }
                    if (title != null && name.equalsIgnoreCase("title")) {
                        metadata.set("title", title.toString().trim());
                        title = null;
                    }
                    super.endElement(uri, localName, name);
                }

                @Override
                public void characters(char[] ch, int start, int length) throws SAXException {
                    if (discarding == null) {
                        if (title != null) {
                            title.append(ch, start, length);
                        }
                        super.characters(ch, start, length);
                    }
                }
            };
        }
        TrivialXMLParser.process(stream, handler, null, charset);
    }
}
