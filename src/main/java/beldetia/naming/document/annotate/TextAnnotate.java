/*
 * Annotates a text document by pulling structure hits from an importer and rewriting the text
 * around them to a writer. The constructor reads the whole reader into memory and feeds the
 * re-encoded bytes either to an external molconvert process or to a D2S instance. Each read() call
 * takes one hit, copies the untouched text since the previous hit through rewriteContent, then
 * writes the subclass's tag in place of the hit's span and moves a shared offset forward. Once the
 * importer is exhausted, the remaining text is flushed and both streams are closed. annotate()
 * simply calls read() until it returns null.
 */
package beldetia.naming.document.annotate;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.D2S;
import beldetia.naming.document.DocumentToStructureOptions;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TextAnnotate implements MoleculeImporterIface {
    private final Reader in;
    private final Writer out;
    DocumentToStructureOptions d2sOptions;
    private final String fullDocument;
    private final MoleculeImporterIface importer;
    /**
     * When true, hits whose tag computation throws or whose span overlaps text already written are
     * skipped, and read() moves on to the next hit instead of returning them.
     */
    boolean doNotReturnFailedAnnotation;

    public TextAnnotate(Reader in, Writer out, DocumentToStructureOptions d2sOptions, Charset encoding, File molconvert) throws IOException {
        this.in = in;
        this.out = out;
        this.d2sOptions = d2sOptions;
        // The reader is consumed completely here, and every later offset taken from a hit indexes
        // into this string.
        fullDocument = read(in);
        // The importer gets bytes in the given charset, so its character offsets must line up with
        // this same string.
        InputStream document = new ByteArrayInputStream(fullDocument.getBytes(encoding));
        if (molconvert != null)
            importer = MolconvertProcessImporter.run(molconvert, d2sOptions, document);
        else
            importer = new D2S(document, d2sOptions, encoding);
    }

    protected abstract String getTag(Molecule hit, String sourceText);

    /**
     * Shields the output loop from a failing subclass: on a RuntimeException it returns null,
     * which suppresses the hit, or the source text itself, so the span is written unchanged.
     */
    private final String safeTag(Molecule hit, String sourceText) {
        try {
            return getTag(hit, sourceText);
        } catch (RuntimeException e) {
            logger.log(Level.WARNING, "RuntimeException thrown while computing the tag for name='" + hit.getName() + "' source='" + sourceText + "'\nSkipping this hit", e);
            if (doNotReturnFailedAnnotation)
                return null;
            else
                return sourceText;
        }
    }

    /**
     * The count includes every hit read() returns, including those that pass through without a
     * "character" offset or with an overlapping span when suppression is off.
     */
    public int annotate() throws IOException {
        int numHits = 0;
        while (read() != null) {
            numHits++;
        }
        return numHits;
    }

    /**
     * Offset into fullDocument up to which text has already been written; a hit starting before it
     * cannot be annotated.
     */
    private int processed = 0;

    public Molecule read() throws IOException {
        Molecule hit = importer.read();
        if (hit == null) {
            // End of hits: everything after the last annotated span is written through
            // rewriteContent before the streams are closed.
            out.append(rewriteContent(fullDocument.substring(processed, fullDocument.length())));
            close();
            return null;
        }
        // Hits without a "character" offset are returned without writing anything; their text is
        // copied later as plain content.
        Integer hitStart = (Integer) hit.properties().getObject("character");
        if (hitStart == null)
            return hit;
        String sourceText = ((String) hit.properties().getObject("text"));
        Integer hitEnd = (Integer) hit.properties().getObject("end");
        // Without an "end" property, the end is derived from the hit text: character=5 and text
        // "ethanol" give end 12.
        if (hitEnd == null)
            hitEnd = hitStart + (sourceText == null ? 0 : sourceText.length());

        // The properties are 1-based, so both shift down by one: the example above becomes
        // substring(4, 11), seven characters.
        hitStart = hitStart - 1;
        hitEnd = hitEnd - 1;

        // The tag receives the text as it appears in the document, not the hit's "text" property.
        String actualSourceText = fullDocument.substring(hitStart, hitEnd);

        // Overlapping or out-of-order hit: nothing is written for it, and the offset stays put.
        if (hitStart < processed) {
            logger.warning("Hit start " + hitStart + " for hit '" + actualSourceText + "' is less than previously processed text: " + processed);
            if (doNotReturnFailedAnnotation)
                return read(); // Suppress hit
            else
                return hit;
        }

        out.append(rewriteContent(fullDocument.substring(processed, hitStart)));
        // Set before tagging so that a suppressed hit leaves its own span to be copied as plain
        // text by the next write.
        processed = hitStart;
        String tag = safeTag(hit, actualSourceText);
        if (tag == null)
            return read(); // Suppress hit
        out.append(tag);
        // The hit's span is replaced by the tag, so the next plain-text copy resumes after it.
        processed = hitEnd;
        return hit;
    }

    public void close() throws IOException {
        // The finally block closes the writer even if closing the reader throws.
        try {
            in.close();
        } finally {
            out.close();
        }
    }

    /**
     * Hook for subclasses to transform the text between hits; the default writes it unchanged.
     */
    protected CharSequence rewriteContent(String content) {
        return content;
    }

    private String read(Reader in) throws IOException {
        StringBuilder res = new StringBuilder(1024);
        char[] buf = new char[1024];
        int read;
        while ((read = in.read(buf)) != -1) {
            res.append(buf, 0, read);
        }
        return res.toString();
    }

    /**
     * Returns the importer position divided by the document length, capped at 1.0, or -1 when the
     * importer is not a MolImporter or its position cannot be read.
     */
    double getProgress() {
        if (!(importer instanceof MolImporter)) {
            return -1;
        }
        MolImporter imp = (MolImporter) importer;
        try {
            double res = imp.tell();
            // This is how much we've read, but not how much we've annotated
            // The rewriteContent call may add more characters than those read,
            // however, usually not more, so this is still usable.
            res = res / fullDocument.length();
            res = Math.min(res, 1.0);
            return res;
        } catch (IOException e) {
            return -1;
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(TextAnnotate.class);
}
