package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;
import beldetia.util.IO;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Rejects the names listed in exclude files (option {@code exclude=}).
 * A listed name is reported as a filtered case, which stops the conversion;
 * other names are left to the next converters.
 *
 * <p>Files: one name a line (further tab-separated columns are ignored), empty lines
 * and lines starting with {@code #} are skipped; {@code .gz} and {@code .xz} files
 * are unpacked. Several files are separated by {@code ;}.</p>
 *
 * It uses a cache to avoid unnecessary reloading in case of batch conversions.
 */
public class ExcludeListConverter implements NameConverter {

    /** Only one cache value can be accessed by the {@link #get(java.lang.String)}
     * method. */
    private static ExcludeListConverter cache;

    private String paths;
    private Set<String> excluded;

    /**
     * Returns an instance loaded from the given paths. Keeps the reference to
     * this instance in a cache property. If a list with the same paths was loaded
     * last time, a cached reference to this converter is returned.
     *
     * @param paths   paths of existing files, separated by {@code ;}
     * @return   a converter instance
     * @exception NullPointerException   if paths is {@code null}.
     */
    public static synchronized NameConverter get(String paths) {
        if (paths == null) {
            throw new NullPointerException();
        }
        if (cache != null && paths.equals(cache.paths)) {
            return cache;
        } else {
            return cache = new ExcludeListConverter(paths);
        }
    }

    private ExcludeListConverter(String paths) {
        this.paths = paths;
        try {
            excluded = load(paths);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static Set<String> load(String paths) throws IOException {
        Set<String> res = new HashSet<>(1024);
        for (String path : TextUtils.split(paths, ';')) {
            if (path.trim().isEmpty()) {
                continue;
            }
            for (String line : IO.readLines(new File(path.trim()), IO.UTF8)) {
                int tab = line.indexOf('\t');
                String name = (tab == -1 ? line : line.substring(0, tab)).trim();
                if (name.isEmpty() || name.startsWith("#")) {
                    continue;
                }
                res.add(Standardize.get(name));
            }
        }
        return res;
    }

    /**
     * @param name   a standardized name
     * @return null if the name is not excluded
     * @throws NameFormatException.FilteredCase   if the name is excluded
     */
    public Molecule convert(String name) throws NameFormatException {
        if (excluded.contains(name)) {
            throw new NameFormatException.FilteredCase("Name \"" + name + "\" is in the exclude list");
        }
        return null;
    }

    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }

}
