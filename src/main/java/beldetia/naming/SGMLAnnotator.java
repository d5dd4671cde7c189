/*
 * Reads a whole text or HTML file, finds chemical names in it with DocumentExtractor, and writes a
 * copy in which each name is wrapped in a tag, plus an HTML page that shows each structure as an
 * embedded PNG beside its name. run drives the flow: it opens the HTML page, reads the file, then
 * either annotates it or, with -d, strips existing tags while checking that each tagged name still
 * imports as a structure. The html writer is state shared by annotate and outputPlain, which write
 * the page as they walk the hits. Hooks such as analyze, configure, ignore, addHit, getTagName and
 * getAttributes do nothing or return defaults here, so subclasses can override them.
 */
package beldetia.naming;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.license.Base64;
import beldetia.naming.document.Extractor;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Will use DocumentExtractor to identify chem names and wrap them in tags.
 * An HTML file is also written in which the structures are rendered as
 * embedded pictures next to the chem names.
 */
public class SGMLAnnotator {
    private static final boolean check = false ;
    private static final boolean generateHTML = true;
    static boolean HTMLize = false;

    public static void main(String[] args) throws IOException {
        new SGMLAnnotator().run(args);
    }

    boolean deannotate = false;
    String filename;
    BufferedWriter html;

    public void run(String[] args) throws IOException {
        this.filename = args[0];
        // The file name must contain a dot, else lastIndexOf gives -1 and substring throws; for
        // "paper.txt" the base is "paper", the extension "txt", and the outputs are
        // paper_beldetia.html and paper_annot.txt.
        String basename = filename.substring(0, filename.lastIndexOf('.'));
        String extension = filename.substring(filename.lastIndexOf('.') + 1);
        // Matches "html" and "xhtml"; such input already has its own page structure, which
        // outputPlain copies into the page, so no head or body is written here.
        if (extension.endsWith("html")) {
            this.html = IO.bufferedFileWriter(new File(basename + "_beldetia." + extension), IO.UTF8);
        } else {
            HTMLize = true;
            this.html = IO.bufferedFileWriter(new File(basename + "_beldetia.html"), IO.UTF8);
            html.append("<html><head><META http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
            html.append("<title>").append(filename).append("</title></head><body>");
        }
        this.deannotate = (args.length > 1) && args[1].equals("-d");
        BufferedReader r = reader(filename);
        String annotatedText;
        String wholeText = readAll(r);
        analyze(wholeText);
        if (deannotate) {
            annotatedText = deannotate(wholeText);
        } else {
            annotatedText = annotate(wholeText);
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(basename + "_annot." + extension));
        out.append(annotatedText);
        out.close();
        if (html != null) {
            // Closing tags are written only when run opened the body itself for non-HTML input.
            if (HTMLize) {
                html.append("\n</body>\n</html>\n");
            }
            html.close();
        }
    }

    protected void analyze(String sourceText) {
    }

    /**
     * Returns the text with the annotation tags removed. Each annotated name is
     * checked to be convertible to a structure.
     * @return the text without annotation tags
     */
    public String deannotate(String wholeText) {
        StringBuilder res = new StringBuilder(10000);
        String openTag = "<" + getTagName();
        String closeTag = "</" + getTagName() + ">";
        int pos = 0, hit;
        // For each opening tag: copy the text before it, skip past its attributes to '>', copy the
        // inner name unchanged, then check a cleaned copy of the name; the check never alters the
        // result.
        while ((hit = wholeText.indexOf(openTag, pos)) != -1) {
            res.append(wholeText.substring(pos, hit));
            pos = hit + openTag.length();
            // Assumes the tag ends with '>'; without one, charAt runs past the end and throws.
            while (wholeText.charAt(pos) != '>') {
                pos++;
            }
            pos++;
            // A missing closing tag makes end -1, and substring throws.
            int end = wholeText.indexOf(closeTag, pos);
            String name = wholeText.substring(pos, end);
            res.append(name);
            // The copy that is checked has HTML entities decoded, inner tags turned into spaces
            // and newlines removed.
            name = removeTags(Standardize.decodeHTML(name));
            name = name.replace("\n", "");
            try {
                MolImporter.importMol(name, "name:ocr");
            } catch (MolFormatException e) {
                // Second attempt after Extractor.trimWord with a trailing "s" removed, so a plural
                // like "phenols" is tried as "phenol"; if that also fails, a RuntimeException
                // carrying the name stops the run.
                name = Extractor.trimWord(name,true);
                if( name.endsWith("s") )
                    name = name.substring(0,name.length()-1);
                try {
                    MolImporter.importMol(name, "name:ocr");
                } catch (MolFormatException e2) {
                    throw new RuntimeException(name,e2);
                }
            }
            pos = end + closeTag.length();
        }
        res.append(wholeText.substring(pos));
        return res.toString();
    }

    private String removeTags(String text) {
        StringBuilder res = new StringBuilder();
        String openTag = "<";
        int pos = 0, hit;
        // Each tag is replaced by one space, so "<i>tert</i>-butanol" becomes " tert -butanol"; a
        // '<' with no later '>' makes charAt throw.
        while ((hit = text.indexOf(openTag, pos)) != -1) {
            res.append(text.substring(pos, hit));
            pos = hit + openTag.length();
            while (text.charAt(pos) != '>') {
                pos++;
            }
            pos++;
            res.append(' ');
        }
        res.append(text.substring(pos));
        return res.toString();
    }

    public String annotate(String wholeText) {
        Reader r = new StringReader(wholeText);
        DocumentExtractor x = new DocumentExtractor(r);
        // The configure hook runs before processHTML, so a subclass can set up the extractor
        // before any hit is found.
        configure(x);
        try {
            x.processHTML();
            List<DocumentExtractor.Hit> hits = x.getHits();
            return annotate(wholeText, hits);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void configure(DocumentExtractor x) {
    }

    /**
     * By default nothing is ignored
     * @param hit the hit to check
     * @return whether the hit should be skipped
     */
    public boolean ignore(DocumentExtractor.Hit hit) {
        return false;
    }

    /**
     * Annotate the source text according to the hits data. The found names are
     * wrapped in tags; if an HTML output is open, the structures are written
     * there as images as well.
     *
     * @param sourceText Document the structures should be recognized in
     * @param hits the found names
     * @return the annotated text
     * @throws java.io.IOException
     */
    private String annotate(String sourceText, List<DocumentExtractor.Hit> hits) throws IOException {
        // Hits must come in increasing, non-overlapping order, since done only moves forward; an
        // overlapping hit makes substring(done, pos) throw.
        StringBuilder out = new StringBuilder(10000);
        int done = 0;
        
        String name,annotated;
        for (DocumentExtractor.Hit hit : hits) {
            if (ignore(hit)) {
                continue;
            }
            // hit.position is taken as 1-based: a position of 11 gives index 10.
            int pos = hit.position - 1;
            name = sourceText.substring(pos, pos + hit.text.length());
            // A leading "&hyphen;" entity is left outside the tag, and the name starts after it.
            if (name.startsWith("&hyphen;")) {
                int skip = "&hyphen;".length();
                pos += skip;
                name = name.substring(skip);
            }
            // If the text just before the name ends with "<I>" and the name holds a "</I>" with no
            // earlier "<I>", the opening tag is pulled into the name, so in "<I>N</I>-methyl" with
            // the hit at "N" the tag pair stays inside the annotation.
            if (sourceText.substring(done, pos).endsWith("<I>")) {
                int close = name.indexOf("</I>");
                if (close != -1) {
                    int open = name.indexOf("<I>");
                    if (open == -1 || open > close) {
                        pos -= "<I>".length();
                        name = "<I>" + name;
                    }
                }
            }
            // Same adjustment for lowercase italic tags, which are matched separately because tag
            // names are compared case-sensitively.
            if (sourceText.substring(done, pos).endsWith("<i>")) {
                int close = name.indexOf("</i>");
                if (close != -1) {
                    int open = name.indexOf("<i>");
                    if (open == -1 || open > close) {
                        pos -= "<i>".length();
                        name = "<i>" + name;
                    }
                }
            }
            // A hit that still closes a tag it never opened is skipped, and its text stays as
            // plain text in the next copy.
            if (closeUnopenedTag(name)) {
                continue;
            }
            outputPlain(out, sourceText.substring(done, pos));
            annotated = annotate(hit, name);
            out.append(annotated);
            if (html != null) {
                html.append(annotateHTML(hit, name));
            }
            addHit(hit);
            // done moves past the name, including any italic tag pulled into it.
            done = pos + name.length();
        }
        outputPlain(out, sourceText.substring(done));
        return out.toString();
    }

    /**
     * detect if there is a closing tag without previous opening like
     * <I>bla</I>x+</I>
     *
     * @param name
     * @return
     */
    private boolean closeUnopenedTag(String name) {
        // Scans each tag in the name, reading its letters after "<" or "</"; a closing tag must
        // equal the name of the last opening tag seen, so "x</I>" gives true and "<sub>2</sup>"
        // gives true.
        int pos = 0;
        String lastTag = null;
        while (true) {
            pos = name.indexOf('<', pos);
            // A '<' as the final character ends the scan with false.
            if (pos == -1 || pos == name.length() - 1) {
                return false;
            }
            boolean closing = name.charAt(pos + 1) == '/';
            if (closing) {
                pos++;
            }
            int end = pos;
            while (true) {
                end++;
                // If the name ends while tag letters are still being read, as in "<ab", charAt
                // throws.
                char c = name.charAt(end);
                if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))) {
                    break;
                }
            }
            String tag = name.substring(pos + 1, end);
            pos = end;
            if (closing) {
                if (!tag.equals(lastTag)) {
                    return true;
                }
            } else {
                lastTag = tag;
            }
        }
    }

