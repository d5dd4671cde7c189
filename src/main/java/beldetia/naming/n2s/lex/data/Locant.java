/*
 * Base type for every locant: a numeric value plus a prime count that also serves as the parent
 * index. It gives default answers that subclasses override for Greek, stereo and other kinds.
 * Equality and hashing use the exact class, the value and the primes. Atom lookup goes through the
 * structure's locant map.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable {
    protected int value = 0;
    protected int primes = 0;

    @Override
    public Locant clone() {
        try {
            // This is a shallow copy via Object.clone. withoutPrimes relies on it so that the
            // original keeps its primes.
            return (Locant) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);/*will never happen*/
        }
    }

    public int getValue() {
        return value;
    }


    public void setValue(int value) {
        this.value = value;
    }


    protected int getSortOrder() {
        // Kinds of locant that can be sorted must override this, because the base version throws.
        throw new RuntimeException("Sorting not handled for this kind of locant");
    }


    public int getParent() {
        return primes;
    }

    public int getPrimes() {
        return primes;
    }

    public void setPrimes(int primes) {
        this.primes = primes;
    }

    public final void setParent(int parent) {
        setPrimes(parent);
    }

    public Locant withoutPrimes() {
        Locant res = clone();
        res.removePrimes();
        return res;
    }

    public boolean isGreekLetter() {
        if (isEquivalentToBeta()) return true;
        return false;
    }

    public boolean isEquivalentToBeta() {
        return false;
    }

    protected static int stringToInt(String string) {
        int value = 0;
        char[] chArr = string.toCharArray();
        // Digits build a decimal number. The first lowercase letter shifts that number two places,
        // adds the letter's alphabet position and stops parsing. Example: 12a gives 12*100+1 =
        // 1201, and 3b gives 302. Other characters are skipped.
        for (int i = 0; i < chArr.length; i++) {
            if (Character.isDigit(chArr[i])) {
                value *= 10;
                value += Character.getNumericValue(chArr[i]);
            } else if (Character.isLowerCase(chArr[i])) {
                value *= 100;
                value += chArr[i] - 'a' + 1;
                return value;
            }
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        // Classes must match exactly, so a subclass instance never equals a base-class instance
        // even when value and primes are equal.
        if (o.getClass() != this.getClass()) return false;
        Locant oo = (Locant) o;
        return getValue() == oo.getValue() && getParent() == oo.getParent();
    }

    public boolean isInLocantList(Object o) {
        if (!(o instanceof LocantList)) return false;
        LocantList l = (LocantList) o;
        for (Locant locant : l.getLocantsList()) {
            if (this.equals(locant)) return true;
        }
        return false;
    }

    public boolean isSimpleNumber() {
        return false;
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals, since equal locants share both value and primes.
        return 100 * value + primes;
    }

    //stereolocants
    boolean isCis() {
        return false;
    }

    boolean isTrans() {
        return false;
    }

    public boolean isOne() {
        return false;
    }

    public boolean isOrthoMetaPara() {
        return false;
    }

    public boolean isEmpty() {
        return false;
    }

    public boolean isNumGreekLocant() {
        return false;
    }

    public int getSimpleValue() {
        // Locants that are not simple report -1 instead of their value.
        if (!(this instanceof SimpleLocant)) return -1;
        return getValue();
    }

    public void removePrimes() {
        setParent(0);
    }


    /**
     * Returns itself here. The result feeds getBasicLocantString and so becomes the key used in
     * the locant map.
     */
    public Locant getBasicLocant() {
        return this;
    }

    public String getBasicLocantString() {
        return getBasicLocant().toString();
    }

    public boolean hasLocant(Str str, boolean strictGreek) {
        return str.getAtom(this, strictGreek, true) != null;
    }

    // looks the atom up in the structure's locant map by the basic locant string
    public MolAtom getAtom(Str str) {
        return (MolAtom) str.getLocantMap().get(getBasicLocantString());
    }

    MolAtom getAtomHarder(Str str) {
        return null;
    }

    public boolean applyToParent(Str str) {
        return false;
    }

    public void applyTo(MolAtom a) {

    }

    public int getUnmatchedAtno() {
        return -1;
    }

    public StereoNumber toStereoNumber() {
        return null;
    }

    public boolean isStereo() {
        return false;
    }


    public boolean isEZStereo() {
        return false;
    }

    /**
     * A shared anonymous instance with value 0 and no primes. Under the class check in equals, it
     * equals only instances of this same anonymous class.
     */
    public static final Locant ignoredLocant = new Locant() {
    };

}
