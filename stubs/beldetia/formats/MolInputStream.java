// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The input of an import: a buffered stream that counts the bytes read, knows the file path and encoding it came
 * from, and reads lines.
 */
public class MolInputStream extends InputStream {
    private final BufferedInputStream in;
    private final String path;
    private final Charset encoding;
    private long pos;
    private long markPos;

    /**
     * @param path the file the data comes from, or null
     * @param encoding the charset of the text, or null if not known (lines are then read as UTF-8)
     */
    public MolInputStream(InputStream in, String path, Charset encoding) {
        this.in = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in, 65536);
        this.path = path;
        this.encoding = encoding;
    }

    /** @return the path of the input file, or null */
    public String getPath() {
        return path;
    }

    /** @return the encoding of the input, or null if not known */
    public Charset getEncoding() {
        return encoding;
    }

    /** @return the next line without its line end, null at the end of the input */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        int b;
        while ((b = read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        int len = bytes.length;
        if (len > 0 && bytes[len - 1] == '\r') {
            len--;
        }
        return new String(bytes, 0, len, encoding != null ? encoding : StandardCharsets.UTF_8);
    }

    /** @return the number of bytes read so far */
    long getPosition() {
        return pos;
    }

    /** @return up to {@code max} bytes from the current position, which are not consumed */
    byte[] peek(int max) throws IOException {
        in.mark(max + 1);
        byte[] buf = new byte[max];
        int n = 0;
        int r;
        while (n < max && (r = in.read(buf, n, max - n)) > 0) {
            n += r;
        }
        in.reset();
        byte[] res = new byte[n];
        System.arraycopy(buf, 0, res, 0, n);
        return res;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b != -1) {
            pos++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            pos += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long s = in.skip(n);
        pos += s;
        return s;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        in.mark(readlimit);
        markPos = pos;
    }

    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        pos = markPos;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
