// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.io.IOException;
import java.io.Writer;

/** Exports objects to text. */
public interface TextExporter<T> {
    String exportToString(T item) throws IOException;

    CloseableWriter<T> createWriter(Writer out) throws IOException;
}