    private void outputPlain(StringBuilder out, String text) throws IOException {
        // The same plain text goes to both outputs, so the HTML page mirrors the source, with
        // image tables where names were.
        out.append(text);
        if (html != null) {
            html.append(text);
        }
    }
    static final String lineSeparator = System.getProperty("line.separator");

    static final DecimalFormat massFormat = new DecimalFormat("#.###");

    private String standardize(String name) {
        name = Standardize.get(name);
        name = Standardize.normalize(name);
        return name;
    }

    void addProperties(Molecule m) {
    }

    /**
     * Called for each hit that was annotated.
     * @param hit the annotated hit
     */
    protected void addHit(DocumentExtractor.Hit hit) {
    }

    String getKey(Molecule structure) {
        return null;
    }

    private String annotate(DocumentExtractor.Hit hit, String originalText) {
        // With the default tag and no attributes, "benzene" becomes
        // "<chemical-structure>benzene</chemical-structure>"; the space and attributes are added
        // only when getAttributes is non-null.
        String res = "<" + getTagName();
        String attr = getAttributes(hit);
        if (attr != null) {
            res += " " + attr;
        }
        res += ">" + originalText + "</" + getTagName() + ">";
        return res;
    }

    private String annotateHTML(DocumentExtractor.Hit hit, String originalText) {
        StringBuilder res = new StringBuilder();
        // An inline table puts the image above the name, so the pair sits in the text flow.
        res.append("<table style='display:inline-table'><tr><td>");

        // Use Base64 encoded data instead of referencing image files
        try {
            final byte[] imageData;
            imageData = MolExporter.exportToBinFormat(hit.structure, "png");
            String base64 = Base64.encodeToString(imageData);

            res.append("<img src='data:image/png;base64,")
               .append(base64)
               .append("' />");
        } catch (IOException e) {
            // An export failure is logged and replaced by an HTML comment, so the page is still
            // written.
            log.log(Level.WARNING, "Failure when generating image for " + hit.structure.getName(), e);
            res.append("<!-- Failure when generating image for " + hit.structure.getName() + ": " + e + "-->");
        }

        res.append("</td></tr><tr><td align='center'>");
        // Entities in the source text are decoded before the name is shown under the image.
        res.append(Standardize.decodeHTML(originalText));
        res.append("</td></tr></table>");

        return res.toString();
    }

    protected String getTagName() {
        // Used by both annotate and deannotate, so overriding it changes the tag that is written
        // and the tag that is removed.
        return "chemical-structure";
    }

    protected String getAttributes(DocumentExtractor.Hit hit) {
        return null;
    }

    private static BufferedReader reader(String filename) throws FileNotFoundException {
        Charset charset = Charset.defaultCharset();
        // US-ASCII as the default charset is replaced by UTF-8; any other default is kept.
        if (charset.name().equals("US-ASCII")) {
            charset = Charset.forName("UTF-8");
        }
        return new BufferedReader(new InputStreamReader(new FileInputStream(filename), charset));
    }

    private static String readAll(BufferedReader r) throws IOException {
        String line;
        StringBuilder res = new StringBuilder(10000);
        while( (line=r.readLine()) != null ){
            // Every line gets '\n', whatever its original ending, so CRLF becomes LF and a final
            // newline is added; hit positions refer to this rebuilt text.
            res.append(line).append('\n');
        }
        return res.toString();
    }

    private static final Logger log = LoggingUtil.getLogger(SGMLAnnotator.class);
}
