/*
 * Converts molecules to and from text formats, keeping one importer and one cache of opened export
 * modules per thread so repeated calls reuse them. importCxSmiles reads into a fresh molecule and
 * returns its simplified form. export looks up or opens the module for a format string and trims
 * one trailing newline. display retries on a property-free clone when the first export throws.
 */
package beldetia.naming.n2s.util;

import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.MolExportModule;
import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Formats {

    /**
     * Each thread gets its own importer on its first get(), so calls from different threads never
     * share one instance.
     */
    private static final ThreadLocal<CxsmilesImport> cxsmilesImporter = new ThreadLocal<CxsmilesImport>() {

        @Override
        protected CxsmilesImport initialValue() {
            return new CxsmilesImport();
        }
        
    };
    
    public static Molecule importCxSmiles(String cxsmiles) throws MolFormatException {
        CxsmilesImport imp = cxsmilesImporter.get();
        Molecule res = imp.createMol();
        try {
            imp.readMol(cxsmiles, res);            
        }
        catch (IOException e) {
            // Read failures surface as MolFormatException, the only checked exception this method
            // declares.
            throw new MolFormatException(e);
        }
        res = res.getSimplifiedMolecule();
        return res;
    }

    public static String export(Molecule m, String format) throws MolExportException {
        MolExportModule mod = getExportModule(format);
        Object converted = mod.convert(m);
        String res = (String) converted;
        int len = res.length();
        // The trim applies only when the first newline is the last character: "CCO\n" becomes
        // "CCO", but "a\nb\n" is kept whole.
        if (len > 0 && res.indexOf('\n') == len - 1) {
            // chop trailing newline
            res = res.substring(0, len - 1);
        }
        return res;
    }

    private static MolExportModule getExportModule(String format) throws MolExportException {
        Map<String, MolExportModule> localExportModules = exportModules.get();
        MolExportModule res = localExportModules.get(format);
        // The first use of a format on this thread creates and opens its module; later calls with
        // the same string reuse it.
        if (res == null) {
            res = MFileFormatUtil.createExportModule(format);
            res.open(format);
            localExportModules.put(format, res);
        }
        return res;
    }

    private static final ThreadLocal<Map<String, MolExportModule>> exportModules = new ThreadLocal<Map<String, MolExportModule>>() {

        @Override
        protected Map<String, MolExportModule> initialValue() {
            return new HashMap<String, MolExportModule>();
        }
        
    };

    /**
     * This method is to be used in log output, debug displays, and such
     * circumstances, when any exception is to be swallowed.
     * @param m molecule to display
     * @return The unique SMILES representation of `m`, if successful; otherwise, a descriptive error message
     * is returned.
     */
    public static String display(Molecule m) {
        try {
            return MolExporter.exportToFormat(m, "cxsmiles:r1");
        }
        catch (Exception e) {
            // Create new molecule without atom properties in case the error came from there
            Molecule cloned = m.cloneMolecule();
            // Property sets are cleared on the clone before retrying; an IOException from the
            // retry is turned into a message string.
            for (MolAtom a : cloned.getAtomArray()) {
                a.propertySet().clear();
            }
            try {
                return MolExporter.exportToFormat(cloned, "cxsmiles:r1");
            }
            catch (IOException e1) {
                return "<failed> (" + e1.getMessage() + ")";
            }
        }
    }

}
