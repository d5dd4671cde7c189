// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.io.IOException;

/** Thrown when a molecule cannot be read in the given or detected format. */
public class MolFormatException extends IOException {
    private static final long serialVersionUID = 1L;

    public MolFormatException(String message) {
        super(message);
    }

    public MolFormatException(Throwable cause) {
        super(cause);
    }

    public MolFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
