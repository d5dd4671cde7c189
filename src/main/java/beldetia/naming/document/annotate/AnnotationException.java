package beldetia.naming.document.annotate;

import java.io.IOException;

/**
 * The annotation of a document failed.
 */
public class AnnotationException extends IOException {

    public AnnotationException(String message) {
        super(message);
    }

    public AnnotationException(String message, Throwable cause) {
        super(message, cause);
    }
}
