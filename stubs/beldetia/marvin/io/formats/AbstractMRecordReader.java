// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;

import java.io.IOException;
import java.io.InputStream;

/** Splits a molecule file into records. */
public abstract class AbstractMRecordReader {
    private final InputStream in;
    private final String options;

    protected AbstractMRecordReader(InputStream in, String opts) {
        this.in = in;
        this.options = opts;
    }

    /** @return the next record, null at the end */
    public abstract MRecord nextRecord() throws MRecordParseException, IOException;

    /** Skips a record; null at the end. */
    public abstract MRecord skipRecord() throws MRecordParseException, IOException;

    /** @return the format string the reader was made with */
    public String getOptions() {
        return options;
    }

    public boolean isSeekable() {
        return false;
    }

    /** Goes to the record {@code recordIdx} that starts at byte {@code pos} and line {@code lineCount}. */
    public void seek(long pos, int lineCount, int recordIdx) throws IOException {
        throw new IOException("Cannot seek in this record reader");
    }

    public void close() {
        try {
            in.close();
        } catch (IOException e) {
            // nothing more to do
        }
    }
}
