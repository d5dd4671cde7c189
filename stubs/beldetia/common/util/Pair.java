// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

/**
 * An immutable pair of values.
 */
public class Pair<A, B> {
    private final A left;
    private final B right;

    public Pair(A left, B right) {
        this.left = left;
        this.right = right;
    }

    public A getLeft() {
        return left;
    }

    public B getRight() {
        return right;
    }
}
