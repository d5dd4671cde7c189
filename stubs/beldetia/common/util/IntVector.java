// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.List;

/**
 * A growable array of primitive ints.
 */
public class IntVector implements Cloneable {
    private int[] data;
    private int size;

    public IntVector() {
        this(10);
    }

    public IntVector(int capacity) {
        data = new int[Math.max(capacity, 1)];
    }

    /** Creates a vector holding a copy of the given values. */
    public IntVector(int[] values) {
        data = Arrays.copyOf(values, Math.max(values.length, 1));
        size = values.length;
    }

    private void ensureCapacity(int n) {
        if (n > data.length) {
            data = Arrays.copyOf(data, Math.max(n, 2 * data.length));
        }
    }

    private void checkIndex(int idx) {
        if (idx < 0 || idx >= size) {
            throw new ArrayIndexOutOfBoundsException("Index " + idx + ", size " + size);
        }
    }

    public void add(int v) {
        ensureCapacity(size + 1);
        data[size++] = v;
    }

    /** Inserts v at idx, shifting the following elements up. */
    public void add(int idx, int v) {
        if (idx < 0 || idx > size) {
            throw new ArrayIndexOutOfBoundsException("Index " + idx + ", size " + size);
        }
        ensureCapacity(size + 1);
        System.arraycopy(data, idx, data, idx + 1, size - idx);
        data[idx] = v;
        size++;
    }

    public void addAll(IntVector v) {
        ensureCapacity(size + v.size);
        System.arraycopy(v.data, 0, data, size, v.size);
        size += v.size;
    }

    public int get(int idx) {
        checkIndex(idx);
        return data[idx];
    }

    public void set(int idx, int v) {
        checkIndex(idx);
        data[idx] = v;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        size = 0;
    }

    /** @return the first index of v, or -1 */
    public int indexOf(int v) {
        return indexOf(v, 0);
    }

    /** @return the first index of v at or after from, or -1 */
    public int indexOf(int v, int from) {
        for (int i = Math.max(from, 0); i < size; i++) {
            if (data[i] == v) {
                return i;
            }
        }
        return -1;
    }

    /** @return how many times v occurs */
    public int count(int v) {
        int n = 0;
        for (int i = 0; i < size; i++) {
            if (data[i] == v) {
                n++;
            }
        }
        return n;
    }

    public int firstElement() {
        checkIndex(0);
        return data[0];
    }

    /** Removes the element at idx and returns it. */
    public int remove(int idx) {
        checkIndex(idx);
        int v = data[idx];
        System.arraycopy(data, idx + 1, data, idx, size - idx - 1);
        size--;
        return v;
    }

    /** Removes the last element and returns it. */
    public int removeLast() {
        return remove(size - 1);
    }

    public void reverse() {
        for (int i = 0, j = size - 1; i < j; i++, j--) {
            int t = data[i];
            data[i] = data[j];
            data[j] = t;
        }
    }

    /** Sorts the elements in ascending order. */
    public void sort() {
        Arrays.sort(data, 0, size);
    }

    public int[] toArray() {
        return Arrays.copyOf(data, size);
    }

    @Override
    public IntVector clone() {
        try {
            IntVector res = (IntVector) super.clone();
            res.data = data.clone();
            return res;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** A read-only live view of the elements. */
    public List<Integer> asUnmodifiableList() {
        return new AbstractList<Integer>() {
            @Override
            public Integer get(int index) {
                return IntVector.this.get(index);
            }

            @Override
            public int size() {
                return size;
            }
        };
    }

    @Override
    public String toString() {
        return Arrays.toString(toArray());
    }
}
