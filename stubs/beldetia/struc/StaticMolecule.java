// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

/**
 * A snapshot copy of a molecule for searching.
 */
public class StaticMolecule extends Molecule {
    public StaticMolecule(Molecule m) {
        m.clonecopy(this);
    }
}
