// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/** One record of a molecule file: its place in the file, its name, properties and text. */
public class MRecord {
    private final String molString;

    public MRecord(long start, long end, int lineCount, String name, MPropertyContainer props, String molString) {
        this.molString = molString;
    }

    /** @return the text of the molecule in this record */
    public String getMolString() {
        return molString;
    }
}
