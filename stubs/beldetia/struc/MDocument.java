// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

/**
 * A document holding one main molecule.
 */
public class MDocument {
    private final Molecule main;

    public MDocument(Molecule m) {
        main = m;
        if (m != null) {
            m.setDocument(this);
        }
    }
}
