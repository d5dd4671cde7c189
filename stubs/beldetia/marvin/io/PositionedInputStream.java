// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * An input stream that knows its byte position and can seek back and forth.
 * Over a {@link SeekableInputStream} it seeks in the file; over any other stream it keeps every byte read so far
 * in memory. Positions count from where the wrapped stream stood when it was wrapped.
 */
public class PositionedInputStream extends InputStream {
    private final InputStream in;
    private final SeekableInputStream seekable; // null: use the cache
    private final long origin; // start offset in the seekable file
    private byte[] cache;
    private int cached;
    private boolean eof;
    private long pos;

    public PositionedInputStream(InputStream in) {
        this.in = in;
        if (in instanceof SeekableInputStream) {
            seekable = (SeekableInputStream) in;
            origin = seekable.getFilePointer();
        } else {
            seekable = null;
            origin = 0;
            cache = new byte[8192];
        }
    }

    /** Reads from the wrapped stream into the cache until it holds at least upTo bytes or the stream ends. */
    private void fillTo(long upTo) throws IOException {
        while (!eof && cached < upTo) {
            if (cached == cache.length) {
                if (cache.length == Integer.MAX_VALUE - 8) {
                    throw new IOException("Stream too long to cache");
                }
                cache = Arrays.copyOf(cache, (int) Math.min(2L * cache.length, Integer.MAX_VALUE - 8));
            }
            int n = in.read(cache, cached, cache.length - cached);
            if (n < 0) {
                eof = true;
            } else {
                cached += n;
            }
        }
    }

    @Override
    public int read() throws IOException {
        if (seekable != null) {
            int b = seekable.read();
            if (b >= 0) {
                pos++;
            }
            return b;
        }
        fillTo(pos + 1);
        if (pos >= cached) {
            return -1;
        }
        return cache[(int) pos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (seekable != null) {
            int n = seekable.read(b, off, len);
            if (n > 0) {
                pos += n;
            }
            return n;
        }
        if (pos >= cached) {
            fillTo(pos + len);
            if (pos >= cached) {
                return -1;
            }
        }
        int n = (int) Math.min(len, cached - pos);
        System.arraycopy(cache, (int) pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        if (seekable != null) {
            return seekable.available();
        }
        return (int) Math.max(0, cached - pos) + (eof ? 0 : in.available());
    }

    /** @return the position of the next byte to be read */
    public long getFilePointer() {
        return pos;
    }

    /** @return the total length in bytes (a non-seekable stream is read to its end for this) */
    public long length() throws IOException {
        if (seekable != null) {
            return seekable.length() - origin;
        }
        fillTo(Long.MAX_VALUE);
        return cached;
    }

    /**
     * Moves the position.
     * @param offset the byte offset
     * @param whence what the offset counts from: 0 the start, 1 the current position, 2 the end
     */
    public void seek(long offset, int whence) throws IOException {
        long to;
        switch (whence) {
        case 0:
            to = offset;
            break;
        case 1:
            to = pos + offset;
            break;
        case 2:
            to = length() + offset;
            break;
        default:
            throw new IllegalArgumentException("Bad seek origin " + whence);
        }
        if (to < 0) {
            throw new IOException("Negative seek position " + to);
        }
        if (seekable != null) {
            seekable.seek(origin + to);
        } else {
            fillTo(to);
        }
        pos = to;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
