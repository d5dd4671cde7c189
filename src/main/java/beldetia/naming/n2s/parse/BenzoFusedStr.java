/*
 * Builds a benzo-fused ring parent from one of the Type templates. Each template holds a ring size
 * and a SMILES string whose |$...$| part gives the atom labels. The constructor registers the
 * hetero atoms on the template at their locants. createParentMolecule then changes each located
 * atom to its element. For Ole it moves the five-ring double bond away from an oxygen at 1 or 3,
 * and it marks atom 1, or else atom 2, as the default radical site when that atom has implicit
 * hydrogens.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.NonStdValenceLocant;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class BenzoFusedStr extends Str {
	enum Type {
		Ole(5, "c12cccc1cccc2 |$7a;1;2;3;3a;4;5;6;7$|"),
		Oline(5, "C1Cc2ccccc2C1 |$2;1;7a;7;6;5;4;3a;3$|"),
		Ine(6, "c12ccccc1cccc2 |$8a;1;2;3;4;4a;5;6;7;8$|"), 
		Ane(6, "C1CCc2ccccc2C1 |$2;3;4;4a;5;6;7;8;8a;1$|"),
		Epine(7, "c12cccccc1cccc2 |$9a;1;2;3;4;5;5a;6;7;8;9$|"),
		Ocine(8, "c12ccccccc1cccc2 |$10a;1;2;3;4;5;6;6a;7;8;9;10$|"),
		Onine(9, "c12cccccccc1cccc2 |$11a;1;2;3;4;5;6;7;7a;8;9;10;11$|"),
		Ecine(10, "c12ccccccccc1cccc2 |$12a;1;2;3;4;5;6;7;8;8a;9;10;11;12$|");
		
		final String smiles;
		final int ringSize;
		
		Type(int ringSize, String smiles) {
			this.ringSize = ringSize;
			this.smiles = smiles;
		}
	}

	private StructureToken basicStruc = null;
	private ArrayList<HeteroAtomStr> heteroAtoms = new ArrayList<HeteroAtomStr>();
	private Type type;
	
	public BenzoFusedStr(Type type, ArrayList<HeteroAtomStr> heteroAtoms, LocantList locants) {
		name = "BenzoFusedStr";
		this.type = type;
		basicStruc = new StructureToken("benzofused", type.smiles);
		// Locants are read in the same order as the hetero atoms, so the list needs at least as
		// many locants.
		for(int i = 0; i < heteroAtoms.size(); i++) {
			HeteroAtomStr atom = heteroAtoms.get(i);
			basicStruc.addSubstituent(locants.getLocant(i), atom);
			this.heteroAtoms.add(atom);
			if(locants.getLocant(i) instanceof NonStdValenceLocant) {
			}
		}
	}

	@Override
	public Molecule createParentMolecule() {
		Molecule mol = basicStruc.getParentMol(true);
		for (HeteroAtomStr hetero : heteroAtoms) {
			// The atom is found through the hetero atom's locant in the parent, so that locant
			// must be set by this point.
			MolAtom a = basicStruc.getAtom(hetero.getLocantInParent().getSimpleLocant());
			changeAtom(a, hetero.getAtno());
			if(hetero == heteroAtoms.get(0))
				Util.enableDefaultHydro(a); // only the first hetero atom gets the default hydrogen
		}
		if(this.type == Type.Ole) {
			// an oxygen at position 1 or 3 fixes where the double bond of the five-membered ring goes
			int i = -1;
			// An oxygen at 1 makes the non-oxygen bonds of atoms 1 and 3 single and places the
			// double bond between 2 and 3. i records that this branch ran.
			if(setBonds(mol, 1)){
				setBondsType(mol, 3, MolBond.SINGLE);
				mol.getAtom(getAtomIndex(2)).getBondTo(mol.getAtom(getAtomIndex(3))).setType(MolBond.DOUBLE);
				i = 1;
			}
			// setBonds runs before the i test, so atom 3's bonds become single whenever 3 is
			// oxygen, even after the first branch. Only the switch to a 1=2 double bond depends on
			// i.
			if(setBonds(mol, 3) && i < 0){
				setBondsType(mol, 1, MolBond.SINGLE);
				mol.getAtom(getAtomIndex(1)).getBondTo(mol.getAtom(getAtomIndex(2))).setType(MolBond.DOUBLE);
			}
		}
		MolAtom a = basicStruc.getAtom(SimpleLocant.One);
		// The hydrogen count is read after the element changes, so a hetero atom at 1 may push the
		// mark to atom 2.
		if (a.getImplicitHcount() != 0)
			addLocant(a, "defaultRadical");
		else {
			a = basicStruc.getAtom(SimpleLocant.Two);
			if (a.getImplicitHcount() != 0)
				addLocant(a, "defaultRadical");
		}
		return mol;
	}
	private boolean setBonds(Molecule mol, int index) {
		if(UtilLegacy.isOxygen(mol.getAtom(getAtomIndex(index)))){
			setBondsType(mol, index, MolBond.SINGLE);
			return true;
		} else {
			return false;
		}
	}

	/** Sets the type of every bond of the atom that does not lead to an oxygen. */
	private void setBondsType(Molecule mol, int atomIndex, int bondType) {
		MolAtom atom = mol.getAtom(atomIndex);
		for(int i = 0; i < atom.getBondCount(); i++){
			if(!UtilLegacy.isOxygen(atom.getBond(i).getOtherAtom(atom))){
				atom.getBond(i).setType(bondType);
			}
		}
	}

	/**
	 * In the Ole template, atom indices 1, 2 and 3 carry labels 1, 2 and 3, so index and locant
	 * coincide there.
	 */
	private int getAtomIndex(int index){
		return index;
	}


	@Override
	public boolean isCyclic() {
		return true;
	}

}
