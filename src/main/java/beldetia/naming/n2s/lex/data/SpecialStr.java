/*
 * Str marked by a value string that can never be a parent: it builds no parent molecule (it
 * throws), has no core atoms, and returns null from asStructure when the value is "ester".
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class SpecialStr extends Str {
    private String value;

    public SpecialStr(String name) {
        // The one-argument form uses an empty value, so isVal matches only "".
        this(name, "");
    }

    public SpecialStr(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public boolean isVal(String s) {
        return s.equals(value);
    }

    @Override
    public Str asStructure() {
        if (isVal("ester"))
            return null;

        return super.asStructure();
    }

    @Override
    public Molecule createParentMolecule() {
        throw new RuntimeException("Special structure: " + name);
    }

    @Override
    public MolAtom getAtomInCore(Locant l) {
        return null;
    }

    @Override
    public boolean cannotBeParent() {
        return true;
    }

    @Override
    public boolean isMonoAtomic() {
        // Monoatomic only when the value is exactly "HWmono".
        return value.equals("HWmono");
    }

   

}
