package beldetia.naming.document;

import java.io.IOException;

/**
 * The document is encrypted and cannot be read.
 */
public class EncryptedDocumentException extends IOException {

    public EncryptedDocumentException(String documentName, Throwable cause) {
        super("Encrypted document: " + documentName, cause);
    }
}
