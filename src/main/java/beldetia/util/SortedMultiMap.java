/*
 * Multimap whose value lists stay in ascending natural order: addValue inserts each value at its
 * binary-search position and can skip values already present.
 */
package beldetia.util;

import java.util.Collections;
import java.util.List;

public class SortedMultiMap<K,V extends Comparable<V>> extends MultiMap<K,V> {

	public SortedMultiMap<K,V> setIgnoreDuplicates(boolean value) {
		ignoreDuplicates = value;
		return this;
	}

	private boolean ignoreDuplicates = false;
	@Override
	protected void addValue(V value,List<V> values) {
		int index = Collections.binarySearch(values,value);
		// A value equal by compareTo to one already stored counts as a duplicate.
		if (ignoreDuplicates && index >= 0) {
			return;
		}
		if (index < 0) {
			index = -index-1;
		}
		values.add(index,value);
	}
}
