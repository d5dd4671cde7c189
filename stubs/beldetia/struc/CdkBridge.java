// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.graph.GraphUtil;
import org.openscience.cdk.graph.invariant.Canon;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.interfaces.ISingleElectron;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;
import org.openscience.cdk.ringsearch.RingSearch;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.stereo.DoubleBondStereochemistry;
import org.openscience.cdk.stereo.StereoElementFactory;
import org.openscience.cdk.stereo.TetrahedralChirality;

import javax.vecmath.Point2d;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts molecules to and from CDK atom containers (atom i is atom i) and runs the CDK-based algorithms of the
 * molecule model (rings, symmetry, Kekulé forms, CIP labels).
 */
public final class CdkBridge {
    private static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();

    private CdkBridge() {
    }

    // ---- public conversion

    /**
     * A CDK copy: elements (special atoms as pseudo atoms), charges, isotopes, radicals, implicit H counts,
     * bonds (aromatic bonds flagged, Kekulé orders when possible), 2D coordinates and wedges when the molecule
     * has them, and tetrahedral and double bond stereo elements.
     */
    public static IAtomContainer toCdk(MoleculeGraph m) {
        return build(m, true, true, m.getDim() > 0);
    }

    /** A new molecule from a CDK container. */
    public static Molecule fromCdk(IAtomContainer ac) {
        Molecule m = new Molecule();
        fromCdk(ac, m);
        return m;
    }

