/*
 * A SAX handler that echoes parsed XML as HTML to a writer, which must be set through setOutput
 * before parsing starts. Elements named div or p keep their names, and every other element becomes
 * a span whose class is the element's local name, with a matching closing tag. Attributes are
 * copied except those whose names start with "on", and character data is written as the parser
 * delivers it. Writer IOExceptions are wrapped in SAXException so they can pass through the SAX
 * callbacks.
 */
package beldetia.naming.document.annotate;

import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XmlToHtmlConverter extends DefaultHandler {
    private Writer out;

    protected XmlToHtmlConverter() {
    }

    void setOutput(Writer output) {
        out = output;
    }

    /**
     * Helper for subclasses to emit raw markup with the same error wrapping as the callbacks.
     */
    protected void write(String content) throws SAXException {
        try {
            out.write(content);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void characters(char[] characters, int start, int length) throws SAXException {
        try {
            out.write(characters, start, length);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        try {
            // The check ignores case, but the tag is written with the element's original spelling.
            if (isSafeHTMLElement(localName))
                out.append("<").append(localName);
            else
                out.append("<span class='").append(localName).append("'");
            for (int i = 0; i < attributes.getLength(); i++) {
                String name = attributes.getQName(i);
                String value = attributes.getValue(i);
                // Attributes whose names begin with "on", such as onclick, are dropped in any
                // letter case.
                if (name.toLowerCase().startsWith("on"))
                    continue;
                // The attribute keeps its qualified name, and the value is quoted with double
                // quotes.
                out.append(" ").append(name).append("=\"").append(escapeAttribute(value)).append("\"");
            }
            out.append(">");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        try {
            if (isSafeHTMLElement(localName))
                out.append("</" + localName + ">");
            else
                out.append("</span>");
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Values are wrapped in double quotes, so only the double-quote character is replaced, for
     * example a"b becomes a&quot;b.
     */
    private static String escapeAttribute(String value) {
        return value.replace("\"", "&quot;");
    }

    /**
     * Subclasses may override this to let more element names pass through as themselves.
     */
    protected boolean isSafeHTMLElement(String localName) {
        return safeHTMLElements.contains(localName.toLowerCase());
    }

    private static final HashSet<String> safeHTMLElements = new HashSet<>(Arrays.asList("div", "p"));
}
