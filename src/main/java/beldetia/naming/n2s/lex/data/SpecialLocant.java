/*
 * Fixed set of named locants, created only through the private constructor and equal only to
 * themselves. Atom lookup tries the base Locant lookup first, then falls back by name.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class SpecialLocant extends Locant {
    public static final SpecialLocant loc1 = new SpecialLocant("loc1");
    public static final SpecialLocant loc2 = new SpecialLocant("loc2");
    public static final SpecialLocant end1 = new SpecialLocant("end1");
    public static final SpecialLocant end2 = new SpecialLocant("end2");
    public static final SpecialLocant sym = new SpecialLocant("sym");
    public static final SpecialLocant asym = new SpecialLocant("asym");
    public static final SpecialLocant vicinal = new SpecialLocant("v");
    /**
     * "n" delegates its atom lookup entirely to AtomLocant.N.
     */
    public static final SpecialLocant n = new SpecialLocant("n") {
        @Override
        public MolAtom getAtom(Str str) {
            return AtomLocant.N.getAtom(str);
        }
    };

    private String name;

    private SpecialLocant(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public MolAtom getAtom(Str str) {
        final MolAtom res = super.getAtom(str);
        if (res != null)
            return res;
        // For example loc1 falls back to the locant-map key "loc1A" when the base lookup returns
        // null.
        if (this == loc1 || this == loc2) {
            return (MolAtom) str.getLocantMap().get(name + "A");
        }

        return null;
    }

    @Override
    public boolean equals(Object that) {
        return this == that;
    }
  
}
