/*
 * Converts CAS registry numbers to molecules by looking up a SMILES string remotely and importing
 * it. convertCasNumber checks the number's format. convert0 reads the SMILES from a file-backed
 * cache whose misses call getSmiles. getSmiles tries Cactus first, then the bridge service on Java
 * below 8, then PubChem. If all fail, it rethrows the Cactus error. Lookup failures and missing
 * structures both surface as a FilteredCase NameFormatException.
 */
package beldetia.naming.n2s;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.CachedMap;
import beldetia.naming.util.HTTP;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts CAS registry numbers to molecules.
 * Limitations:
 * <ul>
 * <li>needs internet connection; first to Cactus (https://cactus.nci.nih.gov),
 * then, for Java versions older than 8, to the BeldeTia bridge service
 * (https://naming-cas-proxy.beldetia.com), and if all that fails, to PubChem</li>
 * <li>only works with full CAS registry numbers, such as "50-78-2", but
 * not with "50782".</li>
 * </ul>
 */
public class CASNumberConverter implements NameConverter {

    private static final Logger log = LoggingUtil.getLogger(CASNumberConverter.class);

    /**
     * Holder class: the cache and its file are created only on first access to CAScache, and class
     * initialization runs this once.
     */
    private static final class CacheHolder {
        private static final CachedMap.CachedStringMap<IOException> CAScache;

        static {
            // If the dot file cannot be obtained, a warning is logged and the cache is built with
            // a null file.
            File cacheFile = null;
            try {
                cacheFile = DotfileUtil.getDotFileWithEnsuredPath("naming/cas.cache");
            } catch (IOException e) {
                log.log(Level.WARNING, "Exception while loading cache", e);
            }
            CAScache = new CachedMap.CachedStringMap<IOException>(cacheFile) {
                @Override
                public String compute(String casNumber) throws IOException {
                    // Called on a cache miss; an IOException here propagates out of CAScache.get.
                    return getSmiles(casNumber);
                }
            };
        }
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // Returning null means this converter does not handle the name when CAS conversion is
        // disabled in the options.
        if (!N2S.getOptions().casNumbers) return null;
        return convertCasNumber(name);
    }

    public static Molecule convertCasNumber(String name) throws NameFormatException {
        name = name.trim();
        if (!isCASNumber(name)) {
            return null;
        }
        Molecule res = convert0(name);
        if (res != null) {
            // Tags the result so callers can tell it came from a CAS number.
            res.properties().setString("type", "CAS#");
        }
        return res;
    }

    private static Molecule convert0(String name) throws NameFormatException {
        try {
            String rep = CacheHolder.CAScache.get(name);
            Molecule res = getStructure(rep);
            // A null molecule is turned into an IOException so it is reported through the same
            // FilteredCase path as lookup failures.
            if (res == null)
                throw new IOException("Null molecule object for structure: " + rep);
            return res;
        } catch (IOException e) {
            throw new NameFormatException.FilteredCase("This CAS registry number cannot be converted: " + name, e);
        }
    }

    /**
     * Accepts digits with hyphens exactly at positions len-2 and len-5, e.g. "50-78-2" (hyphens at
     * indexes 5 and 2); the shortest accepted form is "0-00-0", and "50782" fails the length
     * check.
     */
    public static boolean isCASNumber(String name) {
        int len = name.length();
        if (len < 6) return false;
        for (int i = len; --i >= 0; ) {
            char c = name.charAt(i);
            if (i == len - 2 || i == len - 5) {
                if (c != '-') return false;
            } else if (c < '0' || c > '9') {
                return false;
            }
        }
        return true;
    }

    /* this returns the SMILES representation of some molecule, or IOException.
     */
    static String getSmiles(String casNumber) throws IOException {
        try {
            return getCactusSmiles(casNumber);
        } catch (IOException e) {
            log.log(Level.FINE, "Cactus lookup failed", e);
            // The first failure is kept so that, if every service fails, the caller sees the
            // Cactus error.
            IOException exception = e;
            if (BasicEnvironment.getJavaMajorVersion() < 8) {
                try {
                    return useBeldetiaBridgeWebservice(casNumber);
                } catch (IOException e1) {
                    log.log(Level.FINE, "BeldeTia bridge lookup failed", e1);
                }
            }
            try {
                return getPubchemSmiles(casNumber);
            } catch (IOException e1) {
                log.log(Level.FINE, "PubChem lookup failed", e1);
                // Rethrows the Cactus exception, not the PubChem one.
                throw exception;
            }
        }
    }

    static String getCactusSmiles(String casNumber) throws IOException {
        return processCactusResponse(readURL(System.getProperty("beldetia.naming.cas.cactus.url",
                "https://cactus.nci.nih.gov/chemical/structure/") + casNumber + "/smiles"));
    }

    /**
     * Trims the reply, e.g. a trailing newline, so the cached SMILES is clean of whitespace; null
     * passes through.
     */
    private static String processCactusResponse(String res) {
        if (res != null) {
            res = res.trim();
        }
        return res;
    }

    private static String useBeldetiaBridgeWebservice(String casNumber) throws IOException {
        return processCactusResponse(readURL(System.getProperty("beldetia.naming.cas.bridge.url",
                "https://naming-cas-proxy.beldetia.com/cas/") + casNumber + "/smiles"));
    }

    private static String getChemicalBookSmiles(String casNumber) throws IOException {
        String res = readURL("http://www.chemicalbook.com/CAS%5Cmol%5C" + casNumber + ".mol");
        if (res != null) {
            res = res.trim();
        }
        return res;
    }

    /**
     * Two steps: esearch returns at most one compound ID, then esummary for that ID supplies the
     * CanonicalSmiles item. If that item is missing, null is returned.
     */
    static String getPubchemSmiles(String casNumber) throws IOException {
        String search = readURL(System.getProperty("beldetia.naming.cas.pubchem.search.url", "https://www.ncbi.nlm.nih.gov/entrez/eutils/") +
                "esearch.fcgi?db=pccompound&retmax=1&term=" + casNumber);
        String id = getElement(search, "<Id>");
        // A response containing "PhraseNotFound" counts as unknown even when an <Id> element is
        // present.
        if (id != null && !search.contains("PhraseNotFound")) {
            String compound = readURL(System.getProperty("beldetia.naming.cas.pubchem.summary.url", "https://eutils.ncbi.nlm.nih.gov/entrez/eutils/") +
                    "esummary.fcgi?db=pccompound&retmode=XML&id=" + id);
            String smiles = getElement(compound,
                    "<Item Name=\"CanonicalSmiles\" Type=\"String\">");
            return smiles;
        } else {
            throw new IOException("PubChem does not know CAS number " + casNumber);
        }
    }

    /**
     * Logs the failing URL at FINER and rethrows unchanged.
     */
    private static String readURL(String url) throws IOException {
        try {
            return HTTP.readURL(url);
        } catch (IOException e) {
            log.log(Level.FINER, "Exception while accessing " + url, e);
            throw e;
        }
    }

    /**
     * Returns the text after the first occurrence of tag up to the next '<', e.g. "<Id>123</Id>"
     * with tag "<Id>" gives "123"; returns null if either is absent.
     */
    private static String getElement(String xml, String tag) {
        int start = xml.indexOf(tag);
        if (start < 0) {
            return null;
        }
        start += tag.length();
        int end = xml.indexOf('<', start);
        if (end < 0) {
            return null;
        }
        return xml.substring(start, end);
    }

    private static Molecule getStructure(String smiles) throws MolFormatException {
        return MolImporter.importMol(smiles, "smiles");
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
