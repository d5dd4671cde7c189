// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An atom: an element (atno 1..118) or a special atom (0 marker, 128 atom list, 131 any atom, 134 R-group,
 * 135 superatom, 136 pseudo atom with an alias, 138 attachment point). Identity semantics: equals and hashCode
 * are not overridden.
 */
public class MolAtom implements Cloneable {
    int atno;
    int charge;
    int massno;
    int radical;
    /** Implicit H count set with setImplicitHcount, -1 if none. */
    int hPin = -1;
    /** Whether hPin is used even when it does not fit the valence model (set by the CDK bridge). */
    boolean hPinHard;
    int valenceProp = -1;
    String alias;
    String extraLabel;
    double x;
    double y;
    int rgroup;
    int attachOrder;
    int stereoGroupType;
    int stereoGroupNumber;
    int attach;
    int[] list;
    Map<String, Object> qprops;
    Map<String, Object> props;
    List<MolBond> bonds = new ArrayList<>();
    MoleculeGraph parent;
    int index = -1;
    /**
     * Stored tetrahedral configuration: four ligands, this atom itself standing for an implicit H or lone pair,
     * null for a ligand that was removed. Seen from refs[0], refs[1..3] run clockwise when stereoCW.
     */
    MolAtom[] stereoRefs;
    boolean stereoCW;

    public MolAtom(int atno) {
        this.atno = atno;
    }

