/*
 * Collects candidate values for each key, each reported by one or more sources, and ranks them by
 * a summed score so that the best-scoring value can be read first. Each Value adds up the
 * confidences of the sources behind it. The allEntries multimap keeps each key's list sorted by
 * descending score, and put takes an entry out and inserts it again whenever its score changes so
 * that order holds. The bonus and compare hooks return 0 here; subclasses may override them to set
 * a starting score and to break ties between equal scores.
 */
package beldetia.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

public class ConfidenceMap<K,V> {
	
	public static class Source {
		public final Object id;
		public final Object variant;
		public final int confidence;
		
		public Source(Object id,int confidence) {
			this(id,null,confidence);
		}
		
		public Source(Object id,Object variant,int confidence) {
			this.id = id;
			this.variant = variant;
			this.confidence = confidence;
		}

		public String toString() {
			if (variant == null) {
				return String.valueOf(id);
			} else {
				return String.valueOf(id)+"/"+variant;
			}
		}

		public Object getUniqueSourceID() {
			return id;
		}
	}
	
	public static class Value<V> {
		public final V value;
		public final List<Source> sources;
		private double score;

		public Value(V value,Source source,double bonus) {
			this.value = value;
			this.sources = new ArrayList<Source>();
			this.score = bonus;
			addSource(source);
		}

		/**
		 * Counts only the highest confidence seen for each unique source id. Example: from score
		 * 0, id A with 3 gives 3; A again with 5 adds 5-3, giving 5; A with 4 then leaves it at 5.
		 * The source is appended to the list in every case.
		 */
		public void addSource(Source source) {
			int prevScore = Integer.MIN_VALUE;
			boolean hadPrevious = false;
			for (Source other: sources) {
				if (other.getUniqueSourceID().equals(source.getUniqueSourceID())) {
					hadPrevious = true;
					prevScore = Math.max(prevScore, other.confidence);
				}
			}
			sources.add(source);
			if (hadPrevious) {
				if (source.confidence > prevScore) {
					score += -prevScore+source.confidence;
				}
			} else {
				score += source.confidence;
			}
		}

		public String toString() {
			if (sources.size() == 1) {
				return value+" (source="+sources.get(0)+" \u2211="+score+")";
			} else {
				return value+" (sources="+sources+" \u2211="+score+")";
			}
		}
	}

	public double bonus(K key,V value) {
		return 0;
	}

	protected int compare(V value1,V value2) {
		return 0;
	}

	private MultiMap<K,Value<V>> allEntries = new MultiMap<K,Value<V>>() {
		protected void addValue(Value<V> value,List<Value<V>> values) {
			int index = Collections.binarySearch(values,value,new Comparator<Value<V>>() {
				public int compare(Value<V> v1,Value<V> v2) {
					// Higher scores sort first: if v1 scores more, res is negative and v1 goes
					// before v2. Equal scores fall back to the compare hook.
					double res = v2.score-v1.score;
					if (res < 0) {
						return -1;
					} else if (res > 0) {
						return 1;
					} else {
						return ConfidenceMap.this.compare(v1.value, v2.value);
					}
				}
			});
			if (index < 0) {
				index = -index-1;
			}
			values.add(index,value);
		}
	};

	public void put(K key,V value,Source source) {
		Value<V> v = existingEntry(key,value);
		if (v == null) {
			allEntries.put(key,new Value<V>(value,source,bonus(key,value)));
		} else {
			// contains uses Source's equals, which is not overridden, so only the very same Source
			// object is skipped.
			if (v.sources.contains(source)) {
				return;
			}
			// The entry is taken out before its score changes and put back afterwards, because the
			// binary search in addValue needs the list to stay ordered by score.
			allEntries.delete(key,v);
			v.addSource(source);
			allEntries.put(key,v);
		}
	}

	public void remove(K key) {
		allEntries.remove(key);
	}

	private Value<V> existingEntry(K key,V value) {
		List<Value<V>> values = getAll(key);
		if (values == null) {
			return null;
		} else {
			for (Value<V> v: values) {
				if (v.value.equals(value)) {
					return v;
				}
			}
			return null;
		}
	}

	public List<Value<V>> getAll(K key) {
		return allEntries.get(key);
	}

	public V getBest(K key) {
		List<Value<V>> all = getAll(key);
		if (all == null) {
			return null;
		} else {
			// Index 0 holds the highest-scoring value.
			return all.get(0).value;
		}
	}

	public Value<V> getBestMapping(K key) {
		List<Value<V>> all = getAll(key);
		if (all == null) {
			return null;
		} else {
			return all.get(0);
		}
	}

	public Set<K> keySet() {
		return allEntries.keySet();
	}
}
