/*
 * Finds and reads CDX structure files stored in the same directory as a patent XML file. The
 * constructor lists the files there whose upper-cased names start with a prefix taken from the
 * patent ID and end in .CDX. loadCDX then picks the first listed file whose name ends with the
 * requested number plus .CDX and imports one molecule from it. When an input is null, the XML file
 * is absent or no prefix can be derived, the list stays null and every lookup returns null.
 */
package beldetia.naming.document;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

/** Loads the CDX files that lie next to a patent XML file
 * and whose names start with the patent prefix.
 */
class PatentCDXLoader {

    private File[] candidates;
    
    public PatentCDXLoader(String patentID, String XMLPath) {

        if (patentID == null || XMLPath == null)
            return;
        
        final String patentPrefix = getPatentPrefix(patentID);
        if (patentPrefix == null)
            return;
        
        File xml = new File(XMLPath);
        if (!xml.exists())
            return;

        File dir = xml.getAbsoluteFile().getParentFile();
        candidates = dir.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                String upper = name.toUpperCase();
                return 
                        upper.startsWith(patentPrefix) && 
                        upper.endsWith(".CDX");
            }
        });
    }

    private static String getPatentPrefix(String patentID) {
        // The search starts at index 3, so an earlier dash stays in the prefix. For "AB-1234-5678"
        // the dash at index 7 is found, giving "AB-1234" and then "AB1234".
        int dash = patentID.indexOf('-', 3);
        if (dash == -1) {
            return null;
        } else {
            return patentID.substring(0, dash).replace("-", "");
        }
    }

    Molecule loadCDX(String num) throws IOException {
        File cdx = findCDXFile(num);
        if (cdx == null)
            return null;
        
        MolImporter imp = new MolImporter(cdx, "cdx");
        // The importer is closed in finally, also when read throws.
        try {
            return imp.read();
        } finally {
            imp.close();
        }
    }

    private File findCDXFile(String num) {
        if (candidates == null)
            return null;

        for (File f : candidates) {
            if (f.getName().toUpperCase().endsWith(num + ".CDX")) {
                return f;
            }
        }
        return null;
    }
}
