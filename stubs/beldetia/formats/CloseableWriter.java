// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.io.Closeable;
import java.io.IOException;

/** Writes objects one after the other to an underlying output. */
public interface CloseableWriter<T> extends Closeable {
    void write(T item) throws IOException;
}
