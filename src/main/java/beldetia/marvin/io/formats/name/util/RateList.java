package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps track of the success rate of attempts performed sometimes.
 */
public class RateList<K> {
	
	public static class Stats {
		int value;	// how many succeeded
		int cases;	// how many attempts were made
		
		public int getValue() {
			return value;
		}
		
		/**
		 * Example: 10 cases at rate 0.3 with target 0.8 give 10 * (0.3 - 0.8) = -5.
		 */
		public double getTheoreticalImprovement(double targetRate) {
			double theoreticalImprovement = cases * (getRate() - targetRate);
			return theoreticalImprovement;
		}
		
		public int getCases() {
			return cases;
		}
		
		/**
		 * With zero cases this is NaN (0/0), or Infinity if value was incremented without
		 * incrementCases.
		 */
		public double getRate() {
			return (double) value / cases;
		}
	}
	
	public void increment(K key) {
		get(key).value++;
	}
	
	public void incrementCases(K key) {
		get(key).cases++;
	}
	
	/**
	 * Sorts results by success rate.
	 */
	public List<Map.Entry<K, Stats>> sort() {
		Set<Map.Entry<K, Stats>> elements = map.entrySet();
		ArrayList<Map.Entry<K, Stats>> res = new ArrayList<Map.Entry<K,Stats>>(elements);
		Collections.sort(res, new Comparator<Map.Entry<K, Stats>>() {
			@Override
			public int compare(java.util.Map.Entry<K, Stats> arg0,
					java.util.Map.Entry<K, Stats> arg1) {
				// Comparing the double difference avoids casting it to int, which would truncate
				// 0.4 to 0. Higher rates come first. A NaN difference makes both tests false, so
				// it compares as equal.
				double diff = arg1.getValue().getRate() - arg0.getValue().getRate();
				if (diff > 0.0) return 1;
				if (diff < 0.0) return -1;
				return 0;
			}
		});
		return res;
	}
	
	/**
	 * Sorts results by success rate and the number of occurrence, supposing we are trying
	 * to change the rate of each element to be a particular value.
	 */
	public List<Map.Entry<K, Stats>> sortTheoreticalImprovement(final double targetRate) {
		Set<Map.Entry<K, Stats>> elements = map.entrySet();
		ArrayList<Map.Entry<K, Stats>> res = new ArrayList<Map.Entry<K,Stats>>(elements);
		Collections.sort(res, new Comparator<Map.Entry<K, Stats>>() {
			@Override
			public int compare(java.util.Map.Entry<K, Stats> arg0,
					java.util.Map.Entry<K, Stats> arg1) {
				// Descending order: 2 cases at 0.5 against target 0.8 give -0.6 and sort before 10
				// cases at 0.3, which give -5.
				double diff = arg1.getValue().getTheoreticalImprovement(targetRate)
					- arg0.getValue().getTheoreticalImprovement(targetRate);
				if (diff > 0.0) return 1;
				if (diff < 0.0) return -1;
				return 0;
			}
		});
		return res;
		}
	
	/**
	 * Stats are created on first access, so increment and incrementCases may be called in any
	 * order for a new key.
	 */
	private Stats get(K key) {
		Stats res = map.get(key);
		if (res == null) {
			res = new Stats();
			map.put(key, res);
		}
		return res;
	}
	
	private HashMap<K, Stats> map = new HashMap<K, Stats>();
}
