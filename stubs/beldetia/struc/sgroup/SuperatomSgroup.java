// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An abbreviation group (e.g. an amino acid) kept in expanded form: its atoms are atoms of the molecule and
 * {@link #getSuperAtom()} is a detached atom carrying the name. Expanding and contracting change nothing.
 */
public class SuperatomSgroup extends Sgroup implements Expandable {
    private SgroupAtom superAtom;

    public SuperatomSgroup(String name) {
        super(3);
        superAtom = new SgroupAtom(name);
        superAtom.sgroup = this;
    }

    public SgroupAtom getSuperAtom() {
        return superAtom;
    }

    /** Expands the group; true if something changed. */
    public boolean expand(int options) {
        return false;
    }

    @Override
    public boolean contract(int options) {
        return false;
    }

    /** The bonds between an atom of the group and an atom outside it. */
    public MolBond[] findCrossingBonds() {
        Set<MolBond> res = new LinkedHashSet<>();
        for (int i = 0; i < getAtomCount(); i++) {
            MolAtom a = getAtom(i);
            for (MolBond b : a.getBondArray()) {
                if (!contains(b.getOtherAtom(a))) {
                    res.add(b);
                }
            }
        }
        return res.toArray(new MolBond[0]);
    }

    /** The group atoms that have a bond leaving the group. */
    public MolAtom[] getBoundAttachAtoms() {
        List<MolAtom> res = new ArrayList<>();
        for (MolBond b : findCrossingBonds()) {
            MolAtom a = contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            if (!res.contains(a)) {
                res.add(a);
            }
        }
        return res.toArray(new MolAtom[0]);
    }

    private boolean contains(MolAtom a) {
        for (int i = 0; i < getAtomCount(); i++) {
            if (getAtom(i) == a) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void remap(Map<MolAtom, MolAtom> map) {
        superAtom = superAtom.clone();
        superAtom.sgroup = this;
    }
}
