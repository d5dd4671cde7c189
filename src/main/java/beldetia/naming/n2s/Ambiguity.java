/*
 * Named kinds of ambiguity a name conversion may accept. Settings turns a numeric level from the
 * options into the set of allowed names. allow() checks that set for the current options and flags
 * the current state as ambiguous when the kind is allowed.
 */
package beldetia.naming.n2s;

import java.util.ArrayList;
import java.util.List;

public class Ambiguity {
    String name;

    Ambiguity(String name) {
        this.name = name;
    }

    static class Settings {
        List<String> allowed = new ArrayList<>();

        /**
         * Level 0 allows nothing; any other level, negatives included, allows six kinds; levels
         * above 5 also allow missing_locant.
         */
        Settings (int ambiguous) {
            if(ambiguous==0) return;

            //levels bigger than 0 enable these warnings
            allowed.add(suspicious.name);
            allowed.add(stereochemistry.name);
            allowed.add(defaultLocant.name);
            allowed.add(alternateLocant.name);
            allowed.add(invalidLocantCount.name);
            allowed.add(missingSpiroAtomPrimes.name);

            //levels above 5 add this warning
            if(ambiguous>5) allowed.add(missingLocant.name);
        }
    }

    /**
     * Each call that returns true also sets the shared state's ambiguous flag; a refused call
     * leaves it unchanged.
     */
    public boolean allow() {
        boolean allow = N2S.getOptions().ambiguitySettings.allowed.contains(name);
        if(allow) {
            N2S.getState().ambiguous = true;
        }
        return allow;
    }

    public static final Ambiguity missingLocant = new Ambiguity("missing_locant");
    public static final Ambiguity defaultLocant = new Ambiguity("default_locant");
    public static final Ambiguity alternateLocant = new Ambiguity("alternate_locant");
    public static final Ambiguity stereochemistry = new Ambiguity("stereochemistry");
    public static final Ambiguity suspicious = new Ambiguity("suspicious");
    public static final Ambiguity missingSpiroAtomPrimes = new Ambiguity("missing_spiro_atom_primes");
    public static final Ambiguity invalidLocantCount = new Ambiguity("invalid_locant_count");
}
