/*
 * Converts a chemical name to a Molecule by calling the OPSIN library through reflection and
 * importing the SMILES it returns. The nested Opsin holder loads opsin.jar from the dot-file
 * directory and looks up the needed methods once, on first use. convert skips OPSIN entirely when
 * the opsin option is Off. Parse errors that OPSIN reports become NameFormatException, while any
 * other failure inside OPSIN is logged and yields null.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.LoggingUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OpsinConverter implements NameConverter {


    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (N2S.getOptions().opsin == Options.OnOffDefault.Off) {
            return null;
        }
        return doConvert(name);
    }

    public Molecule doConvert(String name) throws NameFormatException {
        // In data-mining mode, names joined by " and " return null without reaching OPSIN.
        if (N2S.getOptions().dataMining && name.contains(" and ")) {
            return null;
        }
        // Reading Opsin.instance runs the holder's static initializer on the first call; instance
        // stays null when loading failed, so every call then returns null.
        if (Opsin.instance == null) {
            return null;
        }
        String smiles;
        try {
            Object result = Opsin.parseChemicalName.invoke(Opsin.instance, name);
            // A null SMILES means OPSIN could not parse the name, and its message is carried in
            // the exception.
            smiles = (String) Opsin.getSmiles.invoke(result);
            if (smiles == null) {
                String message = (String) Opsin.getMessage.invoke(result);
                throw new NameFormatException("OPSIN: " + message);
            }
        } catch (NameFormatException e) {
            throw e; // avoid being caught by the next catch
        } catch (Throwable e) {
            logger.log(Level.INFO, "Exception while running Opsin", e);
            return null;
        }
        try {
            Molecule m = Formats.importCxSmiles(smiles);
            if (m != null) {
                // The converter type is recorded only when the import actually produced a
                // molecule.
                N2S.getState().type = "opsin";
            }
            return m;
        } catch (MolFormatException e) {
            throw new NameFormatException(e);
        }
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return false; // OPSIN is not used in prefix mode
    }

    static class Opsin {
        static Object instance;
        static Method parseChemicalName;
        static Method getSmiles;
        static Method getMessage;

        static {
            try {
                // Any failure in this block, including a missing jar, is caught below and leaves
                // instance null, which disables OPSIN instead of failing class initialization.
                ClassLoader loader = new URLClassLoader(new URL[]{DotfileUtil.getDotFile("naming/opsin.jar").toURI().toURL()});
                Class<?> opsinN2S = loader.loadClass("uk.ac.cam.ch.wwmm.opsin.NameToStructure");
                Method getInstance = opsinN2S.getMethod("getInstance");
                instance = getInstance.invoke(null);
                parseChemicalName = opsinN2S.getMethod("parseChemicalName", String.class);
                Class<?> opsinResult = loader.loadClass("uk.ac.cam.ch.wwmm.opsin.OpsinResult");
                getSmiles = opsinResult.getMethod("getSmiles");
                getMessage = opsinResult.getMethod("getMessage");
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Exception while trying to initialize Opsin", e);
            }
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(OpsinConverter.class);
}
