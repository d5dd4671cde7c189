package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.name.util.NamingDataLoader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Loads and maintains the dictionary mapping systematic names to traditional names.
 */
class TraditionalDictionary {
	
	
	/**
	 * This returns null when the systematic name has no entry.
	 */
	static String getTraditionalName(String systematicName) {
		return getDict().get(systematicName);
	}

	private static HashMap<String, String> _dict = null;
	
	/**
	 * Returns a map, where the key is the systematic name; the value is the traditional name
	 */
	private static HashMap<String, String> getDict() {
		if (_dict == null) {
			_dict = loadDict();
		}
		return _dict;
	}
	
	static Set<Map.Entry<String, String>> getEntries() {
		return getDict().entrySet();
	}
	
	private static synchronized HashMap<String, String> loadDict() {
		HashMap<String, String> res = new HashMap<String, String>();
		
		try {
			final String fileName = "/beldetia/naming/n2s/table2.dat"; 
			// Each line is passed through NamingDataLoader.read before it is split.
			BufferedReader reader = new BufferedReader(new InputStreamReader(TraditionalDictionary.class.getResourceAsStream(fileName), "UTF-8"));
			String line;
    	
	    	while ((line = reader.readLine()) != null) {
				line = NamingDataLoader.read(line);
				
				// parse the line
				int tab = line.indexOf('\t');
				if (tab == -1) {
					throw new IUPACNamer.Failure("Invalid traditional name export dictionary entry: " + line);
				}
				String key = line.substring(0, tab);
				// The split is at the first tab only, so the value may itself contain tabs.
				String value = line.substring(tab + 1);
				
				// add to the dictionary
				res.put(key, value);
	    	}

		} catch (IOException e) {
			// After an IOException the lines read so far are kept, and the fixed entries below are
			// still added.
			e.printStackTrace();
		}
    	
		// exceptions
		
		// 1.
		res.put("methylbenzene", "toluene");
		
		// 2. To return caffeine for SMILES: CN1C2=C(C(=O)N(C(=O)N2C)C)N(C)C=N1
		res.put("1,3,7-trimethylpurine-2,6-dione", "caffeine");
    	
		return res;
	}
}
