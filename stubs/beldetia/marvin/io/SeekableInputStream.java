// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * A buffered input stream over a file that can jump to any byte position.
 * {@link PositionedInputStream} seeks through it without holding the file's bytes in memory.
 */
public class SeekableInputStream extends InputStream {
    private final RandomAccessFile file;
    private final byte[] buf = new byte[8192];
    private long bufStart; // file offset of buf[0]
    private int bufLen;
    private int bufPos;

    public SeekableInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    /** Refills the buffer at the current position; returns false at the end of the file. */
    private boolean fill() throws IOException {
        bufStart += bufPos;
        bufPos = 0;
        file.seek(bufStart);
        int n = file.read(buf);
        bufLen = Math.max(n, 0);
        return n > 0;
    }

    @Override
    public int read() throws IOException {
        if (bufPos >= bufLen && !fill()) {
            return -1;
        }
        return buf[bufPos++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int done = 0; // fills b until len bytes are read or the file ends
        while (done < len && (bufPos < bufLen || fill())) {
            int n = Math.min(len - done, bufLen - bufPos);
            System.arraycopy(buf, bufPos, b, off + done, n);
            bufPos += n;
            done += n;
        }
        return done > 0 ? done : -1;
    }

    @Override
    public long skip(long n) throws IOException {
        long pos = getFilePointer();
        long to = Math.min(pos + Math.max(n, 0), length());
        seek(to);
        return to - pos;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, length() - getFilePointer());
    }

    /** @return the offset of the next byte to be read */
    public long getFilePointer() {
        return bufStart + bufPos;
    }

    /** @return the file length in bytes */
    public long length() throws IOException {
        return file.length();
    }

    /** Moves to the given byte offset from the start of the file. */
    public void seek(long pos) throws IOException {
        if (pos < 0) {
            throw new IOException("Negative seek position " + pos);
        }
        if (pos >= bufStart && pos <= bufStart + bufLen) {
            bufPos = (int) (pos - bufStart);
        } else {
            bufStart = pos;
            bufPos = 0;
            bufLen = 0;
        }
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
