/*
 * Tika parser for PNG, JPEG, TIFF and BMP images. It runs structure recognition on the image file
 * and hands the resulting molecules, tagged OSR, to the TikaParser held in the parse context. The
 * context must also hold a DocumentToStructureOptions. The image is read from the file named by
 * the resource-name metadata, not from the stream.
 */
package beldetia.naming.document;

import beldetia.naming.document.osr.OSR;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.sax.XHTMLContentHandler;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public class OSRParser extends AbstractParser {
    
    private static final Set<MediaType> SUPPORTED_TYPES = new HashSet<>(Arrays.asList(
        MediaType.image("png"),
        MediaType.image("jpeg"),
        MediaType.image("tiff"),
        MediaType.image("bmp")
    ));

    @Override
    public Set<MediaType> getSupportedTypes(ParseContext context) {
        return SUPPORTED_TYPES;
    }

    @Override
    public void parse(InputStream in, ContentHandler handler, Metadata metadata,
            ParseContext context) throws IOException, SAXException, TikaException {

        XHTMLContentHandler xhtmlContentHandler = new XHTMLContentHandler(handler, metadata);

        DocumentToStructureOptions dts = (DocumentToStructureOptions) context.get(DocumentToStructureOptions.class);
        TikaParser tikaParser = (TikaParser) context.get(TikaParser.class);

        // Returns without producing molecules when the options leave OSR disabled or no resource
        // name is set.
        if (!OSR.isOSREnabled(dts))
            return;
        
        String path = metadata.get(Metadata.RESOURCE_NAME_KEY);
        if (path == null)
            return;
        // strip a trailing "{...}" suffix
        int i = path.lastIndexOf('{');
        // A name such as img.png{2} becomes img.png, cut at the last opening brace.
        if (path.endsWith("}"))
            path = path.substring(0, i); 
        
        File imageFile = new File(path);
        List<Molecule> mols;
        try {
            mols = OSR.process(imageFile, dts, dts.osrResolution);
        } catch (InterruptedException e) {
            throw new D2S.StopD2SException(e);
        }
        tikaParser.processMols(mols, "OSR");
    }
}
