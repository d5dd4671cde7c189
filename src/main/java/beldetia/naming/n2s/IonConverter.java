package beldetia.naming.n2s;

import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Converts simple ion names into a single atom with the appropriate charge.
 *
 * <p>An ion name is an element symbol followed by a charge such as {@code +}, {@code -}, {@code 2+} or
 * {@code 3-}, optionally enclosed in parentheses or angle brackets, and optionally followed by " ion".</p>
 */
class IonConverter implements NameConverter {
    @Override
    public Molecule convert(String name) throws NameFormatException {
        // The shortest ion is a one-letter symbol plus a sign, e.g. "H+".
        if (name.length() < 2) {
            return null;
        }
        // check symbol
        String atom;
        // A lowercase second character makes a two-letter symbol, so "Fe3+" reads "Fe" and leaves
        // "3+".
        if (Character.isLowerCase(name.charAt(1))) {
            atom = name.substring(0, 2);    // Fe, Sn, ...
        } else {
            atom = name.substring(0, 1);
        }
        int atno = PeriodicSystem.findAtomicNumber(atom);
        if (atno == -1) {
            return null;
        }
        // Checked on the symbol because "D" resolves to the same atomic number as H.
        if (atno == 1 && atom.equalsIgnoreCase("D")) { // deuterium is not converted
            return null;
        }
        int charge = getCharge(name.substring(atom.length()));
        if (charge == 0) {
            return null;
        }
        // The option is checked only after the name has parsed as an ion, so names that are not
        // ions still return null rather than throwing.
        if (!N2S.getOptions().convertIons) {
            throw new NameFormatException.FilteredCase("Ion '" + name + "' not converted as required by configuration");
        }
        Molecule res = Util.newMolecule();
        MolAtom molAtom = new MolAtom(atno);
        molAtom.setCharge(charge);
        res.add(molAtom);
        res.setProperty("type", "ion");
        return res;
    }

    /**
     * Returns 0 for anything that is not a charge. " ion" is removed before one pair of brackets,
     * so "Fe(3+) ion" gives 3. Only a single digit is accepted, so "10+" gives 0.
     */
    private int getCharge(String text) {
        if (N2S.getOptions().convertExplicitIons && text.endsWith(" ion")) {
            text = text.substring(0, text.length() - 4);
        }
        if (text.startsWith("(") && text.endsWith(")") || text.startsWith("<") && text.endsWith(">")) {
            text = text.substring(1, text.length() - 1);
        }
        if (text.equals("+")) {
            return 1;
        }
        if (text.equals("-")) {
            return -1;
        }
        if (text.length() == 2) {
            char c1 = text.charAt(0);
            char c2 = text.charAt(1);
            if (Character.isDigit(c1)) {
                int num = Integer.parseInt("" + c1);
                if (c2 == '+') {
                    return num;
                } else if (c2 == '-') {
                    return -num;
                }
            }
        }
        return 0;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
