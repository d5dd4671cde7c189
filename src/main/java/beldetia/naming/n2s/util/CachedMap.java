package beldetia.naming.n2s.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Example (no - not real life):
 *
 * <pre>
 *
 * class SquaredNumbers {
 *
 *     public static void main(String[] args) {
 *         CachedMap&lt;Integer,Integer,RuntimeException&gt; squaredNumbers = new CachedMap&lt;Integer,Integer,RuntimeException&gt;(new File(System.getProperty("user.home", "squares.cac"))) {
 *
 *             &#064;Override
 *             public Integer compute(Integer key) throws RuntimeException {
 *                 return key * key;
 *             }
 *
 *             &#064;Override
 *             public Integer parseKey(String keyRepresentation) {
 *                 return Integer.parseInt(keyRepresentation);
 *             }
 *
 *             &#064;Override
 *             public Integer parseValue(String valueRepresentation) {
 *                 return Integer.parseInt(valueRepresentation);
 *             } 
 *         };
 *         
 *         Scanner sc = new Scanner(System.in);
 *         try {
 *             for (;;) {
 *                 System.out.print("? ");
 *                 System.out.flush();
 *                 String line = sc.nextLine();
 *                 if ("q".equals(line) || "quit".equals(line)) {
 *                     break;
 *                 }
 *                 int next = Integer.parseInt(line);
 *                 System.out.println("  = " + squaredNumbers.get(next));
 *             }
 *         }
 *         catch (NoSuchElementException e) {
 *             // swallow - do nothing
 *         }
 *         
 *     }
 *     
 * }
 * </pre>
 * 
 * @param <K> type of key stored in the map
 * @param <V> type of value stored in the map
 * @param <E> type of exception thrown during compute(key)
 *
 */
public abstract class CachedMap<K, V, E extends Throwable> {

    /**
     * String keys and values are stored as they are. A stored value "null" reads back as null,
     * which is what String.valueOf writes for a null value.
     */
    public static abstract class CachedStringMap<E extends Throwable>
        extends CachedMap<String, String, E> {
    
        public CachedStringMap(File cacheFile) {
            super(cacheFile);
        }
    
        public String parseKey(String keyRepresentation) {
            return keyRepresentation;
        }
    
        public String parseValue(String valueRepresentation) {
            if (valueRepresentation.equals("null")) {
                return null;
            }
            return valueRepresentation;
        }
    
    }

    /**
     * Called only on a cache miss. If it throws, nothing is cached.
     */
    public abstract V compute(K key) throws E;
    
    public String representKey(K key) {
        return key.toString();
    }
    
    public String representValue(V value) {
        return String.valueOf(value);
    }
    
    /**
     * Representation must not contain tabs or line breaks, otherwise
     * the mapping is not cached.
     */
    public abstract K parseKey(String keyRepresentation);

    /**
     * Representation must not contain tabs or line breaks, otherwise
     * the mapping is not cached.
     */
    public abstract V parseValue(String valueRepresentation);
    
    /**
     * A null file disables persistence: nothing is loaded, no writer is opened, and storeOnDisk
     * returns at once. Otherwise the existing entries are loaded and the file is opened for
     * appending before the constructor returns.
     */
    public CachedMap(File cacheFile) {
        cache = new HashMap<K, V>();
        this.cacheFile = cacheFile;
        if (cacheFile != null) {
            loadCache();
        }
    }
    
    private final File cacheFile;
    
    private HashMap<K, V> cache = null;
    
    /**
     * The lock covers compute as well, so one instance computes a given key at most once,
     * including keys whose value is null.
     */
    public synchronized V get(K key) throws E {
        if (cache == null) {
            loadCache();
        }
        V cached = cache.get(key);
        if (cached != null) {
            return cached;
        }
        if (cache.containsKey(key)) {
            // Make sure for e.g. a null value it is not recomputed
            // each time, as it (probably) has nonzero cost.
            return cached;
        }
        V value = compute(key);
        cache.put(key, value);
        // The value goes to memory before disk, so it is returned and kept even if it cannot be
        // written.
        storeOnDisk(key, value);
        return value;
    }

    private Writer cacheWriter;

    private void storeOnDisk(K key, V value) {
        if (cacheWriter == null) { // caching disabled
            return;
        }
        String repKey = representKey(key);
        String repVal = representValue(value);
        // Each line is key TAB value NEWLINE. A tab or newline inside either part would break the
        // split on reload, so such a mapping is kept in memory only.
        if (repKey.indexOf('\t') == -1 
                && repKey.indexOf('\n') == -1
                && repVal.indexOf('\t') == -1
                && repVal.indexOf('\n') == -1) {
            try {
                cacheWriter.append(repKey + "\t" + repVal + "\n");
                // Flushing after every entry keeps the file complete up to the last finished call.
                cacheWriter.flush();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        else {
            if (logger.isLoggable(Level.WARNING)) {
                logger.warning("Not caching mapping '" + repKey + "' -> '" + repVal + "'");
            }
        }
    }
    
    /**
     * Each line is split at its first tab. Lines with no tab are skipped with a warning, and a
     * later line overrides an earlier one for the same key. A missing file just leaves the cache
     * empty.
     */
    private void loadCache() {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new InputStreamReader(new FileInputStream(cacheFile), "UTF-8"));
            String line;
            while ((line = r.readLine()) != null) {
                int tab = line.indexOf('\t');
                if (tab == -1) {
                    if (logger.isLoggable(Level.WARNING)) {
                        logger.warning("Invalid cache line in " + cacheFile.getAbsolutePath() + ": " + line);
                    }
                    continue;
                }
                String key = line.substring(0, tab);
                String value = line.substring(tab + 1);
                cache.put(parseKey(key), parseValue(value));
            }
        }
        catch (FileNotFoundException e) {
            // caching is enabled, but file does not exist yet.
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
        if (r != null) {
            try {
                r.close();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        // Runs even when the file did not exist, since opening for append creates it.
        prepareAddingToCacheFile();
    }

    /**
     * Append mode keeps the entries just loaded. The writer stays open for the life of the map.
     */
    private void prepareAddingToCacheFile() {
        try {
            FileOutputStream file = new FileOutputStream(cacheFile, true);
            // This keeps the stream open.
            cacheWriter = new OutputStreamWriter(file, "UTF-8");
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Logger logger = Logger.getLogger(CachedMap.class.getName());

}
