// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc.sgroup;

/**
 * A group that can be shown contracted (as one atom) or expanded.
 */
public interface Expandable {
    /** Contracts the group; true if something changed. */
    boolean contract(int options);
}
