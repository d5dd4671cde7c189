// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

/** Marks a set of import options; its toString() gives the format string. */
public interface ImportOptions {
}