    /** Empties the target's atoms, bonds and S-groups and fills them from the CDK container. */
    public static void fromCdk(IAtomContainer ac, MoleculeGraph target) {
        target.clearStructure();
        if (target instanceof Molecule) {
            ((Molecule) target).sgroups.clear();
        }
        int n = ac.getAtomCount();
        MolAtom[] at = new MolAtom[n];
        boolean has2d = false;
        for (int i = 0; i < n; i++) {
            IAtom ca = ac.getAtom(i);
            at[i] = fromCdkAtom(ca);
            if (ca.getPoint2d() != null) {
                at[i].x = ca.getPoint2d().x;
                at[i].y = ca.getPoint2d().y;
                has2d = true;
            }
            target.add(at[i]);
        }
        for (IBond cb : ac.bonds()) {
            MolAtom a1 = at[ac.indexOf(cb.getBegin())];
            MolAtom a2 = at[ac.indexOf(cb.getEnd())];
            int flags = cb.isAromatic() ? MolBond.AROMATIC : typeOf(cb.getOrder());
            if (has2d && cb.getStereo() != null) {
                switch (cb.getStereo()) {
                    case UP: flags |= 16; break;
                    case DOWN: flags |= 32; break;
                    case UP_OR_DOWN: flags |= 48; break;
                    case UP_INVERTED: flags |= 16; a1 = at[ac.indexOf(cb.getEnd())]; a2 = at[ac.indexOf(cb.getBegin())]; break;
                    case DOWN_INVERTED: flags |= 32; a1 = at[ac.indexOf(cb.getEnd())]; a2 = at[ac.indexOf(cb.getBegin())]; break;
                    case UP_OR_DOWN_INVERTED: flags |= 48; a1 = at[ac.indexOf(cb.getEnd())]; a2 = at[ac.indexOf(cb.getBegin())]; break;
                    default: break;
                }
            }
            target.add(new MolBond(a1, a2, flags));
        }
        for (ISingleElectron se : ac.singleElectrons()) {
            int i = ac.indexOf(se.getAtom());
            if (i >= 0) {
                at[i].radical = Math.min(3, at[i].radical + 1);
            }
        }
        for (int i = 0; i < n; i++) {
            Integer h = ac.getAtom(i).getImplicitHydrogenCount();
            if (h != null && at[i].getImplicitHcount() != h) {
                at[i].hPin = h;
                at[i].hPinHard = false;
                if (at[i].getImplicitHcount() != h) {
                    at[i].hPinHard = true;
                }
            }
        }
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            try {
                if (se instanceof ITetrahedralChirality) {
                    ITetrahedralChirality tc = (ITetrahedralChirality) se;
                    int centreIndex = ac.indexOf(tc.getChiralAtom());
                    IAtom[] lig = tc.getLigands();
                    MolAtom[] refs = new MolAtom[4];
                    for (int k = 0; k < 4; k++) {
                        int li = ac.indexOf(lig[k]);
                        refs[k] = li == centreIndex ? at[centreIndex] : at[li];
                    }
                    at[centreIndex].stereoRefs = refs;
                    at[centreIndex].stereoCW = tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE;
                } else if (se instanceof IDoubleBondStereochemistry) {
                    IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                    int ct = ctOf(CIPTool.getCIPChirality(ac, db));
                    int j = ac.indexOf(db.getStereoBond());
                    if (ct != 0 && j >= 0) {
                        MolBond b = target.bonds.get(j);
                        b.flags = (b.flags & ~MolBond.CT_MASK) | ct;
                    }
                }
            } catch (RuntimeException e) {
                // an element CDK cannot label or map is dropped
            }
        }
        target.dim = has2d ? 2 : 0;
        target.touch(true);
    }

    // ---- building containers

    static IAtomContainer build(MoleculeGraph m, boolean kekulize, boolean stereo, boolean coords) {
        IAtomContainer ac = BLD.newAtomContainer();
        for (MolAtom a : m.atoms) {
            ac.addAtom(toCdkAtom(a, coords));
        }
        boolean aromatic = false;
        for (MolBond b : m.bonds) {
            int i1 = m.indexOf(b.atom1);
            int i2 = m.indexOf(b.atom2);
            if (i1 < 0 || i2 < 0 || i1 == i2) {
                continue;
            }
            int t = b.getType();
            ac.addBond(BLD.newInstance(IBond.class, ac.getAtom(i1), ac.getAtom(i2), orderOf(t)));
            IBond cb = ac.getBond(ac.getBondCount() - 1);
            if (t == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                aromatic = true;
            }
            if (coords) {
                switch (b.flags & MolBond.WEDGE_MASK) {
                    case 16: cb.setStereo(IBond.Stereo.UP); break;
                    case 32: cb.setStereo(IBond.Stereo.DOWN); break;
                    case 48: cb.setStereo(IBond.Stereo.UP_OR_DOWN); break;
                    default: break;
                }
            }
        }
        for (int i = 0; i < m.atoms.size(); i++) {
            for (int k = m.atoms.get(i).getRadicalCount(); k > 0; k--) {
                ac.addSingleElectron(i);
            }
        }
        if (aromatic && kekulize) {
            try {
                Kekulization.kekulize(ac);
            } catch (CDKException e) {
                // keep the unset orders of the aromatic bonds
            }
        }
        if (stereo) {
            addStereo(m, ac, coords);
        }
        return ac;
    }

    private static IAtom toCdkAtom(MolAtom a, boolean coords) {
        IAtom ca;
        if (a.isElement()) {
            ca = BLD.newAtom();
            ca.setAtomicNumber(a.atno);
            ca.setSymbol(PeriodicSystem.getSymbol(a.atno));
            ca.setImplicitHydrogenCount(a.getImplicitHcount());
            if (a.massno > 0) {
                ca.setMassNumber(a.massno);
            }
        } else {
            IPseudoAtom p = BLD.newInstance(IPseudoAtom.class, pseudoLabel(a));
            if (a.atno == 138) {
                p.setAttachPointNum(Math.max(1, a.attachOrder));
            }
            p.setImplicitHydrogenCount(0);
            ca = p;
        }
        ca.setFormalCharge(a.charge);
        if (coords) {
            ca.setPoint2d(new Point2d(a.x, a.y));
        }
        return ca;
    }

    private static String pseudoLabel(MolAtom a) {
        switch (a.atno) {
            case 134: return "R" + (a.rgroup > 0 ? Integer.toString(a.rgroup) : "");
            case 135: return a.getSymbol();
            case 136: return a.alias != null ? a.alias : "*";
            default: return "*";
        }
    }

    private static MolAtom fromCdkAtom(IAtom ca) {
        MolAtom a;
        if (ca instanceof IPseudoAtom) {
            IPseudoAtom p = (IPseudoAtom) ca;
            String label = p.getLabel();
            if (p.getAttachPointNum() > 0) {
                a = new MolAtom(138);
                a.attachOrder = p.getAttachPointNum();
            } else if (label != null && label.matches("R\\d*|R#")) {
                a = new MolAtom(134);
                a.rgroup = label.length() > 1 && Character.isDigit(label.charAt(1)) ? Integer.parseInt(label.substring(1)) : 0;
            } else if (label == null || label.equals("*") || label.equals("A")) {
                a = new MolAtom(131);
            } else {
                a = new MolAtom(136);
                a.alias = label;
            }
        } else {
            Integer z = ca.getAtomicNumber();
            if (z == null || z <= 0) {
                z = PeriodicSystem.getAtomicNumber(ca.getSymbol());
            }
            if (z <= 0) {
                a = new MolAtom(136);
                a.alias = ca.getSymbol();
            } else {
                a = new MolAtom(z);
                if (ca.getMassNumber() != null && ca.getMassNumber() > 0) {
                    a.massno = ca.getMassNumber();
                }
            }
        }
        a.charge = ca.getFormalCharge() == null ? 0 : ca.getFormalCharge();
        return a;
    }

    private static IBond.Order orderOf(int type) {
        switch (type) {
            case MolBond.DOUBLE: return IBond.Order.DOUBLE;
            case MolBond.TRIPLE: return IBond.Order.TRIPLE;
            case MolBond.AROMATIC: return IBond.Order.UNSET;
            default: return IBond.Order.SINGLE;
        }
    }

    private static int typeOf(IBond.Order o) {
        if (o == null) {
            return 1;
        }
        switch (o) {
            case DOUBLE: return 2;
            case TRIPLE: case QUADRUPLE: case QUINTUPLE: case SEXTUPLE: return 3;
            default: return 1;
        }
    }

    private static int ctOf(CIPTool.CIP_CHIRALITY c) {
        return c == CIPTool.CIP_CHIRALITY.E ? 64 : c == CIPTool.CIP_CHIRALITY.Z ? 128 : 0;
    }

    /** Adds the stereo elements: stored configurations, wedges (2D) and E/Z flags. */
    private static void addStereo(MoleculeGraph m, IAtomContainer ac, boolean coords) {
        List<IStereoElement> els = new ArrayList<>();
        Map<Integer, Tetra> wedges = coords ? wedgeStereo(m) : Collections.emptyMap();
        for (int i = 0; i < m.atoms.size(); i++) {
            MolAtom a = m.atoms.get(i);
            MolAtom[] refs = a.resolveStereo();
            boolean cw = a.stereoCW;
            if (refs == null) {
                Tetra t = wedges.get(i);
                if (t == null) {
                    continue;
                }
                refs = t.refs;
                cw = t.cw;
            }
            IAtom[] lig = ligands(m, ac, a, refs);
            if (lig != null) {
                els.add(new TetrahedralChirality(ac.getAtom(i), lig,
                    cw ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            }
        }
        for (int j = 0; j < m.bonds.size(); j++) {
            MolBond b = m.bonds.get(j);
            int ct = b.flags & MolBond.CT_MASK;
            if (b.getType() != MolBond.DOUBLE || (ct != 64 && ct != 128) || !isStereoBond(m, j)) {
                continue;
            }
            IBond cb = ac.getBond(ac.getAtom(m.indexOf(b.atom1)), ac.getAtom(m.indexOf(b.atom2)));
            IBond[] lig = cb == null ? null : new IBond[] {otherBond(ac, cb, cb.getBegin()), otherBond(ac, cb, cb.getEnd())};
            if (lig == null || lig[0] == null || lig[1] == null) {
                continue;
            }
            try {
                IDoubleBondStereochemistry d = new DoubleBondStereochemistry(cb, lig,
                    IDoubleBondStereochemistry.Conformation.OPPOSITE);
                int got = ctOf(CIPTool.getCIPChirality(ac, d));
                if (got == 0) {
                    continue;
                }
                if (got != ct) {
                    d = new DoubleBondStereochemistry(cb, lig, IDoubleBondStereochemistry.Conformation.TOGETHER);
                }
                els.add(d);
            } catch (RuntimeException e) {
                // not labelled: left out
            }
        }
        ac.setStereoElements(els);
    }

    private static IAtom[] ligands(MoleculeGraph m, IAtomContainer ac, MolAtom centre, MolAtom[] refs) {
        IAtom[] lig = new IAtom[4];
        for (int k = 0; k < 4; k++) {
            int j = m.indexOf(refs[k]);
            if (j < 0) {
                return null;
            }
            lig[k] = ac.getAtom(j);
        }
        return lig;
    }

    private static IBond otherBond(IAtomContainer ac, IBond bond, IAtom end) {
        if (bond == null) {
            return null;
        }
        for (IBond b : ac.getConnectedBondsList(end)) {
            if (!b.equals(bond)) {
                return b;
            }
        }
        return null;
    }

    // ---- cached derived data

    /** A tetrahedral configuration: four ligands (the centre itself for an implicit H) and the winding. */
    static final class Tetra {
        final MolAtom[] refs;
        final boolean cw;

        Tetra(MolAtom[] refs, boolean cw) {
            this.refs = refs;
            this.cw = cw;
        }
    }

    /** Derived data of a graph, valid while its change counters stay. */
    static final class Cache {
        long topoCC = -1;
        long stereoCC = -1;
        IAtomContainer topo;
        byte[] centre;
        byte[] stereoBond;
        int[][] sssr;
        boolean[] ringBond;
        int[] symmetry;
        int[] labels;
        Map<Integer, Tetra> wedges;
    }

    private static Cache cache(MoleculeGraph m) {
        Cache c = m.cache;
        if (c == null || c.topoCC != m.topoCC) {
            c = new Cache();
            c.topoCC = m.topoCC;
            m.cache = c;
        }
        if (c.stereoCC != m.grinvCC) {
            c.stereoCC = m.grinvCC;
            c.labels = null;
            c.wedges = null;
        }
        return c;
    }

    /** The Kekulé CDK copy without stereo and coordinates. */
    private static IAtomContainer topo(MoleculeGraph m) {
        Cache c = cache(m);
        if (c.topo == null) {
            c.topo = build(m, true, false, false);
        }
        return c.topo;
    }

    /** The CIP label (8 R, 16 S, 0 none) of a centre with the given ligands and winding. */
    static int cip(MoleculeGraph m, MolAtom centre, MolAtom[] refs, boolean cw) {
        IAtomContainer ac = topo(m);
        int ci = m.indexOf(centre);
        IAtom[] lig = ci < 0 ? null : ligands(m, ac, centre, refs);
        if (lig == null) {
            return 0;
        }
        try {
            CIPTool.CIP_CHIRALITY c = CIPTool.getCIPChirality(ac, new TetrahedralChirality(ac.getAtom(ci), lig,
                cw ? ITetrahedralChirality.Stereo.CLOCKWISE : ITetrahedralChirality.Stereo.ANTI_CLOCKWISE));
            return c == CIPTool.CIP_CHIRALITY.R ? 8 : c == CIPTool.CIP_CHIRALITY.S ? 16 : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The R/S label of atom i from its stored configuration or its wedges, 0 if none. */
    static int chirality(MoleculeGraph m, int i) {
        Cache c = cache(m);
        if (c.labels == null) {
            c.labels = new int[m.atoms.size()];
            Arrays.fill(c.labels, -1);
        }
        if (c.labels[i] < 0) {
            MolAtom a = m.atoms.get(i);
            MolAtom[] refs = a.resolveStereo();
            boolean cw = a.stereoCW;
            if (refs == null) {
                Tetra t = wedgeStereo(m).get(i);
                if (t != null) {
                    refs = t.refs;
                    cw = t.cw;
                }
            }
            c.labels[i] = refs == null ? 0 : cip(m, a, refs, cw);
        }
        return c.labels[i];
    }

    /** The tetrahedral configurations given by the wedges of a 2D molecule, by atom index. */
    static Map<Integer, Tetra> wedgeStereo(MoleculeGraph m) {
        Cache c = cache(m);
        if (c.wedges == null) {
            Map<Integer, Tetra> w = new HashMap<>();
            boolean any = false;
            for (MolBond b : m.bonds) {
                any |= (b.flags & MolBond.WEDGE_MASK) != 0;
            }
            if (m.dim > 0 && any) {
                IAtomContainer ac = build(m, false, false, true);
                try {
                    for (IStereoElement<?, ?> se : StereoElementFactory.using2DCoordinates(ac).createAll()) {
                        if (se instanceof ITetrahedralChirality) {
                            ITetrahedralChirality tc = (ITetrahedralChirality) se;
                            int centreIndex = ac.indexOf(tc.getChiralAtom());
                            MolAtom[] refs = new MolAtom[4];
                            IAtom[] lig = tc.getLigands();
                            for (int k = 0; k < 4; k++) {
                                refs[k] = m.atoms.get(ac.indexOf(lig[k]));
                            }
                            w.put(centreIndex, new Tetra(refs, tc.getStereo() == ITetrahedralChirality.Stereo.CLOCKWISE));
                        }
                    }
                } catch (RuntimeException e) {
                    // no wedge stereo
                }
            }
            c.wedges = w;
        }
        return c.wedges;
    }

    /** Whether atom i is a stereocentre: a tetrahedral atom with four different ligands (CIP rules 1 and 2). */
    static boolean isPossibleCentre(MoleculeGraph m, int i) {
        Cache c = cache(m);
        if (c.centre == null) {
            c.centre = new byte[m.atoms.size()];
        }
        if (c.centre[i] == 0) {
            MolAtom a = m.atoms.get(i);
            boolean ok = tetrahedralShape(a) && distinctClasses(m, a, null);
            if (ok) {
                MolAtom[] refs = new MolAtom[4];
                for (int k = 0; k < 4; k++) {
                    refs[k] = k < a.bonds.size() ? a.getLigand(k) : a;
                }
                ok = cip(m, a, refs, true) != 0;
            }
            c.centre[i] = (byte) (ok ? 1 : 2);
        }
        return c.centre[i] == 1;
    }

    /** Whether the neighbours of a (except the one given) lie in pairwise different symmetry classes. */
    private static boolean distinctClasses(MoleculeGraph m, MolAtom a, MolAtom except) {
        Cache c = cache(m);
        if (c.symmetry == null) {
            symmetryClasses(m);
        }
        List<Integer> seen = new ArrayList<>();
        for (MolBond b : a.bonds) {
            MolAtom o = b.getOtherAtom(a);
            if (o == except) {
                continue;
            }
            int j = m.indexOf(o);
            if (j < 0 || seen.contains(c.symmetry[j])) {
                return false;
            }
            seen.add(c.symmetry[j]);
        }
        return true;
    }

    private static boolean tetrahedralShape(MolAtom a) {
        if (!a.isElement() || a.atno == 1) {
            return false;
        }
        int n = a.bonds.size();
        int h = a.getImplicitHcount();
        int doubles = 0;
        for (MolBond b : a.bonds) {
            int t = b.getType();
            if (t == 2) {
                doubles++;
            } else if (t != 1) {
                return false;
            }
        }
        boolean hyper = a.atno == 15 || a.atno == 16 || a.atno == 33 || a.atno == 34 || a.atno == 52;
        if (n + h == 4 && h <= 1) {
            return doubles == 0 || hyper;
        }
        return n == 3 && h == 0 && hyper && (doubles == 0 || a.atno == 16 || a.atno == 34 || a.atno == 52);
    }

    /** Whether bond j is a double bond with two different ligands on each end, not in a ring under 8 atoms. */
    static boolean isStereoBond(MoleculeGraph m, int j) {
        Cache c = cache(m);
        if (c.stereoBond == null) {
            c.stereoBond = new byte[m.bonds.size()];
        }
        if (c.stereoBond[j] == 0) {
            c.stereoBond[j] = (byte) (computeStereoBond(m, m.bonds.get(j)) ? 1 : 2);
        }
        return c.stereoBond[j] == 1;
    }

    private static boolean computeStereoBond(MoleculeGraph m, MolBond b) {
        if (b.getType() != MolBond.DOUBLE) {
            return false;
        }
        for (MolAtom e : new MolAtom[] {b.atom1, b.atom2}) {
            int k = 0;
            for (MolBond o : e.bonds) {
                if (o != b) {
                    if (o.getType() == MolBond.DOUBLE || o.getType() == MolBond.TRIPLE) {
                        return false;
                    }
                    k++;
                }
            }
            int h = e.getImplicitHcount();
            if (k < 1 || k + h > 2 || !e.isElement() || !distinctClasses(m, e, b.getOtherAtom(e))) {
                return false;
            }
        }
        IAtomContainer ac = topo(m);
        int i1 = m.indexOf(b.atom1);
        int i2 = m.indexOf(b.atom2);
        if (i1 < 0 || i2 < 0) {
            return false;
        }
        IBond cb = ac.getBond(ac.getAtom(i1), ac.getAtom(i2));
        if (cb == null || Cycles.smallRingSize(cb, 7) > 0) {
            return false;
        }
        IBond[] lig = {otherBond(ac, cb, cb.getBegin()), otherBond(ac, cb, cb.getEnd())};
        try {
            return ctOf(CIPTool.getCIPChirality(ac, new DoubleBondStereochemistry(cb, lig,
                IDoubleBondStereochemistry.Conformation.OPPOSITE))) != 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The CIP value (64 E, 128 Z, 0 unknown) of a double bond when a1 (on one end) and a4 are cis or trans. */
    static int cipOfDoubleBond(MoleculeGraph m, MolBond bond, MolAtom a1, MolAtom a4, boolean cis) {
        if (!a1.isBoundTo(bond.atom1)) {
            MolAtom t = a1;
            a1 = a4;
            a4 = t;
        }
        int i1 = m.indexOf(bond.atom1);
        int i2 = m.indexOf(bond.atom2);
        int j1 = m.indexOf(a1);
        int j4 = m.indexOf(a4);
        if (i1 < 0 || i2 < 0 || j1 < 0 || j4 < 0) {
            return 0;
        }
        IAtomContainer ac = topo(m);
        IBond cb = ac.getBond(ac.getAtom(i1), ac.getAtom(i2));
        IBond l1 = ac.getBond(ac.getAtom(i1), ac.getAtom(j1));
        IBond l2 = ac.getBond(ac.getAtom(i2), ac.getAtom(j4));
        if (cb == null || l1 == null || l2 == null) {
            return 0;
        }
        try {
            return ctOf(CIPTool.getCIPChirality(ac, new DoubleBondStereochemistry(cb, new IBond[] {l1, l2},
                cis ? IDoubleBondStereochemistry.Conformation.TOGETHER
                    : IDoubleBondStereochemistry.Conformation.OPPOSITE)));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The smallest set of smallest rings as atom indices in ring order. */
    static int[][] sssr(MoleculeGraph m) {
        Cache c = cache(m);
        if (c.sssr == null) {
            int[][] paths = Cycles.mcb(topo(m)).paths();
            int[][] res = new int[paths.length][];
            for (int i = 0; i < paths.length; i++) {
                res[i] = Arrays.copyOf(paths[i], paths[i].length - 1);
            }
            c.sssr = res;
        }
        return c.sssr;
    }

    /** Per bond index: whether the bond is in a ring. */
    static boolean[] ringBonds(MoleculeGraph m) {
        Cache c = cache(m);
        if (c.ringBond == null) {
            RingSearch rs = new RingSearch(topo(m));
            boolean[] res = new boolean[m.bonds.size()];
            for (int j = 0; j < res.length; j++) {
                MolBond b = m.bonds.get(j);
                int i1 = m.indexOf(b.atom1);
                int i2 = m.indexOf(b.atom2);
                res[j] = i1 >= 0 && i2 >= 0 && i1 != i2 && rs.cyclic(i1, i2);
            }
            c.ringBond = res;
        }
        return c.ringBond;
    }

    /** Symmetry classes (1..k): CDK's symmetry refined by the bond types around each atom. */
    static int[] symmetryClasses(MoleculeGraph m) {
        Cache c = cache(m);
        if (c.symmetry == null) {
            IAtomContainer ac = build(m, false, false, false);
            long[] sym = Canon.symmetry(ac, GraphUtil.toAdjList(ac));
            int n = m.atoms.size();
            String[] keys = new String[n];
            for (int i = 0; i < n; i++) {
                keys[i] = Long.toString(sym[i]);
            }
            int[] cls = ranks(keys);
            int count = -1;
            while (true) {
                int distinct = 0;
                for (int v : cls) {
                    distinct = Math.max(distinct, v);
                }
                if (distinct == count) {
                    break;
                }
                count = distinct;
                for (int i = 0; i < n; i++) {
                    MolAtom a = m.atoms.get(i);
                    List<Integer> nb = new ArrayList<>();
                    for (MolBond b : a.bonds) {
                        int j = m.indexOf(b.getOtherAtom(a));
                        if (j >= 0) {
                            nb.add(b.getType() * 1000000 + cls[j]);
                        }
                    }
                    Collections.sort(nb);
                    keys[i] = cls[i] + ":" + nb;
                }
                cls = ranks(keys);
            }
            c.symmetry = cls;
        }
        return c.symmetry.clone();
    }

    private static int[] ranks(String[] keys) {
        Map<String, Integer> order = new TreeMap<>();
        for (String k : keys) {
            order.put(k, 0);
        }
        int r = 0;
        for (Map.Entry<String, Integer> e : order.entrySet()) {
            e.setValue(++r);
        }
        int[] res = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            res[i] = order.get(keys[i]);
        }
        return res;
    }

    /** The bond types of a Kekulé form (aromatic bonds made single or double), or null if there is none. */
    static int[] kekuleTypes(MoleculeGraph m) {
        int[] res = new int[m.bonds.size()];
        boolean any = false;
        for (int j = 0; j < res.length; j++) {
            res[j] = m.bonds.get(j).getType();
            any |= res[j] == MolBond.AROMATIC;
        }
        if (!any) {
            return res;
        }
        IAtomContainer ac = build(m, false, false, false);
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return null;
        }
        for (int j = 0; j < res.length; j++) {
            MolBond b = m.bonds.get(j);
            if (res[j] != MolBond.AROMATIC) {
                continue;
            }
            int i1 = m.indexOf(b.atom1);
            int i2 = m.indexOf(b.atom2);
            IBond cb = i1 < 0 || i2 < 0 ? null : ac.getBond(ac.getAtom(i1), ac.getAtom(i2));
            if (cb == null || (cb.getOrder() != IBond.Order.SINGLE && cb.getOrder() != IBond.Order.DOUBLE)) {
                return null;
            }
            res[j] = cb.getOrder() == IBond.Order.DOUBLE ? MolBond.DOUBLE : MolBond.SINGLE;
        }
        return res;
    }
}
