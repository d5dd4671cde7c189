// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A group of atoms of a molecule. Type 2 is a generic bracket group; the subclasses in
 * {@code beldetia.struc.sgroup} use their own types.
 */
public class Sgroup implements Cloneable {
    private final int type;
    List<MolAtom> atoms = new ArrayList<>();

    public Sgroup(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    /** Adds an atom to the group. */
    public void addAtom(MolAtom a) {
        if (!atoms.contains(a)) {
            atoms.add(a);
        }
    }

    /** A copy for a copied molecule, with atoms mapped old to new. */
    final Sgroup copy(Map<MolAtom, MolAtom> map) {
        Sgroup s;
        try {
            s = (Sgroup) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        s.atoms = new ArrayList<>();
        for (MolAtom a : atoms) {
            MolAtom c = map.get(a);
            if (c != null) {
                s.atoms.add(c);
            }
        }
        s.remap(map);
        return s;
    }

    /** Lets subclasses map their own atom references in a copy. */
    protected void remap(Map<MolAtom, MolAtom> map) {
    }
}
