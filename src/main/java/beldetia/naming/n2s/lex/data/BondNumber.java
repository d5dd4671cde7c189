/*
 * Locant made of a first simple locant and an optional second one printed in parentheses, as in
 * "2(3)". getValue and setValue act on the first locant only. Matching against a structure
 * requires both parts to be present. Atom lookup uses only the first part when the
 * alternate-locant ambiguity is allowed.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Ambiguity;
import beldetia.struc.MolAtom;

public class BondNumber extends Locant {

    private SimpleLocant firstLocant;

    private SimpleLocant secondLocant;

    public BondNumber(SimpleLocant firstLocant) {
        this.firstLocant = firstLocant;
        secondLocant = null;
    }

    public BondNumber(SimpleLocant firstLocant, SimpleLocant secondLocant) {
        this.firstLocant = firstLocant;
        this.secondLocant = secondLocant;
    }

    public SimpleLocant getFirstLocant() {
        return firstLocant;
    }

    /**
     * Replaces the first locant with a new object instead of changing the existing one.
     */
    public void setFirstLocant(int value, int parent) {
        firstLocant = new SimpleLocant(value, parent);
    }

    public SimpleLocant getSecondLocant() {
        return secondLocant;
    }

    public void setSecondLocant(int value, int parent) {
        secondLocant = new SimpleLocant(value, parent);
    }

    @Override
    public int getValue() {
        return firstLocant.getValue();
    }

    @Override
    public void setValue(int value) {
        firstLocant.setValue(value);
    }

    @Override
    public String toString() {
        String val = firstLocant.toString();
        if(secondLocant != null) {
            val += "(" + secondLocant.toString() + ")";
        }
        return val;
    }

    /**
     * Equal when the first locants are equal and the second locants are either both absent or
     * equal.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof BondNumber)) {
            return false;
        }
        BondNumber oo = (BondNumber)o;
        return
            firstLocant.equals(oo.firstLocant)
            && (secondLocant == null && oo.secondLocant == null
                || secondLocant != null && secondLocant.equals(oo.secondLocant));
    }

    @Override
    public boolean hasLocant(Str str, boolean strictGreek) {
        return getFirstLocant().hasLocant(str, strictGreek)
            && (getSecondLocant() == null || getSecondLocant().hasLocant(str, strictGreek));
    }

    @Override
    public MolAtom getAtom(Str str) {
        // With alternate locants allowed, "2(3)" resolves to the atom at 2; otherwise the
        // inherited lookup is used.
        if (Ambiguity.alternateLocant.allow()) { //first
            return getFirstLocant().getAtom(str);
        }
        return super.getAtom(str);
    }

}
