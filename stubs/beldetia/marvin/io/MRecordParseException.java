// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

/** Thrown when a record of a molecule file cannot be split off. */
public class MRecordParseException extends Exception {
    private static final long serialVersionUID = 1L;

    public MRecordParseException(String message) {
        super(message);
    }
}
