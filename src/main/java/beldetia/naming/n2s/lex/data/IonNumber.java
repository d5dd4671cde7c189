/*
 * A locant that carries an ionic charge. For example, new IonNumber(3) keeps value 3 and charge
 * +1, and prints as +3.
 */
package beldetia.naming.n2s.lex.data;

public class IonNumber extends Locant {
    int charge;

    public IonNumber(int charge) {
        this.value = charge;
        // Only the sign is kept as the charge; setCharge can replace it later.
        this.charge = charge > 0 ? +1 : charge < 0 ? -1 : 0;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    @Override
    public String toString() {
        String val = charge > 0 ? "+" : "-";
        val += Integer.toString(value);
        return val;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof IonNumber)) return false;
        IonNumber oo = (IonNumber) o;
        // Equality also needs the same class, value and primes, through Locant.equals.
        return super.equals(o) && this.charge == oo.charge;
    }
}
