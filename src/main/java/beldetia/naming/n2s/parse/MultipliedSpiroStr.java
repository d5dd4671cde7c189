package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;

/**
 * Spiro union of identical components: 1,1'-spirobi[indene],
 * 9,9'-spirobi[fluorene]. Each pair of locants names two atoms that become
 * one spiro atom; the primes of a locant tell which copy of the component it
 * belongs to (1 is in the first copy, 1' in the second, 1'' in the third).
 */
public class MultipliedSpiroStr extends SpiroStr {

	private LocantList locants;

	/**
	 * @param component the repeated component
	 * @param mul the number of copies (bi: 2)
	 * @param locants pairs of locants of the spiro atoms (1,1')
	 */
	MultipliedSpiroStr(Str component, int mul, LocantList locants) {
		if (mul < 2 || locants.size() != 2 * (mul - 1)) {
			throw new NameImportException("Invalid spiro locants: " + locants);
		}
		this.name = "spiro" + mul + "(" + component.getName() + ")";
		this.locants = locants;
		structures = new ArrayList<Str>();
		for (int i = 0; i < mul; i++) {
			Str copy = i == 0 ? component : component.clone();
			copy.setParent(this);
			structures.add(copy);
		}
	}

	@Override
	public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
		if (l == null || l.getParent() >= structures.size()) {
			return null;
		}
		return super.getAtom(l, strictGreek, testing, forPart);
	}

	public Molecule createParentMolecule() {
		Molecule mol = Util.newMolecule();
		setMol(mol);
		for (Str s : structures) {
			mol.fuse(s.getCompleteStructure());
		}
		for (int i = 0; i + 1 < locants.size(); i += 2) {
			MolAtom atom1 = getSpiroAtom(locants.getLocant(i));
			MolAtom atom2 = getSpiroAtom(locants.getLocant(i + 1));
			if (atom1 == atom2) {
				throw new NameImportException("Invalid spiro locants: " + locants);
			}
			mergeSpiroAtoms(atom2, atom1);
		}
		return mol;
	}

	/**
	 * Returns the atom of a spiro locant in the copy its primes point to.
	 */
	private MolAtom getSpiroAtom(Locant l) {
		if (l.getParent() >= structures.size()) {
			throw new NameImportException("Invalid spiro locant: " + l);
		}
		MolAtom res = structures.get(l.getParent()).getAtom(noPrimes(l));
		if (res == null) {
			throw new NameImportException("Could not find spiro locant " + l + " in " + structures.get(l.getParent()));
		}
		return res;
	}
}
