// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.core.calculations.valencecheck;

/**
 * Options of the valence check. The project only passes (false, false), which asks for the plain check;
 * this stand-in has no other variant, so the flags are not kept.
 */
public class ValenceCheckOptions {
    /** Both flags false: the plain valence check. */
    public ValenceCheckOptions(boolean first, boolean second) {
    }
}
