/*
 * Locant with a main value and up to two optional extra numbers; -1 marks an unset extra.
 */
package beldetia.naming.n2s.lex.data;

public class RingNumber extends Locant {
    private int first = -1;
    private int second = -1;
    
    
    public RingNumber(int v) {
        this(v, -1, -1);
    }
    
    public RingNumber(int v, int f) {
        this(v, f, -1);
    }
    
    public RingNumber(int v, int f, int s) {
        this.value = v;
        this.first = f;
        this.second = s;
    }
    

    /**
     * Unset values read as 0 here, while hasFirst is true only for values above 0.
     */
    public int getFirst() {
        return Math.max(first, 0);
    }

    public void setFirst(int first) {
        this.first = first;
    }

    public boolean hasFirst() {
        return first > 0;
    }
    
    public int getSecond() {
        return Math.max(second, 0);
    }

    public void setSecond(int second) {
        this.second = second;
    }
    
    public boolean hasSecond() {
        return second > 0;
    }
    
    @Override
    public String toString() {
        // Extras are printed when they are 0 or more: RingNumber(3, 1, 2) gives "3^(1,2)",
        // RingNumber(3) gives "3", and the second extra appears only when the first is set.
        String val = Integer.toString(value);
        
        if (first > -1) {
            val += "^(" + Integer.toString(first);
            if (second > -1) {
                val += "," + Integer.toString(second);
            }
            val += ")";
        }
        return val;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RingNumber))
            return false;
            
        final RingNumber oo = (RingNumber) o;
        // Two ring numbers are equal only if both extras match as well as what the base Locant
        // compares.
        return this.first == oo.first
            && this.second == oo.second
            && super.equals(o);
    }
}
