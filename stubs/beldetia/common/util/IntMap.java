// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.common.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Counts occurrences of keys.
 */
public class IntMap<K> {
    private final Map<K, Integer> counts = new LinkedHashMap<K, Integer>();

    /** Increases the count of key by one. */
    public void inc(K key) {
        counts.merge(key, 1, Integer::sum);
    }

    /** @return the (key, count) pairs, the highest count first; equal counts keep insertion order */
    public List<Map.Entry<K, Integer>> getSortedEntriesDescending() {
        List<Map.Entry<K, Integer>> res = new ArrayList<Map.Entry<K, Integer>>();
        for (Map.Entry<K, Integer> e : counts.entrySet()) {
            res.add(new AbstractMap.SimpleImmutableEntry<K, Integer>(e));
        }
        res.sort((a, b) -> Integer.compare(b.getValue(), a.getValue()));
        return res;
    }
}
