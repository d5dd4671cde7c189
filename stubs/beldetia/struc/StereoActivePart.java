// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

/**
 * One atom taking part in a stereo descriptor.
 */
public class StereoActivePart {
    private final int atom;

    public StereoActivePart(int atomIndex) {
        atom = atomIndex;
    }

    /** The index of the atom in the molecule. */
    public int getStereoActiveAtom() {
        return atom;
    }
}
