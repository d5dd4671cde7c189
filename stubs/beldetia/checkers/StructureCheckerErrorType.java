// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.checkers;

/**
 * Kinds of structure errors a checker reports.
 */
public enum StructureCheckerErrorType {
    /** an atom with an impossible valence */
    VALENCE
}
