package beldetia.naming.document;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.List;

/** Extracts chemical structures from text.
 */
public class TextToStructure {

    /** Extracts structures from text, using options given as a string.
     */
    public static List<Molecule> extract(String text, String options) 
        throws TimeoutException {

        DocumentToStructureOptions d2sOptions;
        try {
            d2sOptions = D2SOptionParser.parseOptions(options);
        } catch (D2SOptionParser.UnknownOptionException e) {
            // An unknown option is reported as an unchecked exception.
            throw new RuntimeException(e);
        }

        return extract(text, d2sOptions);
    }

    /**
     * Extracts structures from text, using the given options.
     */
    public static List<Molecule> extract(String text,
            DocumentToStructureOptions d2sOptions) 
        throws TimeoutException {
        
        try {
            return SynchronousD2S.extract(text, d2sOptions);
        } catch (IOException e) {
            // The input is already in memory and is read as an in-memory stream.
            throw new RuntimeException("IOException should not happen, the input is a String", e);
        }
    }
}
