// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read through it, for progress reports.
 */
public class MonitorableInputStream extends FilterInputStream {
    private final long size;
    private long position;

    /**
     * @param in the stream to read
     * @param totalSize the expected total size in bytes
     */
    public MonitorableInputStream(InputStream in, int totalSize) {
        super(in);
        this.size = totalSize;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            position++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        position += Math.max(skipped, 0);
        return skipped;
    }

    /** Mark and reset would make the count wrong, so they are not offered. */
    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public synchronized void mark(int readlimit) {
    }

    @Override
    public synchronized void reset() throws IOException {
        throw new IOException("mark/reset not supported");
    }

    /** @return the number of bytes read so far */
    public long getPosition() {
        return position;
    }

    /** @return the expected total size given at construction */
    public long getSize() {
        return size;
    }
}