    /** A detached copy: same data and properties, no bonds, no parent. */
    @Override
    public MolAtom clone() {
        MolAtom a;
        try {
            a = (MolAtom) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        a.bonds = new ArrayList<>();
        a.parent = null;
        a.index = -1;
        a.stereoRefs = null;
        a.list = list == null ? null : list.clone();
        a.qprops = qprops == null ? null : new HashMap<>(qprops);
        a.props = props == null ? null : new HashMap<>(props);
        return a;
    }

    // ---- static helpers

    /** Whether atno is an element or one of the special atom codes. */
    public static boolean checkAtno(int atno) {
        return (atno >= 1 && atno <= PeriodicSystem.getElementCount()) || (atno >= 128 && atno <= 138);
    }

    public static String symbolOf(int atno) {
        return PeriodicSystem.getSymbol(atno);
    }

    public static String nameOf(int atno) {
        return PeriodicSystem.getName(atno);
    }

    /** Whether the element may be written in lower case (aromatic) in SMILES. */
    public static boolean isAromaticSMILESSubset(int atno) {
        switch (atno) {
            case 5: case 6: case 7: case 8: case 15: case 16: case 33: case 34:
                return true;
            default:
                return false;
        }
    }

    // ---- element and labels

    public int getAtno() {
        return atno;
    }

    public void setAtno(int atno) {
        this.atno = atno;
        valenceChanged();
    }

    /** The element symbol, or a label for special atoms. */
    public String getSymbol() {
        if (atno >= 1 && atno <= PeriodicSystem.getElementCount()) {
            return PeriodicSystem.getSymbol(atno);
        }
        switch (atno) {
            case 128: return "L";
            case 131: return "A";
            case 134: return "R" + (rgroup > 0 ? Integer.toString(rgroup) : "");
            case 136: return alias != null ? alias : "*";
            case 138: return "*";
            default: return "*";
        }
    }

    public String getAliasstr() {
        return alias;
    }

    public void setAliasstr(String s) {
        alias = s;
        changed(false);
    }

    public String getExtraLabel() {
        return extraLabel;
    }

    public void setExtraLabel(String s) {
        extraLabel = s;
        changed(false);
    }

    public void clearExtraLabel() {
        setExtraLabel(null);
    }

    // ---- neighbours

    public int getBondCount() {
        return bonds.size();
    }

    public MolBond getBond(int i) {
        return bonds.get(i);
    }

    public MolBond[] getBondArray() {
        return bonds.toArray(new MolBond[0]);
    }

    /** The atom at the other end of getBond(i). */
    public MolAtom getLigand(int i) {
        return bonds.get(i).getOtherAtom(this);
    }

    public MolAtom[] getLigands() {
        MolAtom[] res = new MolAtom[bonds.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = getLigand(i);
        }
        return res;
    }

    public Iterable<MolAtom> ligands() {
        return Arrays.asList(getLigands());
    }

    /** The bond to the given atom, or null. */
    public MolBond getBondTo(MolAtom other) {
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this) == other) {
                return b;
            }
        }
        return null;
    }

    public boolean isBoundTo(MolAtom other) {
        return getBondTo(other) != null;
    }

    /** The graph that holds this atom, null when detached. */
    public MoleculeGraph getParent() {
        return parent;
    }

    // ---- charge, mass, hydrogens, valence

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
        valenceChanged();
    }

    /** The mass number, 0 for the natural isotope mix. */
    public int getMassno() {
        return massno;
    }

    void setMassno(int massno) {
        this.massno = massno;
        changed(true);
    }

    /** The implicit H count from the valence model, or the count set with {@link #setImplicitHcount}. */
    public int getImplicitHcount() {
        return valenceState()[0];
    }

    /**
     * Sets the implicit H count. It is kept while it fits an allowed valence of the atom (or the atom is a metal)
     * and until the atom or its bonds change.
     */
    public void setImplicitHcount(int n) {
        hPin = Math.max(0, n);
        hPinHard = false;
        changed(true);
    }

    /** The number of explicit H neighbours. */
    public int getExplicitHcount() {
        int n = 0;
        for (MolBond b : bonds) {
            if (b.getOtherAtom(this).atno == 1) {
                n++;
            }
        }
        return n;
    }

    /** The bond order sum (aromatic bonds as in a Kekulé form) plus the implicit H count. */
    public int getValence() {
        int[] st = valenceState();
        return st[1] + st[0];
    }

    /** The fixed valence (bonds + implicit H + radical electrons), -1 for the default. */
    public int getValenceProp() {
        return valenceProp;
    }

    public void setValenceProp(int v) {
        valenceProp = v;
        valenceChanged();
    }

    /** Implicit H and valence are derived on demand; nothing to do. */
    public void valenceCheck() {
    }

    public boolean hasValenceError() {
        return valenceState()[2] != 0;
    }

    // ---- radical, stereo groups, R-groups

    public int getRadical() {
        return radical;
    }

    public void setRadical(int r) {
        radical = r;
        valenceChanged();
    }

    /** The number of valences the radical takes: 1 (monovalent), 2 (divalent) or 3 (trivalent). */
    public int getRadicalCount() {
        switch (radical) {
            case 0: return 0;
            case 1: return 1;
            case 2: case 6: return 2;
            default: return 3;
        }
    }

    public int getStereoGroupType() {
        return stereoGroupType;
    }

    public void setStereoGroupType(int t) {
        stereoGroupType = t;
        changed(false);
    }

    public int getStereoGroupNumber() {
        return stereoGroupNumber;
    }

    public void setStereoGroupNumber(int n) {
        stereoGroupNumber = n;
        changed(false);
    }

    public int getRgroupAttachmentPointOrder() {
        return attachOrder;
    }

    public void setRgroupAttachmentPointOrder(int order) {
        attachOrder = order;
        changed(false);
    }

    public void setRgroup(int n) {
        rgroup = n;
        changed(false);
    }

    /** The R-group number of an R-group atom (atno 134). */
    public int getRgroup() {
        return rgroup;
    }

    /** Non-zero for an attachment atom inside a superatom S-group. */
    public int getAttach() {
        return attach;
    }

    public boolean isLinkNode() {
        return false;
    }

    /** Whether this is a pseudo atom carrying an alias (atno 136). */
    public boolean isPseudo() {
        return atno == 136;
    }

    // ---- query data

    /** Sets the element list of an atom-list query atom (atno 128). */
    public void setList(int[] atnos) {
        list = atnos == null ? null : atnos.clone();
        changed(true);
    }

    /** The element list of an atom-list query atom, or null. */
    public int[] getList() {
        return list == null ? null : list.clone();
    }

    public Object getQProp(String key) {
        return qprops == null ? null : qprops.get(key);
    }

    public void setQProp(String key, Object value) {
        if (value == null) {
            if (qprops != null) {
                qprops.remove(key);
            }
        } else {
            if (qprops == null) {
                qprops = new HashMap<>();
            }
            qprops.put(key, value);
        }
        changed(false);
    }

    /** The query property as an int, -1 if absent or not a number. */
    public int getQPropAsInt(String key) {
        Object v = getQProp(key);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        return -1;
    }

    // ---- atom properties

    public Object getProperty(String key) {
        return props == null ? null : props.get(key);
    }

    public void putProperty(String key, Object value) {
        if (props == null) {
            props = new HashMap<>();
        }
        props.put(key, value);
    }

    /** Removes the property and returns its old value. */
    public Object removeProperty(String key) {
        return props == null ? null : props.remove(key);
    }

    public boolean containsPropertyKey(String key) {
        return props != null && props.containsKey(key);
    }

    public int propertyCount() {
        return props == null ? 0 : props.size();
    }

    public void clearProperties() {
        if (props != null) {
            props.clear();
        }
    }

    /** A live view of the property keys; clearing it clears the properties. */
    public Set<String> propertySet() {
        if (props == null) {
            props = new HashMap<>();
        }
        return props.keySet();
    }

    // ---- coordinates

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** Sets the 2D coordinates. */
    public void setXY(double x, double y) {
        this.x = x;
        this.y = y;
        changed(false);
    }

    @Override
    public String toString() {
        return getSymbol();
    }

    // ---- internals

    void changed(boolean topology) {
        if (parent != null) {
            parent.touch(topology);
        }
    }

    /** An edit that changes the valence: the H count set earlier no longer applies. */
    void valenceChanged() {
        hPin = -1;
        hPinHard = false;
        changed(true);
    }

    boolean isElement() {
        return atno >= 1 && atno <= PeriodicSystem.getElementCount();
    }

    /** Whether the valence model gives no implicit H and no valence errors (metals, special atoms). */
    boolean isFreeValence() {
        return !isElement() || allowedValences(atno, 0) == null;
    }

    /**
     * Returns {implicit H, bond order sum used, error flag}.
     */
    int[] valenceState() {
        int plain = 0;
        int arom = 0;
        for (MolBond b : bonds) {
            int t = b.getType();
            switch (t) {
                case MolBond.SINGLE: plain += 1; break;
                case MolBond.DOUBLE: plain += 2; break;
                case MolBond.TRIPLE: plain += 3; break;
                case MolBond.AROMATIC: arom++; break;
                case 9: break; // coordinate bond
                default: plain += 1; break;
            }
        }
        int s1 = arom > 0 ? plain + arom + 1 : plain; // with one double bond in a Kekulé form
        int s2 = plain + arom;                       // without
        int r = getRadicalCount();
        if (isFreeValence()) {
            int h = hPin >= 0 ? hPin : 0;
            return new int[] {h, s1, 0};
        }
        int[] vals = valenceProp >= 0 ? new int[] {valenceProp} : allowedValences(atno, charge);
        if (hPin >= 0) {
            for (int v : vals) {
                if (v == s1 + r + hPin) {
                    return new int[] {hPin, s1, 0};
                }
                if (v == s2 + r + hPin) {
                    return new int[] {hPin, s2, 0};
                }
            }
            if (hPinHard) {
                boolean err = s2 + r + hPin > vals[vals.length - 1];
                return new int[] {hPin, s2, err ? 1 : 0};
            }
        }
        for (int v : vals) {
            if (v >= s1 + r) {
                return new int[] {v - s1 - r, s1, 0};
            }
            if (arom > 0 && v == s2 + r) {
                return new int[] {0, s2, 0};
            }
        }
        return new int[] {0, s2, 1};
    }

    /**
     * The allowed valences (ascending) of an element with a charge, or null for metals and other elements
     * that get no implicit H. Charged p-block atoms behave like their isoelectronic neighbour (N+ like C).
     */
    static int[] allowedValences(int atno, int charge) {
        if (atno == 1) {
            return charge == 0 ? new int[] {1} : new int[] {0};
        }
        int group = PeriodicSystem.getColumn(atno);
        int period = PeriodicSystem.getPeriod(atno);
        boolean nonMetal;
        switch (atno) {
            case 2: case 5: case 6: case 7: case 8: case 9: case 10: case 14: case 15: case 16: case 17: case 18:
            case 32: case 33: case 34: case 35: case 36: case 50: case 51: case 52: case 53: case 54: case 85:
            case 86:
                nonMetal = true;
                break;
            default:
                nonMetal = false;
        }
        if (!nonMetal) {
            return null;
        }
        int g = group;
        if (group >= 13 && group <= 17) {
            g = group - charge;
        }
        if (g == 18 && group == 18 && period > 3) {
            return new int[] {0, 2, 4, 6, 8};
        }
        if (g >= 18 || g <= 10) {
            return new int[] {0};
        }
        if (g <= 12) {
            return new int[] {g - 10};
        }
        if (period == 2) {
            return new int[] {g <= 14 ? g - 10 : 18 - g};
        }
        switch (g) {
            case 13: return new int[] {3};
            case 14: return new int[] {4};
            case 15: return new int[] {3, 5};
            case 16: return new int[] {2, 4, 6};
            default: return new int[] {1, 3, 5, 7};
        }
    }

    /**
     * The stored tetrahedral ligands matched to the current neighbours, or null if there is no usable
     * configuration. New neighbours take the places of removed ones, then the implicit H place.
     */
    MolAtom[] resolveStereo() {
        if (stereoRefs == null) {
            return null;
        }
        int n = bonds.size();
        if (n < 3 || n > 4) {
            return null;
        }
        List<MolAtom> nbrs = Arrays.asList(getLigands());
        MolAtom[] r = stereoRefs.clone();
        for (int i = 0; i < 4; i++) {
            if (r[i] != null && r[i] != this && !nbrs.contains(r[i])) {
                r[i] = null;
            }
        }
        List<MolAtom> refs = Arrays.asList(r);
        List<MolAtom> fresh = new ArrayList<>();
        for (MolAtom a : nbrs) {
            if (!refs.contains(a)) {
                fresh.add(a);
            }
        }
        for (MolAtom a : fresh) {
            int slot = refs.indexOf(null);
            if (slot < 0) {
                slot = refs.indexOf(this);
            }
            if (slot < 0) {
                return null;
            }
            r[slot] = a;
        }
        int self = 0;
        for (int i = 0; i < 4; i++) {
            if (r[i] == null) {
                r[i] = this;
            }
            if (r[i] == this) {
                self++;
            }
        }
        if (self != 4 - n) {
            return null;
        }
        return r;
    }
}
