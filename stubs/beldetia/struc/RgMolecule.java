// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A molecule with R-group definitions. The root structure is this molecule itself unless another molecule
 * (e.g. a reaction) was set with {@link #setRoot}.
 */
public class RgMolecule extends Molecule {
    private Molecule root;
    /** R-group definitions: the R number and its member molecules. */
    private List<Rgroup> rgroups = new ArrayList<>();

    private static final class Rgroup {
        final int id;
        final List<Molecule> members = new ArrayList<>();

        Rgroup(int id) {
            this.id = id;
        }
    }

    public RgMolecule() {
    }

    /** The root structure: this molecule, or the molecule given to setRoot. */
    public Molecule getRoot() {
        return root == null ? this : root;
    }

    public void setRoot(Molecule m) {
        root = m == this ? null : m;
    }

    public int getRgroupCount() {
        return rgroups.size();
    }

    public int getRgroupMemberCount(int i) {
        return rgroups.get(i).members.size();
    }

    public Molecule getRgroupMember(int i, int j) {
        return rgroups.get(i).members.get(j);
    }

    /** The root set with setRoot; else, without R-groups, a plain copy of this molecule (never an RgMolecule). */
    @Override
    public Molecule getSimplifiedMolecule() {
        if (root == null && rgroups.isEmpty()) {
            Molecule plain = new Molecule();
            clonecopy(plain);
            return plain;
        }
        return getRoot();
    }

    /** Also takes over the R-group definitions of another R-group molecule. */
    @Override
    public void fuse(MoleculeGraph g, boolean check) {
        if (g instanceof RgMolecule && g != this) {
            RgMolecule rg = (RgMolecule) g;
            super.fuse(rg, check);
            if (rg.root != null && root == null && getAtomCount() == 0) {
                root = rg.root;
            }
            for (Rgroup r : rg.rgroups) {
                Rgroup mine = null;
                for (Rgroup x : rgroups) {
                    if (x.id == r.id) {
                        mine = x;
                    }
                }
                if (mine == null) {
                    mine = new Rgroup(r.id);
                    rgroups.add(mine);
                }
                mine.members.addAll(r.members);
            }
            return;
        }
        super.fuse(g, check);
    }

    @Override
    void copyAttributesTo(MoleculeGraph g, Map<MolAtom, MolAtom> map) {
        super.copyAttributesTo(g, map);
        if (g instanceof RgMolecule) {
            RgMolecule t = (RgMolecule) g;
            t.root = root == null ? null : root.cloneMolecule();
            t.rgroups = new ArrayList<>();
            for (Rgroup r : rgroups) {
                Rgroup c = new Rgroup(r.id);
                for (Molecule m : r.members) {
                    c.members.add(m.cloneMolecule());
                }
                t.rgroups.add(c);
            }
        }
    }

    @Override
    public void clearForImport(String fmt) {
        super.clearForImport(fmt);
        root = null;
        rgroups = new ArrayList<>();
    }
}
