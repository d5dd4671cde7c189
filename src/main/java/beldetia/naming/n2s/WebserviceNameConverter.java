/*
 * Converts a chemical name to a molecule by filling the name, and optionally the user, host and
 * domain, into a URL template. It then reads the response over HTTP and imports it as a molecule.
 * Each instance caches its most recent name and molecule, and recognize() uses the same lookup, so
 * a recognized name converts afterwards without another request. When the class loads, init()
 * copies the nameIOServiceURL entry of marvin.properties into the beldetia.naming.n2s.webservice
 * system property if that property is unset. update() then registers a converter for the property
 * with NameConverters and unregisters the one it registered before.
 */
package beldetia.naming.n2s;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.FormatRecognizer;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Attempt to call out to an REST service as a name conversion mechanism.
 *
 * The name is put into the URL at [NAME] (or appended if missing);
 * user name, host name and domain can be put in [USER], [HOST] and [DOMAIN] respectively.
 */
public class WebserviceNameConverter implements NameConverter, FormatRecognizer {
    /**
     * URL template that may hold the [NAME], [USER], [HOST] and [DOMAIN] placeholders; combine()
     * fills it for each request.
     */
    final String URL;

    public WebserviceNameConverter(String URL) {
        this.URL = URL;
    }

    /**
     * sets the beldetia.naming.n2s.webservice property from the nameIOServiceURL
     * entry of marvin.properties, if not set yet
     */
    static void init() {
        // A system property that is already set wins, so the config file only fills the setting
        // when it is absent.
        if (System.getProperty("beldetia.naming.n2s.webservice") != null)
            return;
        try {
            File conf = DotfileUtil.getDotFileWithEnsuredPath("marvin.properties");
            if (!conf.exists())
                return;
            Reader r = new BufferedReader(new FileReader(conf));
            Properties props = new Properties();
            props.load(r);
            String value = props.getProperty("nameIOServiceURL");
            if (value != null)
                System.setProperty("beldetia.naming.n2s.webservice", value);
        } catch (RuntimeException e) {
            log.log(Level.WARNING, "Exception while reading naming webservice configuration", e);
        } catch (IOException e) {
            log.log(Level.WARNING, "Exception while reading naming webservice configuration", e);
        }

    }

    /**
     * holds the equivalent of the last beldetia.naming.n2s.webservice property
     * as a registered {@link WebserviceNameConverter}
     */
    private static WebserviceNameConverter fromProperty = null;

    /**
     * the last beldetia.naming.n2s.webservice property
     */
    private static String previousProperty = null;

    /**
     * check for the name conversion webservice setup, removing the previous
     * one if necessary
     */
    public static void update() {
        String property = System.getProperty("beldetia.naming.n2s.webservice");
        if (log.isLoggable(Level.FINEST))
            log.finest("Update with property " + previousProperty + " -> " + property);
        if (property == previousProperty) {
            return;
        }
        // The earlier converter is removed first, so a changed setting replaces the old
        // registration instead of adding a second webservice beside it.
        if (fromProperty != null)
            NameConverters.remove(fromProperty);
        previousProperty = property;
        // A null or empty setting only unregisters; it is still recorded as previousProperty, so
        // repeated calls with it return early.
        if (property == null || property.isEmpty())
            return;
        fromProperty = addWebService(property);
    }

