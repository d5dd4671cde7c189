/*
 * Base class for HTML output that marks each detected molecule in the text and injects extra
 * markup into the page head. Markup queued through includeResource, includeResourceInHead and
 * includeInHead accumulates in headFooter until rewriteContent places it. getTag wraps each hit
 * using getTagName, the subclass's getAnnotationAttributes and getContainerTags, all passed to
 * MultiAnnotate.
 */
package beldetia.naming.document.annotate;

import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class GenericHTMLAnnotate extends TextAnnotate {

    /**
     * Pending head markup, concatenated in call order; null means nothing is waiting to be
     * inserted.
     */
    private String headFooter;

    GenericHTMLAnnotate(Reader in, Writer out, DocumentToStructureOptions d2sOptions, Charset encoding, File molconvert) throws IOException {
        super(in, out, d2sOptions, encoding, molconvert);
    }

    void setHeadFooter(String headFooter) {
        this.headFooter = headFooter;
    }

    /**
     * Reads a classpath resource as UTF-8. With no directory it is inlined, e.g. inlineTag "style"
     * and mimeType "text/css" give "<style type='text/css'>...</style>". Otherwise the file is
     * written under the directory and only a link tag with href equal to resourceName is queued.
     */
    GenericHTMLAnnotate includeResource(String inlineTag, String relName, String mimeType, String resourceName, File resourceDirectory) throws IOException {
        String resource = new String(IO.readBytes(GenericHTMLAnnotate.class.getResourceAsStream(resourceName)), IO.UTF8);
        if (resourceDirectory == null) {
            includeResourceInHead("<" + inlineTag + " type='" + mimeType + "'>", resource, "</" + inlineTag + ">");
        } else {
            includeInHead("<link rel='" + relName + "' type='" + mimeType + "' href='" + resourceName + "' />");
            File resourceFile = new File(resourceDirectory, resourceName);
            IO.writeBytes(resource.getBytes(IO.UTF8), resourceFile);
        }
        return this;
    }

    GenericHTMLAnnotate includeResourceInHead(String start, String resource, String end) throws IOException {
        resource = start + resource + end;
        return includeInHead(resource);
    }

    /**
     * Returns this so several includes can be chained.
     */
    GenericHTMLAnnotate includeInHead(String html) {
        if (this.headFooter == null) {
            this.headFooter = html;
        } else {
            this.headFooter = this.headFooter + html;
        }
        return this;
    }

    @Override
    protected String getTag(Molecule hit, String sourceText) {
        String tagName = getTagName();
        String attributes = getAnnotationAttributes(hit, sourceText);
        return MultiAnnotate.annotate(
                sourceText, tagName, attributes, getContainerTags()
        );
    }

    protected String getTagName() {
        return "span";
    }

    /**
     * Subclasses may override to supply container tags for MultiAnnotate; null is passed through
     * unchanged.
     */
    protected String[] getContainerTags() {
        return null;
    }

    protected abstract String getAnnotationAttributes(Molecule hit, String sourceText);

    /**
     * Puts the pending markup just before the first "</head" (case-insensitive), e.g.
     * "<HEAD></HEAD>" becomes "<HEAD>...markup...</HEAD>". If there is no closing head, it adds a
     * new head element before "<body". The field is cleared before each recursive call, so that
     * call only returns its input. If neither tag is found, the markup stays stored for a later
     * call.
     */
    @Override
    public String rewriteContent(String content) {
        if (headFooter != null) {
            Matcher matcher = headClose.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index) + headFooter + content.substring(index);
                headFooter = null;
                return rewriteContent(res);
            }
        }
        if (headFooter != null) {
            Matcher matcher = bodyOpen.matcher(content);
            if (matcher.find()) {
                int index = matcher.start();
                String res = content.substring(0, index);
                if (headFooter != null) {
                    res += "<head>" + headFooter + "</head>";
                    headFooter = null;
                }
                res += content.substring(index);
                return rewriteContent(res);
            }
        }
        return content;
    }
    Pattern headClose = Pattern.compile("</head", Pattern.CASE_INSENSITIVE);

    Pattern bodyOpen = Pattern.compile("<body", Pattern.CASE_INSENSITIVE);

    /**
     * "&" is replaced first so the entities added by the later replacements are not escaped again.
     * For example, quote("a'b", true, false) gives "a&#39;b", and quote("a'b", false, false) gives
     * "a\'b".
     */
    protected static String quote(String attributeValue, boolean singleQuoteHTML, boolean doubleQuoteHTML) {
        return attributeValue
                .replace("&", "&amp;")
                .replace("'", singleQuoteHTML ? "&#39;" : "\\'")
                .replace("\"", doubleQuoteHTML ? "&#34;" : "\\\"");
    }
}
