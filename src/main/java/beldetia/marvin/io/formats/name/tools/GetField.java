/*
 * Prints one field per line from a line-oriented text file or standard input, or else the name or
 * a named property of each structure that MolImporter reads from any file not ending in "smi". The
 * field is chosen by zero-based index or by a header name. A header name is looked up in the first
 * line, and that line is then skipped. Names taken from structures are split at newlines, and
 * empty, "(none)" and automatically generated entries are dropped.
 */
package beldetia.marvin.io.formats.name.tools;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class GetField {
    public static void main(String[] args) throws IOException {
        String fieldName = null;
        int field = 1;
        String filename = null;

        for (int i = 0; i < args.length; i++) {
            // Interning lets the identity comparison with the literal "-f" below work as string
            // equality.
            String arg = args[i].intern();
            if (arg == "-f") {
                fieldName = args[++i];
            } else if (arg.startsWith("-")) {
                try {
                    // An option such as "-3" selects the field by zero-based index; without one,
                    // field 1 (the second field) is printed.
                    field = Integer.parseInt(arg.substring(1));
                } catch (NumberFormatException e) {
                    System.err.println("Unknown option: " + arg);
                    System.exit(1);
                }
            } else {
                if (filename == null) {
                    filename = arg;
                } else {
                    System.err.println("I support only one file argument for now");
                    System.exit(1);
                }
            }
        }

        final InputStream rawIn;
        if (filename == null) {
            rawIn = System.in;
        } else if (!filename.endsWith("smi")) {
            // then let MolImporter deal with the file and the field option is not relevant
            processWithMolImporter(filename, fieldName);
            return;
        } else {
            rawIn = new FileInputStream(filename);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(rawIn));
        String line;
        while ((line = in.readLine()) != null) {
            // Only the first line is used as a header, and only when -f was given; without -f the
            // first line is printed like any other.
            if (fieldName != null) {
                field = findField(fieldName, line);
                fieldName = null;
                continue;
            }
            String value = get(line, field);
            // Lines where the field is absent (null) or empty produce no output.
            if (value != null && value.length() > 0) {
                System.out.println(value);
            }
        }
    }

    private static void processWithMolImporter(String filename, String fieldName) throws IOException {
        MolImporter imp = new MolImporter(filename);
        Molecule m;
        while ((m = imp.read()) != null) {
            printNames(getName(m, fieldName));
        }
    }
    
    private static String getName(Molecule m, String fieldName) {
        if (fieldName == null) {
            return m.getName();
        } else {
            return m.getProperty(fieldName);
        }
    }
    
    private static void printNames(String names) {
        if (names != null && !names.equals("")) {
            for (String name: splitNames(names)) {
                System.out.println(name);
            }
        }
    }
    
    private static int findField(String fieldName, String line) {
        // The scan stops at the first index where get returns null, which is one past the last
        // field, so an unknown header name ends in the exception below.
        for (int field = 0; field < 1000; field++) {
            String f = get(line, field);
            if (f == null) {
                break;
            } else if (fieldName.equals(f)) {
                return field;
            }
        }
        throw new RuntimeException("Could not find field '" + fieldName +"'.\n" +
            "Header line: '" + line + "'");
    }

    /**
     * Returns the field at the given zero-based index, or null when the line has fewer fields. A
     * field in double quotes ends at the next quote, with no escaping, and exactly one whitespace
     * character must follow it; an unquoted field ends at a tab. For example, get("\"a b\" c", 1)
     * strips "\"a b\"", drops the space, and returns get("c", 0), which is "c".
     */
    static String get(String line, int field) {
        if (line.startsWith("\"")) {
            int end = line.indexOf('\"', 1);
            if (end == -1) {
                throw new RuntimeException("Missing closing quote: " + line);
            }
            if (field == 0) {
                return line.substring(1, end);
            } else {
                String after = line.substring(end + 1);
                if (after.equals("")) {
                    return null;
                } else if (Character.isWhitespace(after.charAt(0))) {
                    return get(after.substring(1), field - 1);
                } else {
                    throw new RuntimeException("Could not parse field in line '" + line + "'");
                }
            }
        } else {
            int tab = line.indexOf('\t');
            if (tab != -1) {
                if (field == 0) {
                    return line.substring(0, tab);
                } else {
                    return get(line.substring(tab + 1), field - 1);
                }
            } else {
                if (field == 0) {
                    return line;
                } else {
                    return null;
                }
            }
        }
    }
    
    /**
     * Splits a newline-separated name list and drops ignored entries; a null list gives an empty
     * array, and the array from split is returned unchanged when nothing was dropped.
     */
    public static String[] splitNames(String nameList) {
        if (nameList == null) {
            return new String[0];
        }
        
        String[] names = nameList.split("\n");
        ArrayList<String> kept = new ArrayList<String>(names.length);
        for (String name: names) {
            if (!ignoreName(name)) {
                kept.add(name);
            }
        }
        
        if (kept.size() == names.length) {
            return names;
        } else {
            return (String[]) kept.toArray(new String[kept.size()]);
        }
    }

    private static boolean ignoreName(String name) {
        if (name.equals("")) {
            return true;
        }
        if (name.equals("(none)")) {
            return true;
        }
        if (name.startsWith("WLN:") || name.startsWith("NCI-")) {
            // these automatically generated names are not interesting here
            return true;
        }
        return false;
    }
}
