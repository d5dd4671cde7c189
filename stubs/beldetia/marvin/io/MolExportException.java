// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

/** Thrown when a molecule cannot be exported. */
public class MolExportException extends Exception {
    private static final long serialVersionUID = 1L;

    public MolExportException(String message) {
        super(message);
    }

    public MolExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
