// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.calculations.clean;

import beldetia.struc.CdkBridge;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.layout.StructureDiagramGenerator;

import javax.vecmath.Point2d;

/**
 * Computes 2D coordinates with CDK's structure diagram generator. The atoms keep their identity; wedges are
 * set again so that they express the same stereo configuration.
 */
public final class Cleaner {
    private Cleaner() {
    }

    /** Lays out the molecule in 2D (any positive dim gives 2D); opts is ignored. */
    public static void clean(MoleculeGraph m, int dim, String opts) {
        if (dim <= 0) {
            return;
        }
        IAtomContainer ac = null;
        boolean laidOut;
        try {
            ac = CdkBridge.toCdk(m);
            new StructureDiagramGenerator().generateCoordinates(ac);
            laidOut = true;
        } catch (CDKException | RuntimeException e) {
            laidOut = false;
        }
        if (!laidOut && m.getDim() > 0) {
            return; // keep the old coordinates and wedges
        }
        int n = m.getAtomCount();
        for (int i = 0; i < n; i++) {
            Point2d p = laidOut ? ac.getAtom(i).getPoint2d() : null;
            if (p == null) {
                // fallback: atoms on a circle
                double a = 2 * Math.PI * i / Math.max(1, n);
                p = new Point2d(n * 0.25 * Math.cos(a), n * 0.25 * Math.sin(a));
            }
            m.getAtom(i).setXY(p.x, p.y);
        }
        for (int j = 0; j < m.getBondCount(); j++) {
            MolBond b = m.getBond(j);
            b.setFlags(0, 0x30);
            int i1 = m.indexOf(b.getAtom1());
            int i2 = m.indexOf(b.getAtom2());
            if (!laidOut || i1 < 0 || i2 < 0) {
                continue;
            }
            IBond cb = ac.getBond(ac.getAtom(i1), ac.getAtom(i2));
            if (cb == null || cb.getStereo() == null) {
                continue;
            }
            IAtom narrow;
            int wedge;
            switch (cb.getStereo()) {
                case UP: narrow = cb.getBegin(); wedge = 16; break;
                case DOWN: narrow = cb.getBegin(); wedge = 32; break;
                case UP_INVERTED: narrow = cb.getEnd(); wedge = 16; break;
                case DOWN_INVERTED: narrow = cb.getEnd(); wedge = 32; break;
                default: continue;
            }
            if (ac.indexOf(narrow) != i1) {
                b.swap();
            }
            b.setFlags(wedge, 0x30);
        }
        m.setDim(2);
    }
}
