// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

/** Marks an importer of objects from text. */
public interface TextImporter<T> {
}
