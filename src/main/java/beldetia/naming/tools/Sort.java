package beldetia.naming.tools;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.PositionedInputStream;
import beldetia.marvin.io.SeekableInputStream;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Sort molecules from a molfile -based SDfile based on (some) evaluation
 * criterion.
 *
 * Default evaluation function is length of long name of molecule.  The
 * class is also tuned to handle sorting based on the <code>field_0</code> 
 * and <code>field_1</code> properties, used for ordering molecules based
 * on their (finer) positions of difference in their names (transformations
 * of structures).
 *
 *
 */
public class Sort {

    /**
     * Argument 0 is the input file. Argument 1 is the output file, and "-" or no argument means
     * standard output.
     */
    public static void main(String[] args) {
        String inputFilename = args[0];
        String outputFilename = args.length > 1 ? args[1] : "-";

        Sort sort = new Sort();

        // Sort
        try {
            // The input must be seekable because output re-reads every record from its byte offset
            // instead of keeping the molecules in memory.
            SeekableInputStream input = new SeekableInputStream(new File(inputFilename));
            sort.load(input);
        } catch (IOException e) {
            System.out.println("Could not read input file " + inputFilename + ": " + e);
            System.exit(1);
        }

        // Output
        try {
            OutputStream output;
            if ("-".equals(outputFilename))
                output = System.out;
            else
                output = new FileOutputStream(outputFilename);
            sort.output(output);
            output.close();
        } catch (IOException e) {
            System.out.println("Could not write to output file " + outputFilename + ": " + e);
            System.exit(1);
        }
    }

    ArrayList<MoleculeValue> molecules = new ArrayList<MoleculeValue>();
    private PositionedInputStream in;

    private static class MoleculeValue implements Comparable<MoleculeValue> {

        long position; // In bytes
        int length; // In bytes
        long value;

        MoleculeValue(long position, int length, long value) {
            this.position = position;
            this.length = length;
            this.value = value;
        }

        /**
         * An explicit comparison avoids the overflow that subtracting two longs into an int would
         * risk.
         */
        public int compareTo(MoleculeValue that) {
            if (this.value < that.value) {
                return -1;
            } else if (this.value > that.value) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    MolImporter importer;

    public void load(InputStream input) throws IOException {
        in = new PositionedInputStream(input);

        importer = new MolImporter(in);
        Molecule m;
        // A record is assumed to run from the previous molecule's end position to this one's, with
        // the first starting at 0. End positions 120 and 300 give records at 0 of length 120 and
        // at 120 of length 180.
        long startPos = 0;
        long endPos;
        while ((m = importer.read()) != null) {
            endPos = m.getEndPosition();
            int length = (int) (endPos - startPos);
            long value = evaluate(m);
            molecules.add(new MoleculeValue(startPos, length, value));
            startPos = endPos;
        }
        // Collections.sort is stable, so records with equal values keep their file order.
        Collections.sort(molecules);
    }

    public void output(OutputStream output) throws IOException {
        for (MoleculeValue mv : molecules) {
            in.seek(mv.position, 0);
            byte[] data = new byte[mv.length];
            in.read(data);
            output.write(data);
        }
    }

    /** Override this for other evaluation functions */
    public long evaluate(Molecule m) {
        return evaluateNameLength(m);
    }

    /** Evaluates to the length of the existing name in the molecule */
    private long evaluateNameLength(Molecule m) {
        return m.getName().length();
    }

    /** Evaluates to the length of the re-generated long name*/
    private long evaluateGeneratedNameLength(Molecule m) {
        long len;
        try {
            len = m.exportToFormat("name").length();
        } catch (IOException e) {
            // Molecules that cannot be named sort after every named one.
            len = Integer.MAX_VALUE;
        }
        return len;
    }

    public long evaluateAtomCount(Molecule m) {
        return m.getAtomCount();
    }

    /**
     * Compares the field_0 and field_1 properties of the molecule.
     */
    public long evaluateLevenshteinDistance(Molecule m) {
        String name1 = m.getProperty("field_0");
        String name2 = m.getProperty("field_1");
        long dist = Util.levenshteinDistance(name1, name2);
        return dist;
    }

}
