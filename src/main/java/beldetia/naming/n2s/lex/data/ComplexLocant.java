/*
 * Holds a two-part locant such as 2,5 as a pair of simple locants. The single value it reports and
 * accepts always comes from, and goes to, the first locant, so code that reads only getValue sees
 * 2 for 2,5. The second part shows up only in toString and equals.
 */
package beldetia.naming.n2s.lex.data;

/**
 *
 * Example: 2,5-> in 2,5-diketo
 */
public class ComplexLocant extends Locant {
        SimpleLocant firstLocant;
        SimpleLocant secondLocant;

        public ComplexLocant(SimpleLocant firstLocant, SimpleLocant secondLocant) {
                this.firstLocant = firstLocant;
                this.secondLocant = secondLocant;
        }

        public SimpleLocant getFirstLocant() {
                return firstLocant;
        }

        public void setFirstLocant(SimpleLocant firstLocant) {
                this.firstLocant = firstLocant;
        }

        public SimpleLocant getSecondLocant() {
                return secondLocant;
        }

        public void setSecondLocant(SimpleLocant secondLocant) {
                this.secondLocant = secondLocant;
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
                // Prints both parts joined by a comma, so parts 2 and 5 give "2,5".
                return firstLocant.toString() + "," + secondLocant;
        }

        @Override
        public boolean equals(Object o) {
                if (!(o instanceof ComplexLocant)) {
                        return false;
                }
                ComplexLocant oo = (ComplexLocant) o;
                // Equal only to another ComplexLocant whose first and second parts both match, so
                // 2,5 and 5,2 differ.
                return firstLocant.equals(oo.firstLocant) && secondLocant.equals(oo.secondLocant);
        }
}
