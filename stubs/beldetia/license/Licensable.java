// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.license;

/**
 * A component whose use depends on a licence.
 */
public interface Licensable {
    boolean isLicensed();

    /** Sets the environment (e.g. the calling application) the licence is checked for. */
    void setLicenseEnvironment(String env);
}
