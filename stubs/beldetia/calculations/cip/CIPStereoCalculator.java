// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.calculations.cip;

import beldetia.struc.CIPStereoDescriptorIface;
import beldetia.struc.CdkBridge;
import beldetia.struc.Molecule;
import beldetia.struc.StereoActivePart;

import org.openscience.cdk.geometry.cip.CIPTool;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IDoubleBondStereochemistry;
import org.openscience.cdk.interfaces.IStereoElement;
import org.openscience.cdk.interfaces.ITetrahedralChirality;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * CIP descriptors (R/S of centres, E/Z of double bonds) from CDK's CIP rules 1 and 2. Atropisomers (M/P) are
 * not recognised.
 */
public final class CIPStereoCalculator {
    private CIPStereoCalculator() {
    }

    /** The descriptors of the defined stereo units of the molecule. */
    public static Collection<CIPStereoDescriptorIface> calculateCIPStereoDescriptors(Molecule m, boolean all) {
        IAtomContainer ac = CdkBridge.toCdk(m);
        List<CIPStereoDescriptorIface> res = new ArrayList<>();
        for (IStereoElement<?, ?> se : ac.stereoElements()) {
            try {
                if (se instanceof ITetrahedralChirality) {
                    ITetrahedralChirality tc = (ITetrahedralChirality) se;
                    CIPTool.CIP_CHIRALITY c = CIPTool.getCIPChirality(ac, tc);
                    CIPStereoDescriptorIface.CIPValue v = c == CIPTool.CIP_CHIRALITY.R
                        ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.R
                        : c == CIPTool.CIP_CHIRALITY.S ? CIPStereoDescriptorIface.CIPValue.TetrahedralStereoIUPACValue.S
                        : null;
                    if (v != null) {
                        res.add(new Descriptor(CIPStereoDescriptorIface.CIPType.TETRAHEDRAL, v,
                            ac.indexOf(tc.getChiralAtom())));
                    }
                } else if (se instanceof IDoubleBondStereochemistry) {
                    IDoubleBondStereochemistry db = (IDoubleBondStereochemistry) se;
                    CIPTool.CIP_CHIRALITY c = CIPTool.getCIPChirality(ac, db);
                    CIPStereoDescriptorIface.CIPValue v = c == CIPTool.CIP_CHIRALITY.E
                        ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.E
                        : c == CIPTool.CIP_CHIRALITY.Z ? CIPStereoDescriptorIface.CIPValue.CisTransStereoIUPACValue.Z
                        : null;
                    if (v != null) {
                        res.add(new Descriptor(CIPStereoDescriptorIface.CIPType.CISTRANS, v,
                            ac.indexOf(db.getStereoBond().getBegin()), ac.indexOf(db.getStereoBond().getEnd())));
                    }
                }
            } catch (RuntimeException e) {
                // unlabelled unit
            }
        }
        return res;
    }

    private static final class Descriptor implements CIPStereoDescriptorIface {
        private final CIPType type;
        private final CIPValue value;
        private final StereoActivePart[] parts;

        Descriptor(CIPType type, CIPValue value, int... atoms) {
            this.type = type;
            this.value = value;
            parts = new StereoActivePart[atoms.length];
            for (int i = 0; i < atoms.length; i++) {
                parts[i] = new StereoActivePart(atoms[i]);
            }
        }

        @Override
        public CIPType getType() {
            return type;
        }

        @Override
        public CIPValue getStereoValue() {
            return value;
        }

        @Override
        public StereoActivePart[] getStereoActiveParts() {
            return parts.clone();
        }
    }
}
