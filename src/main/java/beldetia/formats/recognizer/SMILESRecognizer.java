package beldetia.formats.recognizer;

import beldetia.formats.MolImporter;

import java.io.IOException;

/**
 * Recognizes SMILES strings.
 */
public class SMILESRecognizer extends Recognizer {

    /**
     * @return if the text is one well-formed SMILES string
     */
    public static boolean canBeSMILES(String text) {
        if (text.isEmpty()) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        try {
            return MolImporter.importMol(text, "smiles").getAtomCount() > 0;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }
}
