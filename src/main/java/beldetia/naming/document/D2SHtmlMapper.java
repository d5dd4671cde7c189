package beldetia.naming.document;

import org.apache.tika.parser.html.IdentityHtmlMapper;

/**
 * Keeps every HTML element and attribute (div, span, sub, sup, class, src...)
 * that the text extraction reads, and drops scripts and styles.
 */
class D2SHtmlMapper extends IdentityHtmlMapper {

    @Override
    public boolean isDiscardElement(String name) {
        String lower = name.toLowerCase();
        return lower.equals("script") || lower.equals("style") || super.isDiscardElement(name);
    }
}
