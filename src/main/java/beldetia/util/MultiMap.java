package beldetia.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to a list of values.
 */
public class MultiMap<K,V> {
	private final Map<K,List<V>> map = new LinkedHashMap<K,List<V>>();

	public void put(K key,V value) {
		List<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key,values);
		}
		addValue(value,values);
	}

	/**
	 * Adds a value to the values of a key; appends it by default.
	 */
	protected void addValue(V value,List<V> values) {
		values.add(value);
	}

	/**
	 * @return the values of the key, or null if it has none
	 */
	public List<V> get(K key) {
		return map.get(key);
	}

	/**
	 * Removes one value of a key.
	 */
	public void delete(K key,V value) {
		List<V> values = map.get(key);
		if (values != null) {
			values.remove(value);
			if (values.isEmpty()) {
				map.remove(key);
			}
		}
	}

	public void remove(K key) {
		map.remove(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}
}
