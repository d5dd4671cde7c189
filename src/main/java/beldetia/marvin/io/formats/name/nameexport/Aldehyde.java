package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * An aldehyde.
 * Depends on the construction {@link GroupDictionary.Structure#Structure(int, int, int, String, String, String)}.
 */
class Aldehyde extends GroupDictionary.Structure  {

	Aldehyde(int suffix2, int suffix3, String suffixName, String prefixName, String query) {
		super(15, suffix2, suffix3, suffixName, prefixName, query);
		carbonEating();
	}

	/**
	 * @return false if the atom matching the first query atom has no hydrogen
	 */
	@Override
	boolean specificCheckMatchedAtom(MolAtom matchedAtom, MolAtom queryAtom) {
		// A first atom with no hydrogen is rejected before the inherited checks run.
		if (queryAtom == query.getAtom(0) && Chem.getHCount(matchedAtom) == 0) {
			return false;
		}

		return super.specificCheckMatchedAtom(matchedAtom, queryAtom);
	}

}
