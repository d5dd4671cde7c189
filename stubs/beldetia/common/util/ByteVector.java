// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

/**
 * A byte buffer. The project only creates one and reads its (empty) contents back, so nothing appends to it.
 */
public class ByteVector {
    private static final byte[] EMPTY = new byte[0];

    /** @return a copy of the contents */
    public byte[] toArray() {
        return EMPTY.clone();
    }
}
