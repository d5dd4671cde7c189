/*
 * Numeric locant that may carry primes, a Greek letter, a letter suffix encoded in the value, or
 * an ortho/meta/para flag. toString(basic) renders it, and getAtom uses that text as a key in a
 * structure's locant map. getSortOrder orders plain numbers relative to their letter-suffixed
 * variants.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;
import beldetia.struc.MolAtom;

public class SimpleLocant extends Locant {
    public    static final Locant One = new SimpleLocant(1);
    public    static final Locant OnePrime = new SimpleLocant(1, 1);
    public    static final Locant Two = new SimpleLocant(2);
    public    static final Locant Three = new SimpleLocant(3);
    /**
     * These values are printed as "alpha", "beta" and "gamma" by getRootString, and
     * Integer.MAX_VALUE as "omega".
     */
    public    static final Locant Alpha = new SimpleLocant(2147483644);
    public    static final Locant Beta = new SimpleLocant(2147483645);
    public    static final Locant Gamma = new SimpleLocant(2147483646);
    public    static final Locant Per = new Locant() {
        @Override
        public String toString() {
            return "per";
        }
    };
    
    public    static final LocantList Pers = LocantList.simpleList(Per);
    
    public char greekLetter = 0;
    private boolean isOrthoMetaPara = false;

    /**
     * Zero or negative values are rejected, so every instance has a positive value.
     */
    public SimpleLocant (int x) {
        if (x <= 0)
            throw new RuntimeException("Invalid locant value: " + x);

        this.value = x;
    }
    
    public SimpleLocant(int x, char g) {
        this(x);
        this.greekLetter = g;
    }
    
    /**
     * The count is stored in primes, and toString adds one apostrophe per prime, so OnePrime
     * prints "1'".
     */
    public SimpleLocant(int x, int parent) {
        this(x);
        this.primes = parent;
    }

    public SimpleLocant (int x, boolean ompPrefix) {
        this(x);
        this.isOrthoMetaPara = ompPrefix;
    }

    @Override
    public boolean isSimpleNumber() {
        // Plain numbers only: no Greek letter, no ortho/meta/para flag, and a value below 1000.
        return greekLetter == 0 && !isOrthoMetaPara && value < 1000;
    }
    
    @Override
    public boolean isOne() {
        return getValue() == 1;
    }

    @Override
    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    @Override
    public boolean isGreekLetter() {
        return UtilLegacy.isGreekLetter(value);
    }
    
    /**
     * Only alpha and beta map to a letter; gamma and everything else give 0.
     */
    public char getAsGreekLetter() {
        switch(value) {
            case 2147483644:
                return 'a';
            case 2147483645:
                return 'b';
            default:
                return 0;
        }
    }

    @Override
    public boolean isNumGreekLocant() {
        return greekLetter != 0;
    }

    @Override
    protected int getSortOrder() {
        // Values below 100 are scaled by 100 so letter-suffixed values sort after their number: 2
        // gives 200, "2a" (value 201) gives 201, and 3 gives 300.
        if (value < 100)
            return value * 100;
        return value;
    }
    
    @Override
    public MolAtom getAtom(Str str) {
        // For a cyclic structure an ortho/meta/para locant not found as "o", "m" or "p" is retried
        // under its numeric key, such as "2".
        MolAtom res = (MolAtom) str.getLocantMap().get(this.toString(false));
        if (res == null && str.isCyclic() && this.isOrthoMetaPara)
            res = (MolAtom) str.getLocantMap().get(this.toString(true));
        return res;
    }
    
    
    @Override
    public String getBasicLocantString() {
        return this.toString(true);
    }
    
    private String toString(boolean basic) {
        String val = getRootString(basic);

        for (int i = 0; i < primes; i++)
            val += '\'';
        
        return val;
    }
    
    private String getRootString(boolean basic) {
        int value = this.value;    
        
        if (value == 2147483644)
            return "alpha";
            
        if (value == 2147483645)
            return "beta";
        
        if (value == 2147483646)
            return "gamma";
        
        if (value == Integer.MAX_VALUE)
            return "omega";
        
        char asc = 0;
        // Values above 100 keep a letter in the last two digits: 203 gives 'c' and root 2, so it
        // prints "2c".
        if (value > 100) {
            asc = (char) ('a' + (value % 100 - 1));
            value /= 100;
        }
            
        String val = Integer.toString(value);
        // The flag maps 2, 3 and 4 to "o", "m" and "p" in non-basic form; any other value throws.
        if (!basic && isOrthoMetaPara) {
            switch (this.value) {
                case 2:
                    val = "o";
                    break;
                case 3:
                    val = "m";
                    break;
                case 4:
                    val = "p";
                    break;
                default:
                    throw new RuntimeException("Wrong OMP: " + this.value);
            }
        }
        
        if (asc != 0)
            val += asc;
        return val;
    }

    @Override
    public String toString() {
        final String val = this.toString(false);
        // A Greek letter is appended as " greek(x)", which getAtom's key omits.
        if (greekLetter != 0)
            return val + " greek(" + greekLetter + ")";
        return val;
    }
}
