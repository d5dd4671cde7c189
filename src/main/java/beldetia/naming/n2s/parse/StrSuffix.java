/*
 * A suffix backed by a Str whose public molecule serves as the suffix's molecule. Resetting it
 * resets both this suffix and the wrapped structure.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

public abstract class StrSuffix extends Suffix {
    protected Str structure;
    
    public StrSuffix(Str structure, LocantList locants, int multiplicity) {
        super(structure.getName());
        // A null locant list keeps whatever locant the superclass set.
        if (locants != null) {
            this.locant = locants;
        }
        this.structure = structure;
        this.multiplicity = multiplicity;
    }

    @Override
    public boolean nothingToGenerate() {
        return false;
    }
    
    @Override
    protected Molecule buildMol() {
        return structure.getMolPublic();
    }
    
    /**
     * The new SMILES is stored first, and then resetMol resets both this suffix and the structure.
     */
    void resetStructure(String smiles) {
    	structure.setValue(smiles);
        resetMol();
    }
    
    @Override
    void resetMol() {
        super.resetMol();
        structure.resetMol();
    }
}
