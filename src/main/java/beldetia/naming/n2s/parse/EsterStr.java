package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class EsterStr extends Str {

	public EsterStr() {
		name = "Ester";
	}

	@Override
    public String getValue() {
		return "ester";
	}

	@Override
    public boolean isVal(String val) {
		return val.equals("ester");
	}

	@Override
    public Str asStructure() {
		return null;
	}

	@Override
    public Str clone() {
		return null;
	}

    @Override
	public void generate() {
		applyStereo();
	}

	@Override
    public Molecule createParentMolecule() {
		// Removes the acid from substituents, so the code below sees only the ester groups.
		Str acid = substituents.remove(substituents.size() - 1);
		if (acid.substituents != null) {
			for (Str sub : acid.substituents) {
				sub.setSpaceSeparated(false);
			}
		}
		if (substituents.size() == 1 && substituents.get(0).isYlene()) {
			return yleneEster(acid, substituents.get(0));
		} else {
			// Builds the acid's molecule before any group is connected to it; a group still
			// dangling after connection throws.
			acid.getMolPublic();
			for (Str s : substituents) {
				s.setSpaceSeparated(true);
				s.mustBeEster = true;
				s.connectToParent(acid);
				if (s.isDangling()) {
					throw new RuntimeException("Dangling in ester");
				}
			}
			return acid.getCompleteStructure();
		}
	}

	private Molecule yleneEster(Str acid, Str ylene) {
		Str acid2 = acid.clone();
		Molecule acidM = acid.getMolPublic();
		MolAtom ox = acid.getEsterificationPoint();
		if (ox == null) {
			throw new RuntimeException("Cannot esterify " + acid);
		}
		Molecule acid2M = acid2.getMolPublic();
		MolAtom ox2 = acid2.getEsterificationPoint();
		if (ox2 == null) {
			throw new RuntimeException("Cannot esterify " + acid);
		}
		Molecule yleneM = ylene.getCompleteStructure();
		// The ylene's first atom bonds to the first acid's esterification point, and its last atom
		// to the cloned acid's.
		MolAtom radical1 = yleneM.getAtom(0);
		MolAtom radical2 = yleneM.getAtom(yleneM.getAtomCount() - 1);
		fuseCleared(acidM, yleneM);
		addSimpleBond(acidM, ox, radical1, 1);
		fuseCleared(acidM, acid2M);
		addSimpleBond(acidM, ox2, radical2, 1);
		return acidM;
	}

}
