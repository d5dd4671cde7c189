package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

/**
 * Chemistry name to structure converter. Using this class does not require any
 * information about the syntax.
 * @deprecated   use {@link N2S}
 */
@Deprecated
public class SystematicNameConverter extends SystematicConverter {
    
    /**
     * The license is checked before every conversion.
     */
    public Molecule convert(String name) throws NameFormatException {
        N2S.checkLicense("");
        return super.convert(name);
    }
    
    /**
     * Translates the parameter into SMILES. 
     * @param args   chemical name in the first argument 
     */
    public static void main(String[] args) throws NameFormatException {
        // Prints the structure of the first argument as CXSMILES.
        System.out.println(new SystematicNameConverter().convert(args[0]).toFormat("cxsmiles"));
    }
}
