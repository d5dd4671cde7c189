package beldetia.naming.n2s;

import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.Molecule;
import beldetia.util.DotfileUtil;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Converts names by exact look-up in a name to structure dictionary.
 *
 * <p>There are two kinds of dictionaries: the traditional dictionary of common
 * (trivial) names shipped with the toolkit, and user dictionaries read from a file
 * (the {@code dict=} option, or the default file {@code naming/user-dict.smi} in the
 * user's settings folder).</p>
 *
 * <p>Format of the dictionary files (UTF-8): one entry a line, a structure (SMILES)
 * followed by a tab and a name; further tab-separated columns are synonyms of the
 * same structure. Without a tab the structure ends at the first space.
 * Empty lines and lines starting with {@code #} are ignored. A structure may
 * occur on several lines.</p>
 *
 * <p>The names are stored standardized ({@link Standardize#get(String)}), so
 * {@link #convert(String)} expects a standardized name, as
 * {@link N2S} passes it.</p>
 */
public class Dictionary implements NameConverter {

    private static final Logger log = LoggingUtil.getLogger(Dictionary.class);

    /** Classpath resource of the traditional dictionary. */
    private static final String TRADITIONAL_RESOURCE = "/beldetia/naming/n2s/traditional-dict.smi";

    /** The user dictionary used when no path is given, in the user's settings folder. */
    private static final String DEFAULT_USER_DICT = "naming/user-dict.smi";

    private static Dictionary traditionalDict;

    /** User dictionaries by path. */
    private static final Map<String, Dictionary> userDicts = new HashMap<>();

    /** true for the traditional dictionary, false for user dictionaries */
    private final boolean traditional;

    /** the path of a user dictionary, null for the traditional dictionary */
    private final String path;

    private volatile Data data;

    private final ThreadLocal<Boolean> prefixMode = new ThreadLocal<Boolean>();

    /** The loaded content of a dictionary. */
    private static class Data {
        /** standardized name -> structure */
        final Map<String, String> structures = new HashMap<>(1024);
        /** word prefixes (ending before a space) of the standardized names */
        final Set<String> prefixes = new HashSet<>(1024);
        /** structures in the order of the file, each with its names */
        final Map<String, List<String>> entries = new LinkedHashMap<>(1024);
        /** dictionary SMILES -> names, built on first use */
        Map<String, List<String>> smilesIndex;
    }

    private Dictionary(boolean traditional, String path) {
        this.traditional = traditional;
        this.path = path;
        data = load();
    }

    /**
     * @return the dictionary of traditional (common) names
     */
    public static synchronized Dictionary getTraditionalDict() {
        if (traditionalDict == null) {
            traditionalDict = new Dictionary(true, null);
        }
        return traditionalDict;
    }

    /**
     * @return the default user dictionary ({@code naming/user-dict.smi} in the
     * user's settings folder); empty if that file does not exist
     */
    public static Dictionary getUserDict() {
        return getUserDict(null);
    }

    /**
     * @param path   path of a user dictionary file, null for the default one
     * @return the user dictionary loaded from the path; it is loaded only once
     * (see {@link #reloadDict()}); empty if the file does not exist
     */
    public static Dictionary getUserDict(String path) {
        if (path == null) {
            path = DotfileUtil.getDotFile(DEFAULT_USER_DICT).getPath();
        }
        synchronized (userDicts) {
            Dictionary res = userDicts.get(path);
            if (res == null) {
                res = new Dictionary(false, path);
                userDicts.put(path, res);
            }
            return res;
        }
    }

    /**
     * @param word   a name
     * @return true if the (standardized) word is a name of the traditional dictionary
     */
    public static boolean isTraditionalName(String word) {
        Dictionary dict = getTraditionalDict();
        return dict.containsStandardizedName(word) || dict.containsStandardizedName(Standardize.get(word));
    }

    /**
     * Reads the dictionary again: useful when its file changes while the program runs.
     */
    public void reloadDict() {
        data = load();
    }

    /**
     * @param name   a standardized name
     * @return true if the name is in this dictionary
     */
    public boolean containsStandardizedName(String name) {
        return lookup(name) != null;
    }

    /**
     * @param word   a standardized word or words
     * @return true if a name in this dictionary starts with the word followed by a space
     * (e.g. "acetic" of "acetic acid")
     */
    public boolean isPrefixOfName(String word) {
        Set<String> prefixes = data.prefixes;
        return prefixes.contains(word) || prefixes.contains(word.toLowerCase());
    }

    /**
     * @param smiles   a structure as given by
     * {@link beldetia.marvin.io.formats.name.nameexport.Util#getDictionarySmiles(Molecule)}
     * @return the names of the structure in the order of the dictionary file
     * (the preferred name first), or null if the structure is not in the dictionary
     */
    public List<String> smilesToNames(String smiles) {
        Data d = data;
        synchronized (d) {
            if (d.smilesIndex == null) {
                d.smilesIndex = buildSmilesIndex(d);
            }
        }
        return d.smilesIndex.get(smiles);
    }

    @Override
    public Molecule convert(String name) throws NameFormatException {
        if (traditional && !N2S.getOptions().common) {
            return null;
        }
        String key = lookup(name);
        if (key == null) {
            if (isPrefixMode() && data.prefixes.contains(name)) {
                throw new NamePrefixException(name);
            }
            return null;
        }
        String structure = data.structures.get(key);
        Molecule res;
        try {
            res = MolImporter.importMol(structure, "smiles");
        } catch (IOException e) {
            throw new NameFormatException("Invalid structure for \"" + name + "\" in the " + describe() + ": " + structure, e);
        }
        if (traditional) {
            N2S.getState().common = true;
        } else {
            N2S.getState().custom = true;
        }
        return res;
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode.set(prefixMode);
        return true;
    }

    private boolean isPrefixMode() {
        Boolean res = prefixMode.get();
        return res != null && res;
    }

    /**
     * @return the key under which the name is stored, or null if not found;
     * a capitalized name is also looked up in lower case (and a capitalized
     * name of the file is also stored in lower case), as {@link Standardize}
     * leaves short names unchanged
     */
    private String lookup(String name) {
        Map<String, String> structures = data.structures;
        if (structures.containsKey(name)) {
            return name;
        }
        if (isCapitalized(name)) {
            String lower = name.toLowerCase();
            if (structures.containsKey(lower)) {
                return lower;
            }
        }
        return null;
    }

    /** @return true if only the first letter of the name is an upper case letter */
    private static boolean isCapitalized(String name) {
        if (name.isEmpty() || !Character.isUpperCase(name.charAt(0))) {
            return false;
        }
        for (int i = 1; i < name.length(); i++) {
            if (Character.isUpperCase(name.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    private String describe() {
        return traditional ? "traditional dictionary" : "user dictionary " + path;
    }

    private Data load() {
        Data res = new Data();
        try {
            BufferedReader reader;
            if (traditional) {
                InputStream in = Dictionary.class.getResourceAsStream(TRADITIONAL_RESOURCE);
                if (in == null) {
                    log.log(Level.WARNING, "Missing traditional dictionary: " + TRADITIONAL_RESOURCE);
                    return res;
                }
                reader = new BufferedReader(new InputStreamReader(in, IO.UTF8));
            } else {
                File f = new File(path);
                if (!f.exists()) {
                    return res; // no user dictionary: empty
                }
                reader = IO.bufferedFileReader(f, IO.UTF8);
            }
            int lineNum = 0;
            for (String line : IO.readLines(reader)) {
                lineNum++;
                addLine(res, line, lineNum);
            }
            // short names keep their capital in Standardize: look them up in lower case too
            for (Map.Entry<String, String> entry : new ArrayList<>(res.structures.entrySet())) {
                String key = entry.getKey();
                if (isCapitalized(key) && !res.structures.containsKey(key.toLowerCase())) {
                    res.structures.put(key.toLowerCase(), entry.getValue());
                }
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Cannot read the " + describe(), e);
        }
        return res;
    }

    private void addLine(Data res, String line, int lineNum) {
        if (line.startsWith("\uFEFF")) { // byte order mark
            line = line.substring(1);
        }
        if (line.trim().isEmpty() || line.startsWith("#")) {
            return;
        }
        String[] cols;
        if (line.indexOf('\t') != -1) {
            cols = TextUtils.split(line, '\t');
        } else {
            int space = line.indexOf(' ');
            if (space == -1) {
                log.log(Level.WARNING, "No name in line " + lineNum + " of the " + describe() + ": " + line);
                return;
            }
            cols = new String[] { line.substring(0, space), line.substring(space + 1) };
        }
        String structure = cols[0].trim();
        if (structure.isEmpty()) {
            return;
        }
        for (int i = 1; i < cols.length; i++) {
            String name = cols[i].trim();
            if (name.isEmpty()) {
                continue;
            }
            String key = Standardize.get(name);
            if (res.structures.containsKey(key)) {
                continue; // the first entry wins
            }
            res.structures.put(key, structure);
            List<String> names = res.entries.get(structure);
            if (names == null) {
                names = new ArrayList<>(2);
                res.entries.put(structure, names);
            }
            names.add(name);
            int space = 0;
            while ((space = key.indexOf(' ', space + 1)) != -1) {
                res.prefixes.add(key.substring(0, space));
            }
        }
    }

    private Map<String, List<String>> buildSmilesIndex(Data d) {
        Map<String, List<String>> res = new HashMap<>(d.entries.size() * 2);
        for (Map.Entry<String, List<String>> entry : d.entries.entrySet()) {
            String smiles;
            try {
                Molecule m = MolImporter.importMol(entry.getKey(), "smiles");
                smiles = beldetia.marvin.io.formats.name.nameexport.Util.getDictionarySmiles(m);
            } catch (IOException | RuntimeException e) {
                log.log(Level.WARNING, "Invalid structure in the " + describe() + ": " + entry.getKey(), e);
                continue;
            }
            List<String> names = res.get(smiles);
            if (names == null) {
                names = new ArrayList<>(entry.getValue());
                res.put(smiles, names);
            } else {
                names.addAll(entry.getValue());
            }
        }
        for (Map.Entry<String, List<String>> entry : res.entrySet()) {
            entry.setValue(Collections.unmodifiableList(entry.getValue()));
        }
        return res;
    }
}
