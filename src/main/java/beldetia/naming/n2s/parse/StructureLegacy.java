package beldetia.naming.n2s.parse;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.n2s.NameImportException;
import beldetia.struc.Molecule;

import java.util.LinkedHashMap;
import java.util.Map;

public class StructureLegacy {

	static int MAX_CACHE_SIZE = 200;
	
	/**
	 * This map keeps insertion order, so get does not refresh an entry and the first-inserted
	 * SMILES is evicted first.
	 */
	private final static LinkedHashMap<String, Molecule> molCache = new LinkedHashMap<String, Molecule>() {

        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Molecule> eldest) {
            // MAX_CACHE_SIZE is read on every put, so changing it affects later evictions only.
            return size() > MAX_CACHE_SIZE;
        }
    };
	
	/**
	 * Returns a cloned molecule. Keeps up to MAX_CACHE_SIZE molecules in the cache based on SMILES.
	 * 
	 * @param smiles the wanted molecule's SMILES
	 * @return the wanted molecule
	 */
	public static Molecule readMol(String smiles) {
		Molecule mol = molCache.get(smiles);
		if (mol != null) {
			// Callers always get a clone, so the cached molecule is never handed out for changes.
			return mol.cloneMolecule();
		}
		try {
			mol = MolImporter.importMol(smiles, "cxsmiles");
			molCache.put(smiles, mol);
			return mol.cloneMolecule();

		} catch (MolFormatException e) {
			// Failed imports are not cached and fail again on each call.
			throw new NameImportException.Failure(e);
		}
	}

	/**
	 * Removes an H from an atom, if possible. E.g., [NH2] goes in, [NH1] goes out.
	 * 
	 * @param atom the atom in SMILES
	 * @return the atom with one hydrogen less, or the input unchanged
	 */
	public static String removeHydrogens(String atom) {
		if (atom == null || atom.length() < 3) {
			return atom;
		}
		// A hydrogen count is expected as the second-to-last character, before the closing
		// bracket.
		if (atom.indexOf('H') <= 0 || !Character.isDigit(atom.charAt(atom.length() - 2))) {
			return atom; // no H or no hydrogen count found
		}
		int digit = Character.getNumericValue(atom.charAt(atom.length() - 2));
		char digi = (digit + "").charAt(0);
		char digi2 = (digit - 1 + "").charAt(0);
		// Every occurrence of that digit is replaced, not only the hydrogen count.
		atom = atom.replace(digi, digi2);
		return atom;
	}
}
