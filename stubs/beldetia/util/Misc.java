// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.util;

/**
 * Small helpers.
 */
public final class Misc {
    private Misc() {
    }

    /** Null-safe equals: two nulls are equal. */
    public static boolean isEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
