/*
 * Runs a document-to-structure parse to completion on the calling thread and returns the
 * structures found. The TikaParser reports each structure through foundHit, which appends to a
 * list owned by a fresh collector instance. extract returns that list once parse has returned.
 */
package beldetia.naming.document;

import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.xml.sax.SAXException;

/** Collector of Document to structure's result.
 */
class SynchronousD2S implements TikaParser.EventHandler {

    /**
     * Extracts structures.
     */
    static List<Molecule> extract(String text, 
            DocumentToStructureOptions options) throws IOException {
                
        // The text is encoded as UTF-8 bytes and the metadata declares that same encoding, so the
        // parser decodes it back unchanged.
        return extract(
            new ByteArrayInputStream(text.getBytes(IO.UTF8)),
            D2S.setEncoding(new Metadata(), IO.UTF8), 
            D2S.textPlain(options));
    }

    private static List<Molecule> extract(InputStream input, Metadata metadata, 
            DocumentToStructureOptions options) throws IOException {

        metadata.set(Metadata.CONTENT_TYPE, options.contentType);
        // The license check comes before any parsing, so a failure there stops extraction before
        // the input is read.
        LicenseHandler.getInstance().checkLicense("Document to Structure");

        SynchronousD2S d2s = new SynchronousD2S();
    
        TikaParser parser = new TikaParser(input, metadata, d2s, null, options);
        
        try {
            parser.parse();
            
        } catch (SAXException e) {
            // Checked SAX and Tika failures are wrapped so that callers only handle IOException.
            throw new IOException(e);
        } catch (TikaException e) {
            throw new IOException(e);
        }
        
        return d2s.hits;
    }

    private SynchronousD2S() { // use the static extract method
    }
    
    private List<Molecule> hits = new ArrayList<Molecule>();

    public void foundHit(Molecule hit) {
        hits.add(hit);
    }
}
