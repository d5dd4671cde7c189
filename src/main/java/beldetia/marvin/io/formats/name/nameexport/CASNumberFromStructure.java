/*
 * Looks up CAS Registry Numbers for a molecule over HTTP. `get` builds a lookup address from the
 * molecule, reads the reply and turns HTTP or IO failures into naming errors. It then returns
 * either the numerically lowest number or every number joined by commas. The address holds either
 * an InChIKey or, on older Java runtimes, a SMILES string sent to a bridge service. Each base
 * address can be set through a system property.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.BasicEnvironment;
import beldetia.formats.MolExporter;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.s2n.NoKnownNameException;
import beldetia.naming.util.HTTP;
import beldetia.naming.util.HTTPException;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/** A helper class to ask a CAS Registry Number web service for a CAS Registry Number of a molecule.
 */
class CASNumberFromStructure {

    static String get(Molecule m, boolean single) throws IUPACNamer.Error {
        String URL = getURL(m, single);
        String result;
        try {
            result = HTTP.readURL(URL);
        } catch (HTTPException e) {
            // A 404 reply means the service knows no number for the structure. It is reported as
            // `NoKnownNameException`, which carries the dictionary SMILES; any other failure
            // becomes a general error.
            if (e.statusCode == 404) {
                throw new NoKnownNameException("There is no known CAS registry number for structure " + Util.getDictionarySmiles(m), e);
            } else {
                throw new IUPACNamer.Error("Failure retrieving CAS Registry Number", e);
            }
        } catch (IOException e) {
            throw new IUPACNamer.Error("Failure retrieving CAS Registry Number", e);
        }
        result = result.trim();
        // The reply lists one number per line. In multi mode, "12-34-5\n67-89-0" is returned as
        // "12-34-5,67-89-0".
        if (single) {
            return earliestCasNumber(result);
        } else {
            result = result.replace('\n', ',');
            return result;
        }
    }

    private static String getURL(Molecule m, boolean single) throws IUPACNamer.Error {
        if (BasicEnvironment.getJavaMajorVersion() < 8) {
            // Java versions before 8 use the bridge service instead
            return getBeldeTiaBridgeURL(m, single);
        }
        String structure;
        try {
            // the structure is looked up by its standard InChIKey
            structure = MolExporter.exportToFormat(m, "inchikey:SAbs");
        } catch (IOException e) {
            throw new IUPACNamer.Error("This structure contains special features and cannot be converted to a CAS Registry Number", e);
        }
        // The InChIKey is URL-encoded and placed between the configurable base address and the
        // "/cas" suffix.
        return System.getProperty("beldetia.naming.cas.cactus.url", "https://cactus.nci.nih.gov/chemical/structure/")
                + TextUtils.URLencode(structure) + "/cas";
    }

    private static String getBeldeTiaBridgeURL(Molecule m, boolean single) throws IUPACNamer.Error {
        String structure;
        try {
            structure = MolExporter.exportToFormat(m, "smiles");
        } catch (IOException e) {
            throw new IUPACNamer.Error("This structure contains special features and cannot be converted to a CAS Registry Number", e);
        }
        // The bridge path ends in "/name:singleCAS#" when one number is wanted and "/name:CAS#"
        // otherwise.
        return System.getProperty("beldetia.naming.cas.bridge.url", "https://naming-cas-proxy.example/cas/")
                + TextUtils.URLencode(structure) + "/name:" + (single ? "single" : "") + "CAS#";
    }

    /** Returns the numerically lowest of the given CAS Registry Numbers, which are separated
     * with '\n'.
     */
    static String earliestCasNumber(String casNumbers) {
        String[] candidates = TextUtils.split(casNumbers, '\n');
        // Numbers are compared by their value with hyphens removed. For example, "100-00-5"
        // becomes 100005 and sorts after "50-00-0", which becomes 50000.
        Arrays.sort(candidates, new Comparator<String>() {
            @Override
            public int compare(String cas1, String cas2) {
                return Long.compare(Long.parseLong(cas1.replace("-", "")), Long.parseLong(cas2.replace("-", "")));
            }
        });
        return candidates[0];
    }

}
