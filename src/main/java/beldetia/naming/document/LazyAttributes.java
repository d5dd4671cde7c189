/*
 * Holds the raw attribute text of an element and parses it into SAX attributes only when an
 * Attributes accessor is first called. The parsed set is cached, and every accessor delegates to
 * it.
 */
package beldetia.naming.document;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Attributes that are parsed from their source string only when any of 
 * the accessor methods is called first.
 */
public class LazyAttributes implements Attributes {
    
    private String content;
    /**
     * Null until the first accessor call, then the parsed result, which is reused for all later
     * calls.
     */
    private Attributes attributes;

    LazyAttributes(String content) {
        this.content = content;
    }
    
    /**
     * Returns the unparsed text, so calling it never triggers parsing.
     */
    public String getSourceString() {
        return content;
    }

    Attributes getAttributes() {
        if (attributes == null)
            attributes = parse(content);
        return attributes;
    }
    
    /**
     * Matches name=value pairs where the name is letters and hyphens only, in any case, and the
     * value is wrapped in single or double quotes, with optional whitespace around the equals
     * sign.
     */
    private static final Pattern attrPattern = Pattern.compile("([a-z-]+)\\s*=\\s*('[^']*'|\"[^\"]*\")", Pattern.CASE_INSENSITIVE);
    
    private static Attributes parse(String content) {
        AttributesImpl res = new AttributesImpl();
        Matcher matcher = attrPattern.matcher(content);
        // Matches are appended in source order, so a repeated name gives two entries, and text
        // that does not match, such as an unquoted value, is skipped; a='1' b="x y" yields a=1 and
        // b=x y.
        while (matcher.find()) {
            String key = matcher.group(1);
            String value = matcher.group(2);
            // strip the quotes
            value = value.substring(1, value.length() - 1);
            // URI and type stay empty, and the local and qualified names are both the raw key.
            res.addAttribute("", key, key, "", value);
        }
        return res;
    }
        
    @Override
    public int getLength() {
        return getAttributes().getLength();
    }

    @Override
    public String getURI(int index) {
        return getAttributes().getURI(index);
    }

    @Override
    public String getLocalName(int index) {
        return getAttributes().getLocalName(index);
    }

    @Override
    public String getQName(int index) {
        return getAttributes().getQName(index);
    }

    @Override
    public String getType(int index) {
        return getAttributes().getType(index);
    }

    @Override
    public String getValue(int index) {
        return getAttributes().getValue(index);
    }

    @Override
    public int getIndex(String uri, String localName) {
        return getAttributes().getIndex(uri, localName);
    }

    @Override
    public int getIndex(String qName) {
        return getAttributes().getIndex(qName);
    }

    @Override
    public String getType(String uri, String localName) {
        return getAttributes().getType(uri, localName);
    }

    @Override
    public String getType(String qName) {
        return getAttributes().getType(qName);
    }

    @Override
    public String getValue(String uri, String localName) {
        return getAttributes().getValue(uri, localName);
    }

    @Override
    public String getValue(String qName) {
        return getAttributes().getValue(qName);
    }
}
