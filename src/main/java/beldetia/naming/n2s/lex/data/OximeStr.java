/*
 * Builds oximes by replacing the parent's carbonyl oxygens. For each connection point, the oxime
 * template is fused in without its carbon, and its nitrogen is merged with the oxo atom next to
 * that point. Connection points come from the carbons double-bonded to oxygen, checked against the
 * multiplicity.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Oxime.
 */
public class OximeStr extends StructureToken {
	
	OximeStr(String name, String struc) {
		super(name, struc);
	}
	
	@Override
	public boolean is(String name) {
		return "oxime".equals(name);
	}
	
	@Override
	public void connectToParent(Str parent) {
		for (MolAtom connectionPoint: parent.getConnectionPoints(this)) {
			MolAtom oxo = getNeighbourOxo(connectionPoint);
			Molecule oxime = getCompleteStructure();
			// Both atoms are looked up before the carbon is removed, because the parent's own
			// carbon takes its place.
			MolAtom oximeN = (MolAtom) getLocantMap().get("oximeN");
			oxime.removeAtom((MolAtom) getLocantMap().get("oximeC"));
			Molecule parentM = parent.getParentMol();
			fuseCleared(parentM, oxime);
			parent.mergeAtoms(oxo, oximeN);
		}
	}
	
	@Override
	protected MolAtom[] getConnectionPointInParent(Str parent) {
		List<MolAtom> C = getAllCO(parent.getParentMol());
		if (C==null)
			return null;
		// If the number of carbonyl carbons equals the multiplicity, all are used; for example,
		// multiplicity 2 with two C=O returns both.
		if (C.size() == multiplicity) {
			return C.toArray(new MolAtom[C.size()]);
		}
		// If one is requested but the carbonyls are all equivalent, a mono name takes the first,
		// and exactly two carbonyls are both used; any other case returns null.
		if (multiplicity==1) {
			if (allEquivalent(parent.getParentMol(), C)) {
				if (name.equals("monoxime") || name.equals("monooxime")) {
					// any one of the equivalent positions
					return new MolAtom[] { C.get(0) };
				}
				if (C.size() == 2) {
					//apply to 2 positions
					return C.toArray(new MolAtom[2]);
				}
			}
		}
		return null;
	}
	
	/**
	 * Get carbon atoms bonded to an oxygen via double bond
	 */
	private List<MolAtom> getAllCO(Molecule m) {
		ArrayList<MolAtom> res = new ArrayList<MolAtom>();
		for (MolAtom a : m.getAtomArray()) {
			if (a.getAtno() == 6) {
				// A carbon with two C=O bonds is added once per bond.
				for (int b = a.getBondCount(); --b >= 0;) {
					MolBond bond = a.getBond(b);
					if (bond.getType() != 2) {
						continue;
					}
					MolAtom o = bond.getOtherAtom(a);
					if (o.getAtno() == 8) {
						res.add(a);
					}
				}
			}
		}
		// An empty result becomes null, so callers test for null.
		if (res.isEmpty())
			return null;
		return res;
	}
	
	@Override
	public boolean hasLocant(Locant l, boolean strictGreek) {
		if (l.equals(AtomLocant.O))
			return true;
		return false;
	}
}
