package beldetia.marvin.io.formats.d2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MolImportModule;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.LoggingUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports molecules that D2SRecordReader has already extracted, so it accepts only its
 * LoadedMolRecord records.
 */
public class D2SImportModule extends MolImportModule {

    private Molecule nextMolecule;
    
    @Override
    public void setOptions(String opts) throws IllegalArgumentException {
    }
    
    @Override
    public void initMolImport(MRecord r, String fn) {
        // Any other MRecord type fails the cast here. The file name is kept as the "document"
        // property.
        nextMolecule = ((D2SRecordReader.LoadedMolRecord) r).molecule;
        if(fn != null)
            nextMolecule.setProperty("document", fn);
    }
    
    @Override
    public boolean isDocumentImporter() {
        return true;
    }
    
    @Override
    public MDocument readDocument(MDocument doc) throws IOException {
        // Returns null before initMolImport has supplied a molecule.
        if(nextMolecule == null)
            return null;
        // The molecule's own document is returned when it has one; otherwise a new document wraps
        // it.
        final MDocument res = nextMolecule.getDocument();
        if(res!=null){
            if(logger.isLoggable(Level.FINEST)){
                logger.finest("Returning document (name="+nextMolecule.getName()+")");
            }
            return res;
        }
        
        // create document
        MDocument result = new MDocument(nextMolecule);
        
        if(logger.isLoggable(Level.FINEST)){
            logger.finest("Returning document (name="+nextMolecule.getName()+")");
        }

        return result;
    }


    @Override
    public boolean readMol(Molecule m) throws MolFormatException, IOException {
        if(nextMolecule != null){
            // m must be an RgMolecule, which createMol supplies.
            copy(nextMolecule, (RgMolecule) m);
            if(logger.isLoggable(Level.FINEST)){
                logger.finest("Returning molecule (name="+nextMolecule.getName()+")");
            }
            return true;
        } else {
            return false;
        }
    }
    
    
    /**
     * A reaction is wrapped as the root of an RgMolecule so that it is copied whole; other plain
     * molecules go into the target's root.
     */
    private static void copy(Molecule from, RgMolecule to){
        if(from instanceof RxnMolecule){
            RgMolecule rg = new RgMolecule();
            rg.setRoot(from);
            from = rg;
        }
        if(from instanceof RgMolecule){
            from.clonecopy(to);
        } else {
            from.clonecopy(to.getRoot());
        }
    }

    @Override
    public Molecule createMol() {
        return new RgMolecule();
    }
    
    private static final Logger logger = LoggingUtil.getLogger(D2SImportModule.class);

}
