// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.license;

/**
 * Thrown when a product is used without a licence. Unchecked: callers catch it as a RuntimeException.
 */
public class LicenseException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