    /**
     * remember the last name and the corresponding molecule
     */
    private String cachedName = null;
    private Molecule cachedMolecule = null;

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (log.isLoggable(Level.FINEST))
            log.finest("Requested to convert '" + name + "' using " + URL
                    + (N2S.getOptions().dataMining ? " (skipping since in dataMining mode)" : ""));
        // In dataMining mode no request is sent and the name is reported as not converted.
        if (N2S.getOptions().dataMining) {
            return null;
        }
        return lookup(name);
    }

    private Molecule lookup(String name) throws NameFormatException {
        // Only one name is cached, so a repeated name reuses the last molecule, while any other
        // name replaces the cache after a successful fetch.
        if (name.equals(cachedName)) {
            if (log.isLoggable(Level.FINEST))
                log.finest("Returning structure found in cache");
            return cachedMolecule;
        }
        String fullURL = combine(URL, name);
        String result;
        try {
            // Network failures and unparsable responses are both rethrown as the inner Exception,
            // a NameFormatException, so callers handle one exception type.
            result = HTTP.readURL(fullURL);
        } catch (IOException e) {
            log.log(Level.WARNING, "Failure to use webservice " + fullURL, e);
            throw new Exception("Failure to use webservice " + fullURL, e);
        }
        if (log.isLoggable(Level.FINEST))
            log.finest("Webservice response: " + result);
        Molecule m;
        try {
            m = MolImporter.importMol(result);
        } catch (MolFormatException e) {
            String message = "Invalid structure received from " + fullURL;
            if (log.isLoggable(Level.WARNING))
                log.log(Level.WARNING, message + "\nBody:\n" + result, e);
            throw new Exception(message, e);
        }
        // The cache is written only after a successful import, so a failed lookup leaves the
        // previous entry intact.
        synchronized(this) {
            this.cachedName = name;
            this.cachedMolecule = m;
        }
        return m;
    }

    /**
     * thrown when a web service call fails
     */
    class Exception extends NameFormatException {
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final String NAME_KEY = "[NAME]";
    private final String USER_KEY = "[USER]";
    private final String HOST_KEY = "[HOST]";
    private final String DOMAIN_KEY = "[DOMAIN]";

    private String combine(String URL, String name) {
        // Without a [NAME] placeholder the name is appended, e.g. template "svc?q=" with name
        // "benzene" becomes "svc?q=benzene".
        if (!URL.contains(NAME_KEY)) {
            URL = URL + NAME_KEY;
        }
        URL = replaceInURL(URL, NAME_KEY, name);
        URL = replaceInURL(URL, USER_KEY, System.getProperty("user.name"));
        // The host is looked up only when the placeholder is present; if the lookup fails, [HOST]
        // stays in the URL unreplaced.
        if (URL.contains(HOST_KEY)) {
            try {
                URL = replaceInURL(URL, HOST_KEY, InetAddress.getLocalHost().getHostName());
            } catch (UnknownHostException e) {
                log.log(Level.WARNING, "Could not find the name of the HOST", e);
            }
        }
        if (URL.contains(DOMAIN_KEY)) {
            URL = replaceInURL(URL, DOMAIN_KEY, getDomainName());
        }
        return URL;
    }

    private String getDomainName() {
        // On Windows the USERDOMAIN variable is preferred. Otherwise the domain is whatever
        // follows the first dot of the canonical host name, e.g. "a.b.c" gives "b.c".
        if (BasicEnvironment.isWindows()) {
            final String domain = System.getenv("USERDOMAIN");
            if (domain != null) {
                return domain;
            }
        }
        try {
            final String hostname = InetAddress.getLocalHost().getCanonicalHostName();
            final int firstDot = hostname.indexOf('.');
            if (firstDot != -1) {
                return hostname.substring(firstDot + 1);
            } else {
                log.log(Level.WARNING, "The host name '" + hostname + "' does not have a DOMAIN part");
                // A host name without a dot yields an empty domain, so [DOMAIN] is replaced by
                // nothing.
                return "";
            }
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not get the DOMAIN", e);
            return "";
        }
    }

    private static String replaceInURL(String URL, String key, String value) {
        // The value is URL-encoded before substitution, so spaces and other special characters in
        // names do not break the request URL.
        String encodedValue = TextUtils.URLencode(value);
        return URL.replace(key, encodedValue);
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        // The prefix mode is neither stored nor used, and every mode is accepted.
        return true;
    }

    static WebserviceNameConverter addWebService(String line) {
        // Only the first whitespace-separated token is used as the URL; any further tokens are
        // ignored, and the priority is always -10000.
        String[] args = TextUtils.splitWhitespaceSeparated(line);
        int priority = -10000;
        String URL = args[0];

        WebserviceNameConverter webservice = new WebserviceNameConverter(URL);
        NameConverters.add(webservice, priority);
        return webservice;
    }

    @Override
    public boolean recognize(String name) {
        try {
            // Unlike convert(), this skips the dataMining check and performs a real lookup,
            // filling the cache as a side effect.
            Molecule res = lookup(name);
            if (res == null) {
                return false;
            }
            return true;
        } catch (NameFormatException e) {
            return false;
        }
    }

    private static final Logger log = LoggingUtil.getLogger(WebserviceNameConverter.class);

    // the setting is read before the first update(), which may come before N2S is loaded
    static {
        init();
    }

}
