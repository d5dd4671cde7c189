/*
 * Prints each record of a text file, gzipped or plain, whose records end with "$$$$" lines, when
 * one of its lines fully matches a regular expression or its 1-based position equals the -n
 * number. The last argument is the file; any other argument is the regular expression, and if
 * several are given the last one is used.
 */
package beldetia.marvin.io.formats.name.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.regex.Pattern;

public class GrepSDF {
    public static void main(String[] args) throws IOException {
        new GrepSDF(args);
    }
    String filename;
    GrepSDF(String[] args) throws IOException {
        parseCommandLine(args);
        BufferedReader in;
        in = new BufferedReader(FileTools.reader(filename));
        StringBuilder currentStructure = new StringBuilder();
        boolean matched = false;
        int numStructure = 0;
        // The "$$$$" seed runs the delimiter branch first, which clears the buffer and numbers the
        // first record as 1.
        String line = "$$$$";
        OUTER: while (true) {
            if (line != null) {
                // Appending before the delimiter check keeps each record's closing "$$$$" line in
                // its own printed text.
                currentStructure.append(line).append('\n');
            }
            if (line == null || line.equals("$$$$")) {
                if (matched) {
                    System.out.print(currentStructure);
                }
                // At end of input, a final record with no closing "$$$$" is still printed if it
                // matched.
                if (line == null) {
                    break OUTER;
                }
                currentStructure.setLength(0);
                matched = false;
                numStructure++;
                if (numStructure == number) {
                    matched = true;
                }
            } else {
                if (pattern != null) {
                    // matches() needs the whole line to fit the pattern, not just part of it.
                    if (pattern.matcher(line).matches()) {
                        matched = true;
                    }
                }
            }
            line = in.readLine();
        }
    }

    Pattern pattern = null;
    int number = -1;
    
    private void parseCommandLine(String[] args) {
        filename = args[args.length - 1];
        
        String regex;
        for (int c = 0; c < args.length - 1; c++) {
            String arg = args[c];
            if (arg.equals("-n") || arg.equals("-num") || arg.equals("--num")) {
                arg = args[++c];
                number = Integer.parseInt(arg);
            } else {
                regex = arg;
                pattern = Pattern.compile(regex);
            }
        }
    }
}
