/*
 * Builds the nitrate group for a name. When the parent has a hydroxy, an NO2 fragment is fused
 * into the parent molecule and its nitrogen is bonded to the first hydroxy oxygen. Otherwise a
 * full nitrate ion is fused in as an unbonded fragment. Both templates are parsed once and cloned
 * on each use, so the fused atoms never share the static templates.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * Nitrate str token. Bonded to the first hydroxy O of the parent, or, if no OH is available, added as a separate fragment.
 */
class Nitrate extends StructureToken {
	private final static Molecule connectableNitrate;
	private final static Molecule separatedNitrate;
	
	
	static {
		try {
			connectableNitrate = Formats.importCxSmiles("[N+](=O)[O-]");
			separatedNitrate = Formats.importCxSmiles("[N+](=O)([O-])[O-]");
		} catch (MolFormatException e) {
			// A parse failure here makes class initialization fail.
			throw new RuntimeException(e);
		}
	}
	
	public Nitrate(String struc) {
		super("nitrate", struc);
	}
	
	@Override
	public boolean isEsterParent(boolean explicit) {
		return true;
	}
	
	@Override
	public boolean isPossiblySeparateFragment() {
		return true;
	}
	
	@Override
	public boolean isDetachedSubstituent() {
		return true;
	}
	
	@Override
	public void connectToParent(Str parent) {
		List<MolAtom> OHs = parent.getHydroxys();
		if (OHs.size() == 0) {
			addSeparated(parent);
			return;
		}
		Molecule nitrateM = connectableNitrate.cloneMolecule();
		fuseCleared(parent.getParentMol(), nitrateM);
		// Atom 0 is the nitrogen, the first atom in the template.
		MolAtom radical = nitrateM.getAtom(0);
		MolAtom OH = OHs.get(0);
		parent.addBond(OH, radical, 1, this);
	}
	
	private void addSeparated(Str parent) {
		Molecule nitrateM = separatedNitrate.cloneMolecule();
		fuseCleared(parent.getParentMol(), nitrateM);
	}
	
}
