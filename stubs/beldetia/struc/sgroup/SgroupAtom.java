// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc.sgroup;

import beldetia.struc.MolAtom;

/**
 * The atom (atno 135) standing for a contracted superatom group; its symbol is the group name.
 */
public class SgroupAtom extends MolAtom {
    private final String name;
    SuperatomSgroup sgroup;

    public SgroupAtom(String name) {
        super(135);
        this.name = name;
    }

    @Override
    public String getSymbol() {
        return name;
    }

    public SuperatomSgroup getSgroup() {
        return sgroup;
    }

    @Override
    public SgroupAtom clone() {
        return (SgroupAtom) super.clone();
    }
}
