// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

/** Base of the text importers: toString() gives the format name from the class's {@link Format}. */
public abstract class AbstractTextImporter {
    @Override
    public String toString() {
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Format f = c.getAnnotation(Format.class);
            if (f != null) {
                return f.name();
            }
        }
        return "";
    }
}
