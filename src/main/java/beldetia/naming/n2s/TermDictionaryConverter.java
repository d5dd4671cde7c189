package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Converts words and regular compound names using
 * dictionaries with case sensitive(!) mapping.
 * It uses a cache to avoid unnecessary reloading in case of batch conversions.
 *
 */
public class TermDictionaryConverter implements NameConverter {
    
    /** Only one cache value can be accessed by the {@link #get(java.lang.String)}
     * method. */
    private static TermDictionaryConverter cache;
    
    private String path;
    private Map<String, String> terms;
    private Set<String> prefixes;
    
    /**
     * Returns an instance of the dictionary loaded from the given
     * path. Keeps the reference to this instance in a cache property.
     * If a dictionary with the same path was loaded last time, a
     * cached reference to this converter is returned.
     *
     * @param termDictionaryPath   path of an existing file
     * @return   a dictionary instance
     * @exception NullPointerException   if path is {@code null}.
     */
    public static TermDictionaryConverter get(String termDictionaryPath) {
        if (termDictionaryPath == null) {
            throw new NullPointerException();
        }
        // Single-entry cache keyed by the exact path string. Asking for another path replaces it,
        // so alternating between two paths reloads each time.
        if (cache != null && termDictionaryPath.equals(cache.path)) {
            return cache;
        } else {
            return cache = new TermDictionaryConverter(termDictionaryPath);
        }
    }
    
    private TermDictionaryConverter(String termDictionaryPath) {
        this.path = termDictionaryPath;
        try {
            terms = load(path);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * The string may list several files separated by ';'. They fill one map, and a later file's
     * entry replaces an earlier one with the same standardized term.
     */
    private Map<String, String> load(String paths) throws IOException {
        Map<String, String> res = new HashMap<>(1024);
        prefixes = new HashSet<>(1024);
        for (String path : TextUtils.split(paths, ';')) {
            load(path, res);
        }
        return res;
    }
    
    private void load(String path, Map<String, String> res) throws IOException {
        File f = new File(path);
        for (String line : IO.readLines(f)) {
            String[] cols = TextUtils.split(line, '\t');
            String value, term;
            // A line without a tab is both term and value. With tabs, the first column is the
            // term, the second the value, and further columns are ignored.
            if (cols.length == 1) { // only one
                value = line;
                term = line;
            } else {
                term = cols[0];
                value = cols[1];
            }
            // Only the key is standardized, so lookups in convert must use standardized names; the
            // value is kept as written.
            term = Standardize.get(term);
            res.put(term, value);
            // Records every leading word sequence, so "a b c" adds "a" and "a b". The search
            // starts at index 1, which suffices since the standardized term is trimmed.
            int space = 0;
            while ((space = term.indexOf(' ', space + 1)) != -1) {
                prefixes.add(term.substring(0, space));
            }
        }
    }
    
    public Molecule convert(String name) throws NameFormatException {
        // Exact, case-sensitive lookup of the name as given.
        String mappedName = terms.get(name);
        if (mappedName == null) {
            // A name that only begins a longer term raises NamePrefixException instead of
            // returning null.
            if (prefixes.contains(name)) {
                throw new NamePrefixException(name);
            }
            return null;
        }
        Molecule res = makeTermMol(mappedName);
        // The dictionary value is stored when it differs from the queried name.
        if (!mappedName.equals(name)) {
            res.setProperty("match", mappedName);
        }
        return res;
    }
    
    /**
     * The result has no atoms, only the name and type "term".
     */
    public static Molecule makeTermMol(String name) {
        Molecule res = new Molecule();
        res.setName(name);
        res.setProperty("type", "term");
        return res;
    }
    
    /**
     * Prefix mode has no effect here.
     */
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

}
