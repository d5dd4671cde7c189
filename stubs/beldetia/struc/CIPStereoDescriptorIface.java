// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

/**
 * A CIP stereo descriptor of a centre, a double bond or an axis.
 */
public interface CIPStereoDescriptorIface {

    /** The kind of stereo unit. */
    enum CIPType {
        TETRAHEDRAL, CISTRANS, ATROP
    }

    /** A descriptor value; the nested enums are the possible values. */
    interface CIPValue {
        enum TetrahedralStereoIUPACValue implements CIPValue {
            R, S
        }

        enum CisTransStereoIUPACValue implements CIPValue {
            Z, E
        }

        enum AtropStereoIUPACValue implements CIPValue {
            M, P
        }
    }

    CIPType getType();

    CIPValue getStereoValue();

    /** The atoms of the unit: the centre, or the two atoms of the double bond. */
    StereoActivePart[] getStereoActiveParts();
}
