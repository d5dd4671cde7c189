/*
 * Reads a text file line by line, imports each line as a chemical name, and writes that line, a
 * tab and the structure in the requested format to the output file. A line that fails to import or
 * convert gets the exception's text after the tab instead, so the run continues and the output
 * keeps one line per input line.
 */
package beldetia.naming;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Generic util for chem text to structural format replacement.
 *
 */
public class NameToStruct {

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("java beldetia.naming.NameToStruct -smiles input.txt output.txt");
            System.exit(1);
        }
        String format = args[0];
        // A leading dash is dropped, so "-smiles" and "smiles" both select the same output format.
        if (format.startsWith("-")) {
            format = format.substring(1);
        }
        String inName = args[1];
        String outName = args[2];
        BufferedReader in = new BufferedReader(new FileReader(inName));
        BufferedWriter out = new BufferedWriter(new FileWriter(outName));
        String line;
        while ((line = in.readLine()) != null) {
            try {
                Molecule m = MolImporter.importMol(line, "name");
                String smiles = m.toFormat(format);
                out.append(line + "\t" + smiles + newline);
            } catch (Exception e) {
                out.append(line + "\t" + e + newline);
            }
        }
        in.close();
        out.close();
    }
    /**
     * Platform line separator written after each output line.
     */
    final static String newline = System.getProperty("line.separator");
}
