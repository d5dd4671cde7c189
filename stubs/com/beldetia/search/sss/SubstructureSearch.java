// Stand-in for the outside core library: own code written from this project's callers (see README).
package com.beldetia.search.sss;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.interfaces.IPseudoAtom;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.Mappings;
import org.openscience.cdk.isomorphism.VentoFoggia;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.Collections;
import java.util.Iterator;

/**
 * Substructure search with CDK's VF matcher. Query atoms: 131 (any atom), 128 (atom list), elements by atomic
 * number; the query property "H" asks for a total H count. Aromaticity of query and target is perceived
 * (Daylight model) before matching. Hits map query atom indices to target atom indices.
 */
public class SubstructureSearch {
    private static final IChemObjectBuilder BLD = SilentChemObjectBuilder.getInstance();
    private static final Aromaticity AROMATICITY =
        new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private final SssSearchOptions options;
    private Molecule target;
    private Molecule query;
    private Iterator<int[]> hits;

    public SubstructureSearch() {
        this(new SssSearchOptions.Builder().build());
    }

    public SubstructureSearch(SssSearchOptions options) {
        this.options = options;
    }

    public void setTarget(Molecule m) {
        target = m;
        hits = null;
    }

    public void setQuery(Molecule m) {
        query = m;
        hits = null;
    }

    public boolean hasNextHit() {
        return hits().hasNext();
    }

    /** The next hit (query atom index to target atom index), or null if there is none. */
    public int[] nextHit() {
        Iterator<int[]> it = hits();
        return it.hasNext() ? it.next().clone() : null;
    }

    private Iterator<int[]> hits() {
        if (hits == null) {
            if (query == null || target == null || query.getAtomCount() == 0
                || query.getAtomCount() > target.getAtomCount()) {
                hits = Collections.emptyIterator();
            } else {
                Molecule q = query;
                Molecule t = target;
                IAtomContainer qac = container(q);
                IAtomContainer tac = container(t);
                Mappings maps = VentoFoggia.findSubstructure(qac, new Atoms(q, t), new Bonds(q, t)).matchAll(tac);
                hits = (options.orderSensitive ? maps : maps.uniqueAtoms()).iterator();
            }
        }
        return hits;
    }

    /** A plain CDK graph of the molecule (atom i and bond j in the same order) with perceived aromaticity. */
    private static IAtomContainer container(Molecule m) {
        IAtomContainer ac = BLD.newAtomContainer();
        for (MolAtom a : m.getAtomArray()) {
            IAtom ca;
            if (a.getAtno() >= 1 && a.getAtno() < 128) {
                ca = BLD.newAtom();
                ca.setAtomicNumber(a.getAtno());
                ca.setSymbol(MolAtom.symbolOf(a.getAtno()));
                ca.setImplicitHydrogenCount(a.getImplicitHcount());
            } else {
                ca = BLD.newInstance(IPseudoAtom.class, "*");
                ca.setImplicitHydrogenCount(0);
            }
            ca.setFormalCharge(a.getCharge());
            ac.addAtom(ca);
        }
        boolean aromatic = false;
        for (MolBond b : m.getBondArray()) {
            int t = b.getType();
            IBond.Order o = t == MolBond.DOUBLE ? IBond.Order.DOUBLE : t == MolBond.TRIPLE ? IBond.Order.TRIPLE
                : t == MolBond.AROMATIC ? IBond.Order.UNSET : IBond.Order.SINGLE;
            IBond cb = BLD.newInstance(IBond.class, ac.getAtom(m.indexOf(b.getAtom1())),
                ac.getAtom(m.indexOf(b.getAtom2())), o);
            if (t == MolBond.AROMATIC) {
                cb.setIsAromatic(true);
                cb.getBegin().setIsAromatic(true);
                cb.getEnd().setIsAromatic(true);
                aromatic = true;
            }
            ac.addBond(cb);
        }
        try {
            if (aromatic) {
                Kekulization.kekulize(ac);
            }
            AROMATICITY.apply(ac);
        } catch (CDKException | RuntimeException e) {
            // keep the aromatic flags of the molecule
        }
        return ac;
    }

    private final class Atoms extends AtomMatcher {
        private final Molecule q;
        private final Molecule t;

        Atoms(Molecule q, Molecule t) {
            this.q = q;
            this.t = t;
        }

        @Override
        public boolean matches(IAtom qa, IAtom ta) {
            MolAtom x = q.getAtom(qa.getIndex());
            MolAtom y = t.getAtom(ta.getIndex());
            int qn = x.getAtno();
            boolean element = qn >= 1 && qn < 128;
            switch (qn) {
                case 131: case 134: case 138:
                    break;
                case 128: {
                    boolean found = false;
                    int[] list = x.getList();
                    for (int z : list == null ? new int[0] : list) {
                        found |= z == y.getAtno();
                    }
                    if (!found) {
                        return false;
                    }
                    break;
                }
                case 136:
                    if (y.getAtno() != 136 || !String.valueOf(x.getAliasstr()).equals(String.valueOf(y.getAliasstr()))) {
                        return false;
                    }
                    break;
                default:
                    if (qn != y.getAtno()) {
                        return false;
                    }
            }
            if (options.chargeMatching && (element || qn == 128) && x.getCharge() != y.getCharge()) {
                return false;
            }
            if (x.getMassno() != 0 && x.getMassno() != y.getMassno()) {
                return false;
            }
            if (options.queryPropertyMatching) {
                int h = x.getQPropAsInt("H");
                if (h >= 0 && y.getImplicitHcount() + y.getExplicitHcount() != h) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class Bonds extends BondMatcher {
        private final Molecule q;

        Bonds(Molecule q, Molecule t) {
            this.q = q;
        }

        @Override
        public boolean matches(IBond qb, IBond tb) {
            int type = q.getBond(qb.getIndex()).getType();
            boolean qa = qb.isAromatic();
            boolean ta = tb.isAromatic();
            switch (type) {
                case 0: case 8: return true;
                case 5: return !ta && (tb.getOrder() == IBond.Order.SINGLE || tb.getOrder() == IBond.Order.DOUBLE);
                case 6: return ta || tb.getOrder() == IBond.Order.SINGLE;
                case 7: return ta || tb.getOrder() == IBond.Order.DOUBLE;
                default: break;
            }
            if (qa || ta) {
                return qa && ta;
            }
            return qb.getOrder() == tb.getOrder();
        }
    }
}
