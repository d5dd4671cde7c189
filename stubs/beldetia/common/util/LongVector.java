// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

import java.util.Arrays;

/**
 * A growable array of primitive longs.
 */
public class LongVector {
    private long[] data = new long[10];
    private int size;

    public void add(long v) {
        if (size == data.length) {
            data = Arrays.copyOf(data, 2 * data.length);
        }
        data[size++] = v;
    }

    public long get(int idx) {
        if (idx < 0 || idx >= size) {
            throw new ArrayIndexOutOfBoundsException("Index " + idx + ", size " + size);
        }
        return data[idx];
    }

    public long[] toArray() {
        return Arrays.copyOf(data, size);
    }
}
