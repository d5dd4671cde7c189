/*
 * Builds the name of a whole compound from its fragment Parts. A single fragment gives its
 * rewritten name directly. Otherwise each fragment is named, and the names are sorted with
 * partComparator. Adjacent equal names are merged with a multiplier and joined by a space when any
 * is a salt, else by "; ". The result finally goes through RetainedFullName.get.
 */
package beldetia.marvin.io.formats.name.nameexport;

import java.util.Arrays;
import java.util.Comparator;

class Compound {
    Part[] fragments;

    Compound(Part[] fragments) {
        this.fragments = fragments;
    }

    String getName() {
        if (fragments.length == 1)
            return fragments[0].getRewrittenName(true);
        
        Name[] names = new Name[fragments.length];
        for (int i = fragments.length; --i >= 0;) {
            Name name = getFragmentName(fragments[i]);
            if (name == null)
                throw new IUPACNamer.Failure("Unsupported multipart molecule because of " + fragments[i].getName());
            names[i] = name;
        }

        Arrays.sort(names, partComparator);
        String separator = isSalt(names) ? " " : "; ";
        StringBuffer res = new StringBuffer();
        for (int pos = 0; pos < names.length; ++pos) {
            if (pos > 0) {
                res.append(separator);
            }
            String name = names[pos].name;
            int repeat = 1;
            // Counts adjacent equal names; two equal salt names without a hyphen get Chem.greek(2)
            // prepended, while other names are wrapped as Chem.complexMultiplier(2)(name).
            for (; pos + repeat < names.length; ++repeat) {
                if (!name.equals(names[pos + repeat].name))
                    break;
            }
            if (repeat > 1) {
                if (names[pos].salt && name.indexOf('-') == -1) {
                    name = Chem.greek(repeat) + name;
                } else {
                    name = Chem.complexMultiplier(repeat) + '(' + name + ')';
                }
            }
            res.append(name);
            // Skips the duplicates already merged into this entry.
            pos += (repeat - 1);
        }

        String name = res.toString();
        name = RetainedFullName.get(name, true);
        return name;
    }

    class Name {
        String name;
        int charge;
        boolean salt;

        Name(String name, boolean isSalt) {
            this.name = name;
            this.salt = isSalt;
        }

        /**
         * A charged fragment is always treated as a salt.
         */
        Name(String name, int charge) {
            this.name = name;
            this.charge = charge;
            this.salt = true; // chloride, etc.
        }

        public String toString() {
            return name;
        }
    }

    /**
     * Orders higher charge first, then non-salts before salts, then "hydrogen" after any other
     * name, then alphabetically.
     */
    static final Comparator<Name> partComparator = new Comparator<Name>() {
        public int compare(Name n1, Name n2) {
            int diff = n2.charge - n1.charge;
            if (diff != 0)
                return diff;

            if (n1.salt != n2.salt) {
                return n1.salt ? 1 : -1;
            } else if ("hydrogen".equals(n1.name) && !"hydrogen".equals(n2.name)) {
                return 1;
            } else if ("hydrogen".equals(n2.name) && !"hydrogen".equals(n1.name)) {
                return -1;
            }
            return n1.name.compareTo(n2.name);
        }
    };

    /**
     * A charged fragment keeps its charge; an uncharged one is a salt if the part says so or its
     * name ends in "ate" with no space.
     */
    Name getFragmentName(Part p) {
        String name = p.getRewrittenName(false);
        return p.hasCharge()
                ? new Name(name, p.getCharge())
                : new Name(name, p.isSalt() || isSalt(name));
    }

    private boolean isSalt(String name) {
        if (name.endsWith("ate") && !name.contains(" ")) {
            return true;
        }
        return false;
    }

    boolean isSalt(Name[] names) {
        for (int i = names.length; --i >= 0;)
            if (names[i].salt)
                return true;
        return false;
    }
}
