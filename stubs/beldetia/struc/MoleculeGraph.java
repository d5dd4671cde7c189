// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import beldetia.core.calculations.valencecheck.ValenceCheckOptions;

import java.lang.reflect.Array;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A graph of atoms and bonds. Atoms and bonds are shared objects: {@link #fuse} moves them in, and an atom's
 * parent follows it. Every edit increases the change counter {@link #getGrinvCC()}.
 */
public class MoleculeGraph implements Cloneable {
    List<MolAtom> atoms = new ArrayList<>();
    List<MolBond> bonds = new ArrayList<>();
    int dim;
    boolean absStereo;
    boolean valenceCheckEnabled = true;
    ValenceCheckOptions valenceCheckOptions;
    /** Counts every edit. */
    long grinvCC;
    /** Counts edits of the graph, elements, charges and hydrogens (not stereo, labels or coordinates). */
    long topoCC;
    /** Derived data cached by the CDK bridge. */
    CdkBridge.Cache cache;

    // ---- change counter

    void touch(boolean topology) {
        grinvCC++;
        if (topology) {
            topoCC++;
        }
    }

    public long getGrinvCC() {
        return grinvCC;
    }

    public void incGrinvCCOnly() {
        grinvCC++;
    }

    // ---- atoms and bonds

    public MolAtom getAtom(int i) {
        return atoms.get(i);
    }

    public int getAtomCount() {
        return atoms.size();
    }

    public MolAtom[] getAtomArray() {
        return atoms.toArray(new MolAtom[0]);
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    /** The index of the atom, -1 if it is not in this graph. */
    public int indexOf(MolAtom a) {
        if (a == null) {
            return -1;
        }
        int i = a.index;
        if (i >= 0 && i < atoms.size() && atoms.get(i) == a) {
            return i;
        }
        for (i = 0; i < atoms.size(); i++) {
            if (atoms.get(i) == a) {
                return i;
            }
        }
        return -1;
    }

    /** The index of the bond, -1 if it is not in this graph. */
    public int indexOf(MolBond b) {
        if (b == null) {
            return -1;
        }
        int i = b.index;
        if (i >= 0 && i < bonds.size() && bonds.get(i) == b) {
            return i;
        }
        for (i = 0; i < bonds.size(); i++) {
            if (bonds.get(i) == b) {
                return i;
            }
        }
        return -1;
    }

    public boolean contains(MolAtom a) {
        return indexOf(a) >= 0;
    }

    /** Appends the atom (the object itself) and makes this graph its parent. */
    public void add(MolAtom a) {
        if (a.parent == this && indexOf(a) >= 0) {
            return;
        }
        a.parent = this;
        a.index = atoms.size();
        atoms.add(a);
        touch(true);
    }

    /** Appends the bond and registers it with its atoms. */
    public void add(MolBond b) {
        if (b.parent == this && indexOf(b) >= 0) {
            return;
        }
        b.parent = this;
        b.index = bonds.size();
        bonds.add(b);
        if (!containsSame(b.atom1.bonds, b)) {
            b.atom1.bonds.add(b);
        }
        if (!containsSame(b.atom2.bonds, b)) {
            b.atom2.bonds.add(b);
        }
        b.atom1.valenceChanged();
        b.atom2.valenceChanged();
        touch(true);
    }

    private static boolean containsSame(List<?> list, Object o) {
        for (Object x : list) {
            if (x == o) {
                return true;
            }
        }
        return false;
    }

    private static void removeSame(List<?> list, Object o) {
        for (int i = list.size(); --i >= 0;) {
            if (list.get(i) == o) {
                list.remove(i);
            }
        }
    }

    public void removeAtom(MolAtom a) {
        int i = indexOf(a);
        if (i >= 0) {
            removeAtom(i);
        }
    }

    /** Removes the atom and its bonds; the following atoms move down by one. */
    public void removeAtom(int i) {
        MolAtom a = atoms.get(i);
        for (MolBond b : a.getBondArray()) {
            if (indexOf(b) >= 0) {
                removeBond(b);
            } else {
                removeSame(b.getOtherAtom(a).bonds, b);
                removeSame(a.bonds, b);
            }
        }
        atoms.remove(i);
        for (int j = i; j < atoms.size(); j++) {
            atoms.get(j).index = j;
        }
        if (a.parent == this) {
            a.parent = null;
            a.index = -1;
        }
        atomRemoved(a);
        touch(true);
    }

    /** Hook for subclasses that keep atom lists (S-groups). */
    void atomRemoved(MolAtom a) {
    }

    /** Removes the bond from the graph and from its atoms. */
    public void removeBond(MolBond b) {
        int i = indexOf(b);
        if (i < 0) {
            return;
        }
        bonds.remove(i);
        for (int j = i; j < bonds.size(); j++) {
            bonds.get(j).index = j;
        }
        removeSame(b.atom1.bonds, b);
        removeSame(b.atom2.bonds, b);
        b.atom1.valenceChanged();
        b.atom2.valenceChanged();
        if (b.parent == this) {
            b.parent = null;
            b.index = -1;
        }
        touch(true);
    }

    public void fuse(MoleculeGraph g) {
        fuse(g, true);
    }

    /**
     * Moves the atoms and bonds of g (the objects themselves) into this graph. g keeps listing them. With
     * check, objects already in this graph are skipped.
     */
    public void fuse(MoleculeGraph g, boolean check) {
        if (g == null || g == this) {
            return;
        }
        Set<Object> have = Collections.newSetFromMap(new IdentityHashMap<>());
        if (check) {
            have.addAll(atoms);
            have.addAll(bonds);
        }
        for (MolAtom a : g.atoms) {
            if (have.add(a)) {
                a.parent = this;
                a.index = atoms.size();
                atoms.add(a);
            }
        }
        for (MolBond b : g.bonds) {
            if (have.add(b)) {
                b.parent = this;
                b.index = bonds.size();
                bonds.add(b);
            }
        }
        touch(true);
    }

    /** The atom at index (its element set to atno), or a new atom appended when index == getAtomCount(). */
    public MolAtom reuseAtom(int atno, int index) {
        if (index < atoms.size()) {
            MolAtom a = atoms.get(index);
            a.setAtno(atno);
            return a;
        }
        MolAtom a = new MolAtom(atno);
        add(a);
        return a;
    }

    /** Moves the bonds of a2 to a1 and removes a2. */
    public void mergeAtoms(MolAtom a1, MolAtom a2) {
        for (MolBond b : a2.getBondArray()) {
            MolAtom o = b.getOtherAtom(a2);
            if (o == a1 || a1.isBoundTo(o)) {
                removeBond(b);
                continue;
            }
            removeSame(a2.bonds, b);
            if (b.atom1 == a2) {
                b.atom1 = a1;
            } else {
                b.atom2 = a1;
            }
            a1.bonds.add(b);
        }
        removeAtom(a2);
        a1.valenceChanged();
    }

    /** A deep copy with new atom and bond objects. */
    @Override
    public MoleculeGraph clone() {
        MoleculeGraph g;
        try {
            g = (MoleculeGraph) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        g.atoms = new ArrayList<>();
        g.bonds = new ArrayList<>();
        g.cache = null;
        Map<MolAtom, MolAtom> map = copyGraphInto(g);
        copyAttributesTo(g, map);
        return g;
    }

    /** Empties the target and fills it with copies of this graph's atoms and bonds; returns old -> new atoms. */
    Map<MolAtom, MolAtom> copyGraphInto(MoleculeGraph g) {
        g.clearStructure();
        Map<MolAtom, MolAtom> map = new IdentityHashMap<>();
        for (MolAtom a : atoms) {
            MolAtom c = a.clone();
            map.put(a, c);
            g.add(c);
        }
        for (MolBond b : bonds) {
            MolAtom a1 = map.get(b.atom1);
            MolAtom a2 = map.get(b.atom2);
            if (a1 == null || a2 == null) {
                continue;
            }
            MolBond nb = new MolBond(a1, a2, b.flags);
            if (b.props != null) {
                nb.props = new HashMap<>(b.props);
            }
            if (b.ctRef1 != null) {
                nb.ctRef1 = map.get(b.ctRef1);
                nb.ctRef4 = map.get(b.ctRef4);
                nb.ctRefCis = b.ctRefCis;
                nb.ctRefValue = b.ctRefValue;
            }
            g.add(nb);
        }
        for (MolAtom a : atoms) {
            MolAtom c = map.get(a);
            c.hPin = a.hPin;
            c.hPinHard = a.hPinHard;
            if (a.stereoRefs != null) {
                c.stereoRefs = new MolAtom[4];
                for (int i = 0; i < 4; i++) {
                    MolAtom r = a.stereoRefs[i];
                    c.stereoRefs[i] = r == a ? c : map.get(r);
                }
                c.stereoCW = a.stereoCW;
            }
        }
        g.touch(true);
        return map;
    }

    /** Copies the non-structural data to a copy; subclasses add theirs. */
    void copyAttributesTo(MoleculeGraph g, Map<MolAtom, MolAtom> map) {
        g.dim = dim;
        g.absStereo = absStereo;
        g.valenceCheckEnabled = valenceCheckEnabled;
        g.valenceCheckOptions = valenceCheckOptions;
    }

    /** Removes all atoms and bonds. */
    void clearStructure() {
        for (MolAtom a : atoms) {
            if (a.parent == this) {
                a.parent = null;
            }
        }
        for (MolBond b : bonds) {
            if (b.parent == this) {
                b.parent = null;
            }
        }
        atoms = new ArrayList<>();
        bonds = new ArrayList<>();
        touch(true);
    }

    /** The neighbour indices of each atom. */
    public int[][] getCtab() {
        int[][] res = new int[atoms.size()][];
        for (int i = 0; i < res.length; i++) {
            MolAtom a = atoms.get(i);
            int[] n = new int[a.bonds.size()];
            int k = 0;
            for (MolBond b : a.bonds) {
                int j = indexOf(b.getOtherAtom(a));
                if (j >= 0) {
                    n[k++] = j;
                }
            }
            res[i] = k == n.length ? n : java.util.Arrays.copyOf(n, k);
        }
        return res;
    }

    // ---- rings and fragments

    /** The smallest set of smallest rings, as atom indices in ring order. */
    public int[][] getSSSR() {
        int[][] r = CdkBridge.sssr(this);
        int[][] res = new int[r.length][];
        for (int i = 0; i < r.length; i++) {
            res[i] = r[i].clone();
        }
        return res;
    }

    /** The rings of {@link #getSSSR()} as bond indices. */
    public int[][] getSSSRBonds() {
        int[][] rings = CdkBridge.sssr(this);
        int[][] res = new int[rings.length][];
        for (int i = 0; i < rings.length; i++) {
            int[] r = rings[i];
            res[i] = new int[r.length];
            for (int k = 0; k < r.length; k++) {
                MolAtom a = atoms.get(r[k]);
                MolAtom b = atoms.get(r[(k + 1) % r.length]);
                res[i][k] = indexOf(a.getBondTo(b));
            }
        }
        return res;
    }

    public boolean isRingBond(int bondIndex) {
        return CdkBridge.ringBonds(this)[bondIndex];
    }

    public boolean isAtomInRing(MolAtom a) {
        int i = a.bonds.size() < 2 ? -1 : indexOf(a);
        if (i < 0) {
            return false;
        }
        for (MolBond b : a.bonds) {
            int j = indexOf(b);
            if (j >= 0 && isRingBond(j)) {
                return true;
            }
        }
        return false;
    }

    public int getFragCount() {
        return getFragCount(0);
    }

    /** The number of connected components. */
    public int getFragCount(int type) {
        return components().size();
    }

    /** The connected components as new objects of the given class (with copied atoms). */
    @SuppressWarnings("unchecked")
    public <T> T[] findFrags(Class<T> cls, int type) {
        List<List<MolAtom>> comps = components();
        T[] res = (T[]) Array.newInstance(cls, comps.size());
        for (int i = 0; i < res.length; i++) {
            MoleculeGraph frag;
            try {
                frag = (MoleculeGraph) cls.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
            MoleculeGraph part = new MoleculeGraph();
            part.atoms = new ArrayList<>(comps.get(i));
            Set<MolBond> seen = Collections.newSetFromMap(new IdentityHashMap<>());
            for (MolAtom a : comps.get(i)) {
                for (MolBond b : a.bonds) {
                    if (indexOf(b) >= 0 && seen.add(b)) {
                        part.bonds.add(b);
                    }
                }
            }
            part.copyGraphInto(frag);
            frag.dim = dim;
            frag.absStereo = absStereo;
            res[i] = (T) frag;
        }
        return res;
    }

    private List<List<MolAtom>> components() {
        List<List<MolAtom>> res = new ArrayList<>();
        boolean[] seen = new boolean[atoms.size()];
        for (int s = 0; s < atoms.size(); s++) {
            if (seen[s]) {
                continue;
            }
            List<MolAtom> comp = new ArrayList<>();
            ArrayDeque<Integer> queue = new ArrayDeque<>();
            queue.add(s);
            seen[s] = true;
            while (!queue.isEmpty()) {
                MolAtom a = atoms.get(queue.poll());
                comp.add(a);
                for (MolBond b : a.bonds) {
                    int j = indexOf(b.getOtherAtom(a));
                    if (j >= 0 && !seen[j] && indexOf(b) >= 0) {
                        seen[j] = true;
                        queue.add(j);
                    }
                }
            }
            comp.sort((x, y) -> Integer.compare(indexOf(x), indexOf(y)));
            res.add(comp);
        }
        return res;
    }

    /**
     * Fills out[i] with the symmetry class of atom i: equal values for equivalent atoms. Returns the number of
     * classes.
     */
    public int getGrinv(int[] out) {
        int[] cls = CdkBridge.symmetryClasses(this);
        System.arraycopy(cls, 0, out, 0, Math.min(cls.length, out.length));
        int max = 0;
        for (int c : cls) {
            max = Math.max(max, c);
        }
        return max;
    }

    // ---- valence and hydrogens

    /** Implicit H counts are derived on demand; nothing to do. */
    public void valenceCheck() {
    }

    public boolean hasValenceError() {
        for (MolAtom a : atoms) {
            if (a.hasValenceError()) {
                return true;
            }
        }
        return false;
    }

    /** False after setValenceCheckEnabled(false) (and, for molecules, while the property ValenceCheck is "N"). */
    public boolean isValenceCheckEnabled() {
        return valenceCheckEnabled;
    }

    public void setValenceCheckEnabled(boolean b) {
        valenceCheckEnabled = b;
    }

    public void setValenceCheckOptions(ValenceCheckOptions options) {
        valenceCheckOptions = options;
    }

    /** Turns aromatic bonds into a Kekulé form; false (and no change) if there is none. */
    public boolean dearomatize() {
        int[] types = CdkBridge.kekuleTypes(this);
        if (types == null) {
            return false;
        }
        for (int i = 0; i < bonds.size(); i++) {
            if (bonds.get(i).getType() == MolBond.AROMATIC) {
                bonds.get(i).setType(types[i]);
            }
        }
        return true;
    }

    /**
     * Removes plain explicit hydrogen atoms (no isotope, charge or radical, one single bond to a non-H atom)
     * and adds them to the implicit H count of their neighbour. Stereo configurations are kept.
     */
    public void implicitizeHydrogens(int flags) {
        freezeWedgeStereo();
        for (int i = atoms.size(); --i >= 0;) {
            MolAtom h = atoms.get(i);
            if (h.atno != 1 || h.massno != 0 || h.charge != 0 || h.radical != 0 || h.bonds.size() != 1) {
                continue;
            }
            MolBond b = h.bonds.get(0);
            MolAtom heavy = b.getOtherAtom(h);
            if (b.getType() != MolBond.SINGLE || heavy.atno == 1 || indexOf(heavy) < 0) {
                continue;
            }
            int hc = heavy.getImplicitHcount();
            removeAtom(i);
            if (heavy.getImplicitHcount() != hc + 1) {
                heavy.hPin = hc + 1;
                heavy.hPinHard = true;
                touch(true);
            }
        }
    }

    /** Stores tetrahedral configurations given by wedges as atom configurations. */
    void freezeWedgeStereo() {
        Map<Integer, CdkBridge.Tetra> w = CdkBridge.wedgeStereo(this);
        for (Map.Entry<Integer, CdkBridge.Tetra> e : w.entrySet()) {
            MolAtom a = atoms.get(e.getKey());
            if (a.resolveStereo() == null) {
                a.stereoRefs = e.getValue().refs;
                a.stereoCW = e.getValue().cw;
            }
        }
    }

    /** The number of hydrogen atoms in the graph. */
    public int getExplicitHcount() {
        int n = 0;
        for (MolAtom a : atoms) {
            if (a.atno == 1) {
                n++;
            }
        }
        return n;
    }

    /** Whether there are query atoms (lists, any atoms, ...) or query bonds. */
    public boolean isQuery() {
        for (MolAtom a : atoms) {
            switch (a.atno) {
                case 128: case 129: case 131: case 132: case 133:
                    return true;
                default:
                    break;
            }
        }
        for (MolBond b : bonds) {
            int t = b.getType();
            if (t == 0 || (t >= 5 && t <= 8)) {
                return true;
            }
        }
        return false;
    }

    // ---- coordinates and stereo

    public int getDim() {
        return dim;
    }

    public void setDim(int d) {
        dim = d;
        touch(false);
    }

    public boolean isAbsStereo() {
        return absStereo;
    }

    public void setAbsStereo(boolean b) {
        absStereo = b;
        touch(false);
    }

    /**
     * The chirality of atom i: 8 (R) or 16 (S) from its stored configuration or its wedges, 3 for a
     * stereocentre without configuration, 0 otherwise.
     */
    public int getChirality(int i) {
        int label = CdkBridge.chirality(this, i);
        if (label != 0) {
            return label;
        }
        return CdkBridge.isPossibleCentre(this, i) ? 3 : 0;
    }

    /**
     * Sets the chirality of atom i: 8 (R) or 16 (S); 0 or 3 clears it. Returns false when the atom is not a
     * stereocentre or the value is not supported.
     */
    public boolean setChirality(int i, int c) {
        if (i < 0 || i >= atoms.size()) {
            return false;
        }
        MolAtom a = atoms.get(i);
        if (c == 0 || c == 3) {
            a.stereoRefs = null;
            for (MolBond b : a.bonds) {
                if (b.atom1 == a && (b.flags & MolBond.WEDGE_MASK) != 0) {
                    b.flags &= ~MolBond.WEDGE_MASK;
                }
            }
            touch(false);
            return true;
        }
        if (c != 8 && c != 16) {
            return false;
        }
        if (!CdkBridge.isPossibleCentre(this, i)) {
            return false;
        }
        MolAtom[] refs = new MolAtom[4];
        for (int k = 0; k < 4; k++) {
            refs[k] = k < a.bonds.size() ? a.getLigand(k) : a;
        }
        int label = CdkBridge.cip(this, a, refs, true);
        if (label == 0) {
            return false;
        }
        a.stereoRefs = refs;
        a.stereoCW = label == c;
        touch(false);
        return true;
    }

    /** Sets several chiralities (atom index to 8 or 16); all or nothing. */
    public boolean setChirality(Map<Integer, Integer> chiralities) {
        Map<MolAtom, Object[]> saved = new IdentityHashMap<>();
        for (Integer i : chiralities.keySet()) {
            MolAtom a = atoms.get(i);
            saved.put(a, new Object[] {a.stereoRefs, a.stereoCW});
        }
        for (Map.Entry<Integer, Integer> e : chiralities.entrySet()) {
            if (!setChirality(e.getKey(), e.getValue())) {
                for (Map.Entry<MolAtom, Object[]> s : saved.entrySet()) {
                    s.getKey().stereoRefs = (MolAtom[]) s.getValue()[0];
                    s.getKey().stereoCW = (Boolean) s.getValue()[1];
                }
                touch(false);
                return false;
            }
        }
        return true;
    }

    /**
     * The parity of atom i: 1 when, with the neighbours numbered by atom index (implicit H last), 1-2-3 run
     * clockwise seen with 4 away from the viewer; 2 for counterclockwise; 0 if unknown.
     */
    public int getParity(int i) {
        MolAtom a = atoms.get(i);
        MolAtom[] refs = a.resolveStereo();
        boolean cw = a.stereoCW;
        if (refs == null) {
            CdkBridge.Tetra t = CdkBridge.wedgeStereo(this).get(i);
            if (t == null) {
                return 0;
            }
            refs = t.refs;
            cw = t.cw;
        }
        int[] key = new int[4];
        for (int k = 0; k < 4; k++) {
            key[k] = refs[k] == a ? Integer.MAX_VALUE : indexOf(refs[k]);
        }
        int inversions = 0;
        for (int p = 0; p < 4; p++) {
            for (int q = p + 1; q < 4; q++) {
                if (key[p] > key[q]) {
                    inversions++;
                }
            }
        }
        boolean sortedCW = (inversions % 2 == 0) == cw;
        return sortedCW ? 1 : 2;
    }

    /** Sets the parity of atom i (see {@link #getParity}); 0 clears it. False if it cannot be a centre. */
    public boolean setParity(int i, int parity) {
        if (i < 0 || i >= atoms.size()) {
            return false;
        }
        MolAtom a = atoms.get(i);
        if (parity == 0) {
            a.stereoRefs = null;
            touch(false);
            return true;
        }
        int n = a.bonds.size();
        if ((parity != 1 && parity != 2) || n < 3 || n > 4) {
            return false;
        }
        List<MolAtom> nb = new ArrayList<>(java.util.Arrays.asList(a.getLigands()));
        nb.sort((x, y) -> Integer.compare(indexOf(x), indexOf(y)));
        if (n == 3) {
            nb.add(a);
        }
        a.stereoRefs = nb.toArray(new MolAtom[0]);
        a.stereoCW = parity == 1;
        touch(false);
        return true;
    }

    /** The E (64) or Z (128) value of a stereogenic double bond from its flags, 0 otherwise. */
    public int getStereo2(MolBond b) {
        int ct = b.flags & MolBond.CT_MASK;
        if (b.getType() != MolBond.DOUBLE || (ct != 64 && ct != 128)) {
            return 0;
        }
        int j = indexOf(b);
        if (j < 0 || !CdkBridge.isStereoBond(this, j)) {
            return 0;
        }
        return ct;
    }
}
