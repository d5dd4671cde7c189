/*
 * Scans XML character by character and reports it to a SAX ContentHandler, both as a Tika parser
 * for application/xml and through static process methods. Text between tags is buffered and
 * flushed before each tag, when the buffer fills and at the end. Tags become startElement and
 * endElement events, while tags beginning with '?' or '!' produce none. The Processor is also the
 * document locator, so during each event the handler can read the offsets of the last tag start
 * and of the current read position. An optional tag name limits which '<' characters open a tag.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/** Trivial XML parser.
 * 
 * It parses the document straightforwardly, character by character,
 * passing text and tags to the {@link ContentHandler} and tracking
 * character offsets, also after the DOCTYPE part.
 */
public class TrivialXMLParser extends AbstractParser {
    private static final Set<MediaType> SUPPORTED_TYPES =
            Collections.unmodifiableSet(new HashSet<MediaType>(Arrays
            .asList(new MediaType[] {
                MediaType.application("xml")
            })));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream stream, ContentHandler handler,
            Metadata metadata, ParseContext context) throws IOException,
            SAXException, TikaException {

        // Metadata and context are not used; every '<' starts a tag and the reader gets no
        // explicit charset.
        new Processor().process(stream, handler, null);
    }

    static class Processor implements ExtendedLocator.ExtendedLocator2 {

        private String interestingTag;

        Processor() {
            this(null);
        }

        /** @param interestingTag correct positioning for this tag, e.g. rtf */
        Processor(String interestingTag) {
            this.interestingTag = interestingTag;
        }

        private void process(InputStream stream,
                ContentHandler handler, String charset) throws IOException,
                SAXException {

            // The locator is set before startDocument so the handler can query offsets from the
            // first event on.
            handler.setDocumentLocator(this);
            handler.startDocument();

            XmlReader r = new XmlReader(stream, true, charset);

            position = 0;
            lastStart = 0;
            length = 0;

            int c;
            StringBuilder tagContent = new StringBuilder();
            
            AttributesImpl atts = new AttributesImpl();
            whileLoop: while ((c = r.read()) != -1) {
                // position counts the characters read so far, so right after a '<' the value
                // lastStart = position - 1 is the zero-based offset of that '<'.
                ++position;

                if (c == '<' && lookahead(interestingTag, r)) {
                    lastStart = position - 1;

                    if (length > 0) {
                        handler.characters(text, 0, length);
                        length = 0;
                    }

                    boolean opening = true;
                    boolean closing = false;

                    tagContent.setLength(0);
                    String tagName = null;
                    c = r.read();
                    ++position;
                    if (c == '/') {
                        opening = false;
                        closing = true;
                    } else {
                        tagContent.append((char) c);
                    }

                    nestedWhile: while (true) {
                        c = r.read();
                        if (c == -1)
                            throw new SAXException("Unterminated tag");
                        ++position;
                        
                        if (c == '>') {
                            // A comment ends only at a '>' preceded by "--" and at least five
                            // content characters, so "<!-- a > b -->" does not end at the inner
                            // '>'. That '>' is skipped without being stored.
                            boolean isComment = 
                                    tagContent.length() > 2 && tagContent.charAt(0) == '!'
                                    && tagContent.charAt(1) == '-'
                                    && tagContent.charAt(2) == '-';
                            if (isComment) {
                                if (tagContent.length() < 5
                                        || (tagContent.charAt(tagContent.length() - 1) != '-' || tagContent.charAt(tagContent
                                                .length() - 2) != '-'))
                                    // no break, not the end of the tag
                                    continue nestedWhile;
                            }
                            
                            // skip all <? .. ?>, <![CDATA[, <!--
                            if (tagContent.length() > 0) {
                                char first = tagContent.charAt(0);
                                // Once such a tag is complete, any tag starting with '?' or '!'
                                // produces no event and its text is discarded.
                                if (first == '?' || first == '!') {
                                    continue whileLoop;
                                }
                            }

                            // A trailing '/' marks a self-closing tag: "<br/>" yields startElement
                            // and endElement for "br", while "</p>" yields only endElement.
                            if (tagContent.charAt(tagContent.length() - 1) == '/') {
                                closing = true;
                                tagContent.setLength(tagContent.length() - 1);
                            }

                            // tagName is set early only when whitespace followed the name;
                            // otherwise the whole content, minus any trailing '/', is the name.
                            if (tagName == null)
                                tagName = tagContent.toString();

                            String ns = "";
                            String localName = tagName;
                            String name = localName;

                            
                            if (opening) {
                                // The attributes receive the raw tag content, name included. The
                                // name serves as both local and qualified name with an empty
                                // namespace.
                                handler.startElement(ns, localName, name, new LazyAttributes(tagContent.toString()));
                            }
                            if (closing) {
                                handler.endElement(ns, localName, name);
                            }
                            
                            
                            continue whileLoop;
                        }

                        // Avoid '>' character in DOCTYPE
                        if (c == '[' && "!DOCTYPE".equals(tagName)) {
                            while (true) {
                                c = r.read();
                                if (c == ']' || c == -1)
                                    break;
                                ++position;
                            }
                            if (c != -1)
                                ++position;
                            continue;
                        }
                        
                        if (tagName == null && (c == ' ' || c == '\t' || c == '\n' || c == '\r'))
                            tagName = tagContent.toString();

                        tagContent.append((char) c);
                    }
                }

                // The buffer is flushed when full before the next character is stored, so a text
                // run longer than 1024 characters arrives in several characters calls.
                if (length == MAX) {
                    handler.characters(text, 0, length);
                    length = 0;
                }
                // A '<' rejected by lookahead also lands here, as plain text.
                text[length++] = (char) c;
            }
            if (length > 0)
                handler.characters(text, 0, length);

            handler.endDocument();
        }

        /** Lookahead matches interestingTag.
         * Ignore the "/" of end tags e.g. "</img>"
         * @param r mark-reset must be supported.
         */
        private boolean lookahead(String interestingTag, XmlReader r)
                throws IOException {
            if (interestingTag == null)
                return true;

            // The read limit covers an optional '/' plus the name. reset in finally leaves the
            // stream at the character after '<', whatever the outcome. With "img", both "<img>"
            // and "</img>" match.
            r.mark(interestingTag.length() + 1);
            try {
                for (int i = 0; i < interestingTag.length(); i++) {
                    int next = r.read();
                    // A leading '/' is consumed, and the same index is compared again against the
                    // next character.
                    if (i == 0 && next == '/')
                        i--;
                    else if (next != interestingTag.charAt(i))
                        return false;
                }
                return true;

            } finally {
                r.reset();
            }
        }

        private static final int MAX = 1024; 
        private char[] text = new char[MAX];
        private int length = 0;

        private int position = 0;
        private int lastStart = 0;

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return null;
        }

        public int getLineNumber() {
            return -1;
        }

        public int getColumnNumber() {
            return -1;
        }

        public int getCharacterOffsetStart() {
            return lastStart;
        }

        /**
         * Number of characters read so far; during a tag event this is just past its closing '>'.
         */
        public int getCharacterOffsetEnd() {
            return position;
        }
    }

    /**
     * A null tag makes every '<' a tag start, and a null charset is passed on to the reader.
     */
    public static void process(InputStream input, ContentHandler handler) throws IOException, SAXException {
        process(input, handler, null);
    }

    public static void process(InputStream input, ContentHandler handler, String tag) throws IOException, SAXException {
        process(input, handler, tag, null);
    }
    
    public static void process(InputStream input, ContentHandler handler, String tag, String charset) throws IOException, SAXException {
        new Processor(tag).process(input, handler, charset);
    }
}
