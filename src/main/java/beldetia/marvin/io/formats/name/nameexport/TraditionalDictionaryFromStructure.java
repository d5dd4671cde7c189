/*
 * Names a molecule from a dictionary keyed by its dictionary SMILES. Without the all option, one
 * name is chosen: the single match, else the first match that is also a traditional name in
 * TraditionalDictionary, loaded on first need.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.naming.s2n.NoKnownNameException;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Returns the traditional name for the input structure by looking up in the structure dictionary
 */
class TraditionalDictionaryFromStructure {

	
	static String getTraditionalName(Molecule m) throws IUPACNamer.Error {
		String smiles = Util.getDictionarySmiles(m);
		List<String> names = beldetia.naming.n2s.Dictionary.getTraditionalDict().smilesToNames(smiles);
		if (names == null) {
			throw new NoKnownNameException("No common name is known for this structure: " + smiles);
		}
		
		// With the all option, every candidate is returned, one per line.
		if (State.getOptions().all) {
			return Util.join(names, '\n');
		}
		
		if (names.size() == 1) {
			return names.get(0);
		}
		
		// List order decides ties: the first candidate found among preferred names wins.
		for (String name : names) {
			loadPreferredNames();
			if (preferredNames.containsKey(name)) {
				return name;
			}
		}
		
		System.err.println("Warning: unexpected structure which has no preferred traditional name for export: " + smiles);
		return names.get(0);
	}
	
	
	/**
	 * Used as a set: keys are TraditionalDictionary values, each mapped to TRUE.
	 */
	private static HashMap<String, Boolean> preferredNames;
	private static void loadPreferredNames() {
		if (preferredNames != null) return;
		
		preferredNames = new HashMap<String, Boolean>();
		Set<Map.Entry<String, String>> entries = TraditionalDictionary.getEntries();
		for (Map.Entry<String, String> entry : entries) {
			String preferred = entry.getValue();
			preferredNames.put(preferred, Boolean.TRUE);
		}
	}
}
