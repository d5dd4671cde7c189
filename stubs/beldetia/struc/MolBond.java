// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.HashMap;
import java.util.Map;

/**
 * A bond. The flags word holds the type in its low 4 bits (1..4, 9 coordinate, others query types), the wedge
 * of atom1 in 0x30 (16 up, 32 down) and the CIP double bond descriptor in 0x1C0 (64 E, 128 Z, 192 either).
 * Identity semantics: equals and hashCode are not overridden.
 */
public class MolBond {
    public static final int SINGLE = 1;
    public static final int DOUBLE = 2;
    public static final int TRIPLE = 3;
    public static final int AROMATIC = 4;

    static final int TYPE_MASK = 0xF;
    static final int WEDGE_MASK = 0x30;
    static final int CT_MASK = 0x1C0;

    MolAtom atom1;
    MolAtom atom2;
    int flags;
    MoleculeGraph parent;
    int index = -1;
    Map<String, Object> props;
    /** The reference atoms of the last transformCT call and the value it returned. */
    MolAtom ctRef1;
    MolAtom ctRef4;
    boolean ctRefCis;
    int ctRefValue;

    /** A single bond; it is attached when added to a molecule. */
    public MolBond(MolAtom a1, MolAtom a2) {
        this(a1, a2, SINGLE);
    }

    public MolBond(MolAtom a1, MolAtom a2, int flags) {
        atom1 = a1;
        atom2 = a2;
        this.flags = flags;
    }

    public MolAtom getAtom1() {
        return atom1;
    }

    public MolAtom getAtom2() {
        return atom2;
    }

    /** The other end of the bond; atom1 for anything that is not atom1. */
    public MolAtom getOtherAtom(MolAtom a) {
        return a == atom1 ? atom2 : atom1;
    }

    public int getType() {
        return flags & TYPE_MASK;
    }

    public void setType(int type) {
        setFlags(type, TYPE_MASK);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int f) {
        setFlags(f, -1);
    }

    /** Replaces the bits of mask with those of f. */
    public void setFlags(int f, int mask) {
        if ((mask & CT_MASK) != 0 && ctRef1 != null) {
            // applying a value from transformCT: evaluate "ctRef1 and ctRef4 are cis/trans" on the present molecule
            if ((f & mask & CT_MASK) == ctRefValue && parent != null) {
                int now = CdkBridge.cipOfDoubleBond(parent, this, ctRef1, ctRef4, ctRefCis);
                if (now != 0) {
                    f = (f & ~CT_MASK) | now;
                }
            }
            ctRef1 = null;
            ctRef4 = null;
        }
        int old = flags;
        flags = (flags & ~mask) | (f & mask);
        if (old != flags) {
            boolean typeChanged = ((old ^ flags) & TYPE_MASK) != 0;
            if (typeChanged && parent != null) {
                atom1.valenceChanged();
                atom2.valenceChanged();
            }
            if (parent != null) {
                parent.touch(typeChanged);
            }
        }
    }

    /** The wedge (16 up, 32 down) as seen from the given atom: 0 unless it is atom1. */
    public int getStereo1(MolAtom a) {
        return a == atom1 ? flags & WEDGE_MASK : 0;
    }

    /** Exchanges atom1 and atom2; the flags stay. */
    public void swap() {
        MolAtom t = atom1;
        atom1 = atom2;
        atom2 = t;
        if (parent != null) {
            parent.touch(false);
        }
    }

    /**
     * Turns "a1 and a4 are cis (0x80) or trans (0x40)", a1 and a4 being neighbours of the two ends, into this
     * bond's CIP value (128 Z, 64 E), 0 when it cannot be determined. When that value is later applied with
     * setFlags, it is evaluated again for the molecule as it is then (substituents may change CIP priorities).
     */
    public int transformCT(MolAtom a1, MolAtom a4, int ct) {
        if (parent == null) {
            return 0;
        }
        boolean cis = (ct & 0x80) != 0;
        int v = CdkBridge.cipOfDoubleBond(parent, this, a1, a4, cis);
        if (v != 0) {
            ctRef1 = a1;
            ctRef4 = a4;
            ctRefCis = cis;
            ctRefValue = v;
        }
        return v;
    }

    /** The 2D length. */
    public double getLength() {
        return Math.hypot(atom1.x - atom2.x, atom1.y - atom2.y);
    }

    public MoleculeGraph getParent() {
        return parent;
    }

    public Object getProperty(String key) {
        return props == null ? null : props.get(key);
    }

    public void putProperty(String key, Object value) {
        if (props == null) {
            props = new HashMap<>();
        }
        props.put(key, value);
    }

    public Object removeProperty(String key) {
        return props == null ? null : props.remove(key);
    }

    public void clearProperties() {
        if (props != null) {
            props.clear();
        }
    }

    @Override
    public String toString() {
        return atom1 + "-" + atom2 + ":" + getType();
    }
}
