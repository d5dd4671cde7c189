// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.license;

/**
 * Licence checks. This stand-in has no licences at all: every product is refused, in every environment.
 * Nothing (key, setting, date, file or property) changes that.
 */
public final class LicenseHandler {
    private static final LicenseHandler INSTANCE = new LicenseHandler();

    private LicenseHandler() {
    }

    public static LicenseHandler getInstance() {
        return INSTANCE;
    }

    /** @return always false */
    public boolean isLicensed(String product) {
        return false;
    }

    /** @return always false */
    public boolean isLicensed(String product, String env) {
        return false;
    }

    /** @throws LicenseException always */
    public void checkLicense(String product) {
        throw refusal(product);
    }

    /** @throws LicenseException always */
    public void checkLicense(String product, String env) {
        throw refusal(product);
    }

    private static LicenseException refusal(String product) {
        return new LicenseException("No valid license for " + product);
    }
}
